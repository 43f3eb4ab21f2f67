/*
 * Describes a tutorial screen: a description and six image URLs, one per device class (phone,
 * tablet) and language (English, German, French). The data is read from XML or copied from a
 * CityTutorial. getImageByCurrentLocale picks the image for the device class and app locale, then
 * falls back to any non-empty image of the same device class.
 */
package ch.nth.cityhighlights.models.tutorial;

import android.content.Context;
import android.text.TextUtils;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.city.CityTutorial;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.TutorialMarker;
import ch.nth.cityhighlights.util.Utils;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "tutorial", strict = false)
public class Tutorial implements Serializable, TutorialMarker {

    public static final String ASSETS_FILE = "tutorial.xml";
    public static final String ASSETS_FOLDER = "tutorials/";

    @Element(name = "description", required = false)
    String description;

    @Element(name = "image_phone_en", required = false)
    String imagePhoneEn;

    @Element(name = "image_phone_de", required = false)
    String imagePhoneDe;

    @Element(name = "image_phone_fr", required = false)
    String imagePhoneFr;

    @Element(name = "image_tablet_en", required = false)
    String imageTabletEn;

    @Element(name = "image_tablet_de", required = false)
    String imageTabletDe;

    @Element(name = "image_tablet_fr", required = false)
    String imageTabletFr;

    public String getDescription() {
        return description;
    }

    public String getImagePhoneEn() {
        return imagePhoneEn;
    }

    public String getImagePhoneDe() {
        return imagePhoneDe;
    }

    public String getImagePhoneFr() {
        return imagePhoneFr;
    }

    /**
     * Chooses the slot for the device class and locale; any locale other than DE or FR uses
     * English. If that slot is empty, it tries English, German, then French for the same device
     * class only. For example, a German phone with imagePhoneDe empty but imagePhoneEn set returns
     * imagePhoneEn.
     */
    public String getImageByCurrentLocale(Context context) {
        boolean isTablet = context.getResources().getBoolean(R.bool.tablet_screen_detected);
        String imageUrl = null;
        String currentLocaleStr = Utils.getCurrentLocaleStr(context);
        // Compares the locale string case-insensitively with the enum's toString, so "de" and "DE"
        // both match.
        if (currentLocaleStr.equalsIgnoreCase(Constants.Localizations.DE.toString())) {
            if (isTablet) {
                imageUrl = imageTabletDe;
            }
            else {
                imageUrl = imagePhoneDe;
            }
        }
        else if (currentLocaleStr.equalsIgnoreCase(Constants.Localizations.FR.toString())) {
            if (isTablet) {
                imageUrl = imageTabletFr;
            }
            else {
                imageUrl = imagePhoneFr;
            }
        }
        else { // default, which is English
            if (isTablet) {
                imageUrl = imageTabletEn;
            }
            else {
                imageUrl = imagePhoneEn;
            }
        }

        // if no image found from the main list based on current locale, then we select any image available
        if (TextUtils.isEmpty(imageUrl)) {
            if (isTablet) {
                if (!TextUtils.isEmpty(imageTabletEn)) {
                    return imageTabletEn;
                }
                else if (!TextUtils.isEmpty(imageTabletDe)) {
                    return imageTabletDe;
                }
                else if (!TextUtils.isEmpty(imageTabletFr)) {
                    return imageTabletFr;
                }
            }
            else {
                if (!TextUtils.isEmpty(imagePhoneEn)) {
                    return imagePhoneEn;
                }
                else if (!TextUtils.isEmpty(imagePhoneDe)) {
                    return imagePhoneDe;
                }
                else if (!TextUtils.isEmpty(imagePhoneFr)) {
                    return imagePhoneFr;
                }
            }
        }

        // Reached with an empty or null value when no image of this device class is set; tablet
        // requests never fall back to phone images.
        return imageUrl;
    }

    /**
     * Copies the single image into all six slots, so every device class and locale gets the same
     * image. The locale fallback in getImageByCurrentLocale only matters when that image is empty.
     */
    public static Tutorial fromCityTutorial(CityTutorial cityTutorial) {
        Tutorial tutorial = new Tutorial();

        final String image = cityTutorial.getImage();
        tutorial.imagePhoneEn = image;
        tutorial.imagePhoneDe = image;
        tutorial.imagePhoneFr = image;
        tutorial.imageTabletEn = image;
        tutorial.imageTabletDe = image;
        tutorial.imageTabletFr = image;
        tutorial.description = cityTutorial.getDescription();
        return tutorial;
    }
}
