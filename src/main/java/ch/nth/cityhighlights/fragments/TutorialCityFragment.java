/*
 * Shows one page of a city tutorial. A CityTutorial passed as a serialized argument supplies an
 * HTML description and an image. The description is rendered into a transparent WebView, and the
 * image is loaded with ImgLoader. Both are filled from onActivityCreated, and only when an
 * activity is attached and localizations are loaded. An empty description or image hides its view.
 */
package ch.nth.cityhighlights.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.city.CityTutorial;
import ch.nth.cityhighlights.util.HtmlHelper;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

public class TutorialCityFragment extends Fragment {

    /**
     * Key shared by newInstance for writing and onCreate for reading the tutorial.
     */
    private static final String EXTRA_TUTORIAL = "ch.nth.cityhighlights:tutorial";
    private ImageView mImageViewPhoto;
    private WebView mWebViewDescription;
    private CityTutorial mTutorial;

    public static TutorialCityFragment newInstance(CityTutorial task) {
        TutorialCityFragment fragment = new TutorialCityFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TUTORIAL, task);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTutorial = (CityTutorial) args.getSerializable(EXTRA_TUTORIAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_city, container, false);
        mWebViewDescription = (WebView) view.findViewById(R.id.textView_tutorial_description);
        mImageViewPhoto = (ImageView) view.findViewById(R.id.imageView_tutorial);
        // A fully transparent background lets the layout behind the view show through the HTML
        // page.
        mWebViewDescription.setBackgroundColor(0x00000000);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadViewTitles();
    }

    public void loadViewTitles() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        NSDictionary localizations = LocalizationLoader.getInstance(activity).getLocalizations();
        if (localizations != null) {
            // mTutorial comes only from the arguments, so the fragment has to be created through
            // newInstance.
            String description = mTutorial.getDescription();
            if (!TextUtils.isEmpty(description)) {
                String html = HtmlHelper.getHtml(getActivity(), description);
                // Loads the HTML produced by HtmlHelper as UTF-8 text with no base URL.
                mWebViewDescription.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else {
                mWebViewDescription.setVisibility(View.GONE);
            }

            String image = mTutorial.getImage();

            GenericResponseCodeListener listener = new GenericResponseCodeListener() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(int code) {
                    if (mImageViewPhoto != null) {
                        mImageViewPhoto.setImageResource(R.drawable.bg_no_photo);
                    }
                }
            };

            if (!TextUtils.isEmpty(image)) {
                // Values that don't start with http go through the two-argument run inside a try
                // that logs failures. Remote URLs use the three-argument run with 200. Both calls
                // pass bg_no_photo.
                if (!image.startsWith("http")) {
                    try {
                        new ImgLoader(mImageViewPhoto.getContext(), mImageViewPhoto, image).run(null, R.drawable.bg_no_photo);
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                } else {
                    new ImgLoader(mImageViewPhoto.getContext(), mImageViewPhoto, image).run(null, R.drawable.bg_no_photo, 200);
                }
            } else {
                mImageViewPhoto.setVisibility(View.GONE);
            }

        }
    }
}
