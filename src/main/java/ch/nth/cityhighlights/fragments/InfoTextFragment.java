/*
 * Shows a localized info text and the app logo for one screen type, chosen through the enum passed
 * to newInstance. onCreate reads the enum back from the arguments, and onCreateView inflates the
 * text and image views. loadViewTitles maps the enum to a localization key, fills the text and
 * sets an info action bar. onDestroy clears the logo image.
 */
package ch.nth.cityhighlights.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.io.Serializable;

public class InfoTextFragment extends BaseContentFragment {

    //ui
    private TextView mTextView;
    private ImageView mImageViewPhoto;

    //data
    private Constants.InfoTextTranslationScreens mSelectedScreen;

    public static InfoTextFragment newInstance(Constants.InfoTextTranslationScreens selectedScreen) {

        InfoTextFragment fragment = new InfoTextFragment();

        Bundle args = new Bundle();

        args.putSerializable("selected.screen", selectedScreen);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            if (getArguments().containsKey("selected.screen")) {
                Serializable serializable = getArguments().getSerializable("selected.screen");
                mSelectedScreen = (Constants.InfoTextTranslationScreens) serializable;
            }
        }

        Utils.sendGAScreenView(getActivity(), "Info");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_text, container, false);

        mTextView = ((TextView) view.findViewById(R.id.textView_info_content));
        mImageViewPhoto = ((ImageView) view.findViewById(R.id.imageView_info_photo));
        // An exception while setting the logo is logged, so the view is still returned.
        try{
            mImageViewPhoto.setImageResource(R.drawable.logo);
        }catch (Exception e){
            Utils.doLogException(e);
        }

        return view;
    }

    @Override
    public void loadViewTitles() {
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();

        if (localizations != null) {
            setTitleToView(mTextView, PlistParser.getStringProperty(localizations, getTranslationKeyForScreen()));
            createCustomActionBar(PlistParser.getStringProperty(localizations, "common.info"), true);
        }

        // The back icon is set even when localizations are missing.
        setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
    }

    private String getTranslationKeyForScreen() {
        // A null screen, and any enum value without a case below, fall through to this empty key.
        String noTransltionFound = "";

        if (mSelectedScreen != null) {

            switch (mSelectedScreen) {
                case CITY_MANAGERS:
                    return "infoText.CityManagers";
                case POSTCARDS:
                    return "infoText.Postcards";
                case COUPONS:
                    return "infoText.Coupons";
                case DIARIES:
                    return "infoText.Diaries";
                case TOURS:
                    return "infoText.Tours";
                case FAVORITES:
                    return "infoText.Favorites";
            }
        }

        return noTransltionFound;
    }

    @Override
    public void onDestroy(){
        // The image and the view reference are dropped before the fragment's own teardown in
        // super.onDestroy.
        if(mImageViewPhoto != null){
            mImageViewPhoto.setImageBitmap(null);
            mImageViewPhoto = null;
        }

        super.onDestroy();
    }
}
