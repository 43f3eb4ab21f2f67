/*
 * Shows a swipeable, full-screen set of photos from one of several sources: one highlight's
 * photos, a list of highlights, a diary entry's photos, a city manager's getThumbBig image, or the
 * transport map images of a city manager. The factory methods store the source in the arguments.
 * onCreate reads them back and sets size, the page count that the counter and buttons rely on.
 * onCreateView then calls initFragments, which builds the pager adapter, sets the action bar title
 * and moves to the start page. Both page swipes and prev/next clicks end in
 * setButtonStateAndPosition, which refreshes the counter and the arrow icons.
 */
package ch.nth.cityhighlights.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.PictureFragmentPagerAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.goodtoknow.TransportMap;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.TypefaceTextView;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewerFragment extends BaseContentFragment {
    /**
     * Pages through the whole highlight list; the start page is wherever selectedHighlight sits in
     * that list, found later by getPositionForItem.
     */
    public static PhotoViewerFragment newInstance(HItem selectedHighlight, HItems highlights) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable("highlight.item", selectedHighlight);
        args.putSerializable("selected.highlights", highlights);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pages through the photos of a single highlight, starting at index currentPhoto.
     */
    public static PhotoViewerFragment newInstance(int currentPhoto, HItem highlights) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putInt("selected.photo", currentPhoto);
        args.putSerializable("highlight.item", highlights);
        fragment.setArguments(args);
        return fragment;
    }

    public static PhotoViewerFragment newInstance(int currentPhoto, DiaryEntry diaryEntry) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putInt("selected.photo", currentPhoto);
        args.putSerializable("diary.entry", diaryEntry);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With an index, onCreate builds the list of transport map images; -1 cannot be used here
     * because onCreate reads it as "no index given".
     */
    public static PhotoViewerFragment newInstance(int currentPhoto, Uri cityManagerUri) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putInt("selected.photo", currentPhoto);
        args.putParcelable("city.manager.uri", cityManagerUri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without selected.photo, onCreate sets size to 1 and the pager opens at index 0, the default
     * of mSelectedPhoto.
     */
    public static PhotoViewerFragment newInstance(Uri cityManagerUri) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("city.manager.uri", cityManagerUri);
        fragment.setArguments(args);
        return fragment;
    }

    public PictureFragmentPagerAdapter mPageAdapter;
    private HItem mSelectedHighlight;
    private HItems mHighlights;
    private int mSelectedPhoto;

    private DiaryEntry mDiaryEntry;
    private CityManager mCityManager;

    private List<String> mImageUrls;

    private ViewPager mViewPager;
    private TypefaceTextView mTextImageNum;
    private ImageView mButtonLeft;
    private ImageView mButtonRight;

    /**
     * Number of pages. The arguments are checked in a fixed order in onCreate and the last match
     * wins, so the first factory's size becomes the list size rather than the photo count of the
     * highlight.
     */
    private int size;

    /**
     * OnPageChangeListener for the ViewPager
     */
    ViewPager.SimpleOnPageChangeListener viewPagerListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int newPosition) {
            setButtonStateAndPosition(newPosition);
        }
    };

    /**
     * onClickListener for the previous and next buttons, moves the pager one page back or forward
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons only move within 0..size-1 by the checks below; the icons set in
            // setButtonState show when an edge has been reached.
            int currentPosition = mViewPager.getCurrentItem();
            if (v == mButtonLeft) {
                if (currentPosition < size) {
                    mViewPager.setCurrentItem(currentPosition - 1);
                }
            } else if (v == mButtonRight) {
                if ((currentPosition >= 0) && (currentPosition < size)) {
                    mViewPager.setCurrentItem(currentPosition + 1);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("highlight.item")) {
                mSelectedHighlight = (HItem) getArguments().getSerializable("highlight.item");
                if (mSelectedHighlight != null) {
                    // One page per photo of this highlight.
                    size = mSelectedHighlight.getPhotos().size();
                }
            }
            if (getArguments().containsKey("selected.highlights")) {
                mHighlights = (HItems) getArguments().getSerializable("selected.highlights");
                if (mHighlights != null) {
                    // Overrides the photo count set just above, since this source shows one page
                    // per highlight.
                    size = mHighlights.getData().size();
                }
            }
            if (getArguments().containsKey("selected.photo")) {
                mSelectedPhoto = getArguments().getInt("selected.photo");
            }
            if (getArguments().containsKey("diary.entry")) {
                mDiaryEntry = (DiaryEntry) getArguments().getSerializable("diary.entry");
                if (mDiaryEntry != null) {
                    size = mDiaryEntry.getPhotos().size();
                }
            }
            if (getArguments().containsKey("city.manager.uri")) {
                Uri cityManagerUri = getArguments().getParcelable("city.manager.uri");
                if (cityManagerUri != null) {
                    mCityManager = CityManager.get(getActivity(),
                            cityManagerUri, CityManager.PROJECTION_ALL_DATA);
                    // The -1 default tells the two city manager factories apart: only the one
                    // taking currentPhoto stores selected.photo.
                    int currentPhoto = getArguments().getInt("selected.photo", -1);
                    if (currentPhoto != -1) {
                        mImageUrls = new ArrayList<>();
                        // IDs come back as strings and are parsed with Integer.valueOf, so a
                        // non-numeric ID throws NumberFormatException out of onCreate.
                        List<String> mapIDs = mCityManager.getSortedTransportMapIDs();
                        if (mapIDs != null) {
                            for (String id : mapIDs) {
                                TransportMap transportMap = TransportMap.getById(getActivity(),
                                        Integer.valueOf(id), TransportMap.PROJECTION_ALL_DATA);
                                if (transportMap != null) {
                                    String image = transportMap.getImage();
                                    // Maps without an image are skipped, so size can be smaller
                                    // than the number of IDs and currentPhoto indexes the filtered
                                    // list. For example, 4 IDs where one map has an empty image
                                    // give size 3.
                                    if (!TextUtils.isEmpty(image)) {
                                        mImageUrls.add(image);
                                    }
                                }
                            }
                        }
                        mSelectedPhoto = currentPhoto;
                        size = mImageUrls.size();
                    } else {
                        // Only the single getThumbBig image is shown.
                        size = 1;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_viewer, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager_photo_viewer);
        mTextImageNum = (TypefaceTextView) view.findViewById(R.id.textView_photo_viewer_count);
        mButtonLeft = (ImageView) view.findViewById(R.id.imageView_photo_viewer_prev);
        mButtonRight = (ImageView) view.findViewById(R.id.imageView_photo_viewer_next);
        mButtonLeft.setOnClickListener(mOnClickListener);
        mButtonRight.setOnClickListener(mOnClickListener);
        initFragments();
        return view;
    }

    /**
     * Set the textView from {current image} / {all Images}
     *
     * @param position new position for ViewPager
     */
    private void setButtonStateAndPosition(int position) {
        // Converts the zero-based position to one-based text. For example, position 2 with size 5
        // shows "3 / 5".
        mTextImageNum.setText(Integer.toString(position + 1) + " / " + size);
        setButtonState(position);
    }

    /**
     * Is called when to set the Icon for left and right button
     *
     * @param position for ViewPager
     */
    void setButtonState(int position) {

        // Check if its first or last page.
        if (position == 0) {
            mButtonLeft.setImageResource(R.drawable.ic_photo_prev_disabled);
        } else {
            mButtonLeft.setImageResource(R.drawable.ic_photo_prev);
        }
        // With size 5, position 4 gives 4 + 1 == 5, so "next" is disabled. With size 1, position 0
        // disables both buttons.
        if (position + 1 == size) {
            mButtonRight.setImageResource(R.drawable.ic_photo_next_disabled);
        } else {
            mButtonRight.setImageResource(R.drawable.ic_photo_next);
        }
    }

    /**
     * Instantiates the Fragments.
     */
    private void initFragments() {

        // mImageUrls is only filled for a city manager opened with a photo index, so it has to be
        // checked before mCityManager. Otherwise that case would fall into the single-thumbnail
        // branch.
        if (mImageUrls != null) {
            PictureFragmentPagerAdapter.Images imageData = new PictureFragmentPagerAdapter
                    .Images(mImageUrls);
            mPageAdapter = new PictureFragmentPagerAdapter(getChildFragmentManager(), imageData);
            // Stays empty when the localizations have not been loaded.
            String title = "";
            NSDictionary localizations = LocalizationLoader.getInstance(getActivity())
                    .getLocalizations();
            if (localizations != null) {
                title = PlistParser.getStringProperty(localizations, "CityManager.PublicTransportMaps");
            }
            createCustomActionBar(title);
        } else {
        if (mCityManager != null) {
            mPageAdapter = new PictureFragmentPagerAdapter(getChildFragmentManager(), mCityManager.getThumbBig());
            createCustomActionBar(mCityManager.getOccupation());
        } else {
            // The diary entry takes precedence over the highlight sources. Between the two
            // highlight sources, the list wins over the single item.
            if (mDiaryEntry == null) {
                if (mHighlights != null) {
                    mPageAdapter = new PictureFragmentPagerAdapter(getChildFragmentManager(), mHighlights);
                    trySetActionBarTitle();
                } else {
                    // Reached when only highlight.item was supplied, so mSelectedHighlight is
                    // expected to be set here.
                    mPageAdapter = new PictureFragmentPagerAdapter(getChildFragmentManager(), mSelectedHighlight);
                    createCustomActionBar(mSelectedHighlight.getTitle());
                }
            } else {
                mPageAdapter = new PictureFragmentPagerAdapter(getChildFragmentManager(), mDiaryEntry);
                createCustomActionBar(mDiaryEntry.getTitle());
            }
        }
        }
        // The adapter must be in place before the position is set, because setCurrentItem works
        // against the adapter's page count.
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.setOnPageChangeListener(viewPagerListener);
        if (mHighlights != null) {
            // getPositionForItem is run once for the counter and once for the pager. If the item
            // is not in the list it returns -1, and the counter then reads "0 / size".
            setButtonStateAndPosition(getPositionForItem());
            mViewPager.setCurrentItem(getPositionForItem());
        } else {
            // The counter and the icons are set here directly because the listener is not relied
            // on to report the first page.
            setButtonStateAndPosition(mSelectedPhoto);
            mViewPager.setCurrentItem(mSelectedPhoto);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the up icon with a back arrow once the hosting activity exists.
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
    }

    @Override
    public void loadViewTitles() {
        // Not needed.
    }

    /**
     * Searches for the current highlight item. and returns the position
     * If its not found return -1
     *
     * @return the postion of the highlight
     */
    private int getPositionForItem() {
        // Matches with equals against mSelectedHighlight, scanning only the first size entries of
        // the list.
        for (int i = 0; i < size; i++) {
            if (mHighlights.getData().get(i).equals(mSelectedHighlight)) return i;
        }
        return -1;
    }

    /**
     * Trys to get the CityName for the current city and use it as the action bar title
     */
    private void trySetActionBarTitle() {
        try {
            // Throwing here sends a missing activity into the same catch as a failed city lookup.
            // In both cases only a log entry is written and the title is left unset.
            if (getActivity() == null)
                throw new Exception("Context is null");
            City city = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
            // If getCurrentCity returns null, the resulting NullPointerException is caught and
            // logged below.
            createCustomActionBar(city.getName());
        } catch (Exception eCityNotFound) {
            Utils.doLogException(eCityNotFound);
        }
    }
}
