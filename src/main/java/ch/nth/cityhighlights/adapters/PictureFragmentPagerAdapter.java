/*
 * Feeds a view pager with one ImageFragment per picture, taken from whichever container is passed
 * in: a highlight's photos, a list of highlights, a diary entry's photos, a single photo string or
 * an Images list of URLs. The constructor sets the page count once from the runtime type of that
 * object. getItem tests the same types again and picks a builder that puts the page's data into
 * the fragment's argument Bundle, each kind under its own key. For any other type the count stays
 * 0 and getItem returns null.
 */
package ch.nth.cityhighlights.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ch.nth.cityhighlights.fragments.ImageFragment;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.diary.DiaryPhoto;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;

import java.util.ArrayList;
import java.util.List;

public class PictureFragmentPagerAdapter extends FragmentPagerAdapter {

    private int size;
    /**
     * Kept as Object, so its runtime type alone decides both the count and which Bundle key the
     * fragments get. The count is read only in the constructor, so items added to the container
     * afterwards are not counted.
     */
    private Object mItems;

    public PictureFragmentPagerAdapter(FragmentManager fm, Object pages) {
        super(fm);
        mItems = pages;

        if (mItems instanceof HItem) {
            size = ((HItem) mItems).getPhotos().size();
        }
        else if (mItems instanceof HItems)
            size = ((HItems) mItems).getData().size();
        else if (mItems instanceof DiaryEntry)
            size = ((DiaryEntry) mItems).getPhotos().size();
        else if (mItems instanceof DiaryEntry)
            size = ((DiaryEntry) mItems).getPhotos().size();
        else if (mItems instanceof String)
            size = 1;
        else if (mItems instanceof Images)
            size = ((Images) mItems).getSize();
    }

    @Override
    public Fragment getItem(int position) {
        if (mItems instanceof HItems)
            return getHighlightsIitem(position);
        else if (mItems instanceof HItem)
            return getHighlightIitem(position);
        else if (mItems instanceof DiaryEntry)
            return getDiaryPhoto(position);
        else if (mItems instanceof String)
            return getGenericPhoto(position);
        else if (mItems instanceof Images)
            return getGenericPhoto(((Images) mItems).getItem(position));
        return null;
    }

    @Override
    public int getCount() {
        return size;
    }

    private Fragment getHighlightIitem(int position) {
        HPhoto photo = ((HItem) mItems).getPhotos().get(position);
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("highlight.photo", photo);
        fragment.setArguments(args);
        return fragment;
    }

    private Fragment getHighlightsIitem(int position) {
        HItem item = ((HItems) mItems).getData().get(position);
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("highlight.item", item);
        fragment.setArguments(args);
        return fragment;
    }

    private Fragment getDiaryPhoto(int position) {
        DiaryPhoto photo = ((DiaryEntry) mItems).getPhotos().get(position);
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("diary.photo", photo);
        fragment.setArguments(args);
        return fragment;
    }

    private Fragment getGenericPhoto(int position) {
        // The whole string is the one photo and position is not read, which matches the count of 1
        // set for a String.
        String photo = (String) mItems;
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("city.manager.photo", photo);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Used for Images pages. The url is null when Images.getItem got an index outside its list.
     */
    private Fragment getGenericPhoto(String url) {
        Bundle args = new Bundle();
        args.putString("city.manager.photo", url);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Holds photo URLs for generic pages. The constructor copies the elements into its own list,
     * so later changes to the caller's list do not show here, and a null list gives an empty one.
     */
    public static class Images {

        private final List<String> mData = new ArrayList<String>();

        public Images(List<String> list) {
            if (list != null) {
                mData.addAll(list);
            }
        }

        /**
         * Returns null instead of throwing for an index outside 0..size-1. With three URLs,
         * getItem(2) gives the third and getItem(3) gives null.
         */
        public String getItem(int i) {
            if (i >= 0 && i < mData.size()) {
                return mData.get(i);
            }
            return null;
        }

        public int getSize() {
            return mData.size();
        }
    }


}
