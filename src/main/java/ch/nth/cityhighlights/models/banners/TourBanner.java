/*
 * Maps tour banner XML, parsed non-strictly with every element optional, into one banner item per
 * language plus a dimension string. getBannerByCurentLocale returns the item for the device's
 * language, and falls back to the first present item in a fixed order, so a banner is returned
 * whenever any listed item exists.
 */
package ch.nth.cityhighlights.models.banners;

import android.content.Context;

import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TourBanner implements BaseBanner{

    @Element(name = "banner_en", required = false)
    private BannerItem bannerEn;

    @Element(name = "banner_de", required = false)
    private BannerItem bannerDe;

    @Element(name = "banner_fr", required = false)
    private BannerItem bannerFr;

    @Element(name = "banner_it", required = false)
    private BannerItem bannerIt;

    @Element(name = "banner_es", required = false)
    private BannerItem bannerEs;

    @Element(name = "banner_ru", required = false)
    private BannerItem bannerRu;

    @Element(name = "dimension", required = false)
    private String dimension;

    public String getDimension() {
        return dimension;
    }

    @Override
    public BannerItem getBannerByCurentLocale(Context context) {
        // English is the default, so a language not matched below keeps the English item.
        BannerItem res = bannerEn;

        String currentLanguage = Utils.getCurrentLocaleStr(context);
        // Each match compares the locale string case-insensitively with a Localizations value's
        // text.
        if(currentLanguage.equalsIgnoreCase(Constants.Localizations.DE.toString())){
            res = bannerDe;
        } else if(currentLanguage.equalsIgnoreCase(Constants.Localizations.FR.toString())){
            res = bannerFr;
        } else if(currentLanguage.equalsIgnoreCase(Constants.Localizations.IT.toString())){
            res = bannerIt;
        } else if(currentLanguage.equalsIgnoreCase(Constants.Localizations.ES.toString())){
            res = bannerEs;
        } else if(currentLanguage.equalsIgnoreCase(Constants.Localizations.RU.toString())){
            res = bannerRu;
        }

        // Runs when the chosen language has no item, trying English, German, French, Spanish and
        // Russian in that order. Example: Russian device, Russian and English absent, French
        // present, so French is returned. Null is returned only when all of these are absent.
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
