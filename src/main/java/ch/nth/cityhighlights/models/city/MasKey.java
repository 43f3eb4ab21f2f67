/*
 * Holds ad settings read from XML by the Simple framework. strict = false skips unknown elements,
 * and every element is optional, so missing values stay null or false.
 */
package ch.nth.cityhighlights.models.city;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class MasKey {

    @Element(name = "type", required = false)
    private String type;

    @Element(name = "code", required = false)
    private String code;

    @Element(name = "admob_code", required = false)
    private String admobCode;

    @Element(name = "admob", required = false)
    private boolean admob;

    /**
     * Type names for ads; nothing in this class refers to them.
     */
    public static final String AD_TYPE_ADMOB = "admob";

    public static final String AD_TYPE_MAS = "mas";

    public final static String ANDROID_STANDARD = "ANDROID_STANDARD";

    public final static String ANDROID_INLINE = "ANDROID_INLINE";

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public boolean isAdmob() {
        return admob;
    }

    public String getAdmobCode() {
        return admobCode;
    }
}
