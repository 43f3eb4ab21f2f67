package ch.nth.cityhighlights.models.banners;

import android.content.Context;

/**
 * Gives a banner's dimension and its item for the current locale.
 */
public interface BaseBanner {
    String getDimension();
    BannerItem getBannerByCurentLocale(Context context);
}
