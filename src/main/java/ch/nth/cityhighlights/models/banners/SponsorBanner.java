/*
 * Maps sponsor banner XML, parsed non-strictly with every element optional, into one banner item
 * per language plus a dimension string. getBannerByCurentLocale returns the item for the device's
 * language, and falls back to the first present item in a fixed order, so a partly filled feed
 * still yields a banner when any item exists.
 */
package ch.nth.cityhighlights.models.banners;

import android.content.Context;

import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SponsorBanner implements BaseBanner{

    @Element(name = "sponsor_banner_en", required = false)
    private BannerItem bannerEn;

    @Element(name = "sponsor_banner_de", required = false)
    private BannerItem bannerDe;

    @Element(name = "sponsor_banner_fr", required = false)
    private BannerItem bannerFr;

    @Element(name = "sponsor_banner_it", required = false)
    private BannerItem bannerIt;

    @Element(name = "sponsor_banner_es", required = false)
    private BannerItem bannerEs;

    @Element(name = "sponsor_banner_ru", required = false)
    private BannerItem bannerRu;

    @Element(name = "sponsor_dimension", required = false)
    private String dimension;

    public String getDimension() {
        return dimension;
    }

    @Override
    public BannerItem getBannerByCurentLocale(Context context) {
        // English is the default, so any language not matched below uses the English item.
        BannerItem res = bannerEn;

        String currLang = Utils.getCurrentLocaleStr(context);
        // The locale string is compared case-insensitively with each Localizations value's text.
        if(currLang.equalsIgnoreCase(Constants.Localizations.DE.toString())){
            res = bannerDe;
        } else if(currLang.equalsIgnoreCase(Constants.Localizations.FR.toString())){
            res = bannerFr;
        } else if(currLang.equalsIgnoreCase(Constants.Localizations.IT.toString())){
            res = bannerIt;
        } else if(currLang.equalsIgnoreCase(Constants.Localizations.ES.toString())){
            res = bannerEs;
        } else if(currLang.equalsIgnoreCase(Constants.Localizations.RU.toString())){
            res = bannerRu;
        }

        // Runs when the chosen language has no item. Fallback order is English, German, French,
        // Spanish, Russian. Example: Italian device, no Italian or English item, German present,
        // so German is returned. Result is null only when none of these are present.
        if(null == res){
            if(null != bannerEn)
                res = bannerEn;
            else if(null != bannerDe)
                res = bannerDe;
            else if(null != bannerFr)
                res = bannerFr;
            else if(null != bannerEs)
                res = bannerEs;
            else if(null != bannerRu)
                res = bannerRu;
        }

        return res;
    }
}
