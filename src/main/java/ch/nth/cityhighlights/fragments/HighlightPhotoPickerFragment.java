/*
 * Shows one highlight's photos in a grid and hands the tapped photo to a registered listener.
 * onCreate loads the highlight from the content Uri given to newInstance, and onCreateView builds
 * the grid adapter from it. A tap goes through notifyListener, which calls the listener and then
 * pops this fragment off the back stack. Without a listener from addPictureSelectedListener, taps
 * do nothing.
 */
package ch.nth.cityhighlights.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.HighlightPhotoGridAdapter;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HPhoto;

public class HighlightPhotoPickerFragment extends BaseContentFragment {

    //ui
    private GridView mGridView;

    private HItem mHighlight;

    private GenericItemSelectionListener mItemSelectedListener;

    @NonNull
    public static HighlightPhotoPickerFragment newInstance(@NonNull final Uri highlightUri) {
        HighlightPhotoPickerFragment fragment = new HighlightPhotoPickerFragment();

        Bundle args = new Bundle();
        args.putParcelable("uri", highlightUri);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Uri uri = getArguments().getParcelable("uri");

            // Loaded once here, before onCreateView builds the grid adapter from it.
            mHighlight = HItem.get(getActivity(), uri, HItem.getQualifiedColumnsForList(false));
        }
    }

    @Override
    public void loadViewTitles() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_picker, container, false);

        mGridView = (GridView) view.findViewById(R.id.gridview_photo_picker);
        mGridView.setOnItemClickListener(mOnItemClickListener);

        displayPictures();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An empty title with a back icon leaves only navigation in the action bar.
        createCustomActionBar("");
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
    }

    private void displayPictures(){
        HighlightPhotoGridAdapter adapter = new HighlightPhotoGridAdapter(getActivity(), mHighlight, false);
        mGridView.setAdapter(adapter);
    }

    public void addPictureSelectedListener(@NonNull GenericItemSelectionListener listener){
        mItemSelectedListener = listener;
    }

    public void notifyListener(@NonNull HPhoto item){
        // Without a listener the selection is dropped and the picker stays open; with one, the
        // fragment closes itself right after delivering the photo.
        if (mItemSelectedListener != null) {
            mItemSelectedListener.onSelectedObject(item);

            if(getActivity() != null){
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Adapter adapter = parent.getAdapter();

            HPhoto pictureItem = (HPhoto) adapter.getItem(position);

            // Grid positions whose adapter item is null are ignored.
            if (pictureItem != null) {
                notifyListener(pictureItem);
            }
        }
    };
}
