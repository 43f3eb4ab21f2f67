/*
 * Shows one tutorial page. A factory stores a Tutorial in the fragment arguments and onCreate
 * reads it back. onCreateView inflates the layout and keeps the description and image views, and
 * onActivityCreated fills them. Filling looks up the description as a key in the loaded
 * localization dictionary and decodes the locale-specific image from the app assets under
 * "tutorials/". onDestroy recycles that bitmap and clears the image view.
 */
package ch.nth.cityhighlights.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.tutorial.Tutorial;
import ch.nth.cityhighlights.util.PlistParser;

import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.io.InputStream;

public class TutorialFragment extends Fragment {

    /**
     * Key under which newInstance stores the tutorial and onCreate reads it back; both must use
     * this same string.
     */
    private static final String EXTRA_TUTORIAL = "ch.nth.cityhighlights:tutorial";

    private TextView mTextViewDescription;
    private ImageView mImageViewPhoto;

    private Tutorial mTutorial;

    /**
     * The tutorial goes through the arguments Bundle, which the framework keeps when it recreates
     * the fragment, so onCreate can read it again after recreation.
     */
    public static TutorialFragment newInstance(Tutorial tutorial) {
        TutorialFragment tutorialFragment = new TutorialFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(EXTRA_TUTORIAL, tutorial);
        tutorialFragment.setArguments(arguments);

        return tutorialFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // mTutorial stays null when no arguments were set, and loadViewTitles reads it without
            // a check, so the fragment must be built through newInstance.
            mTutorial = (Tutorial) arguments.getSerializable(EXTRA_TUTORIAL);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

        mTextViewDescription = (TextView) rootView.findViewById(R.id.textView_tutorial_description);
        mImageViewPhoto = (ImageView) rootView.findViewById(R.id.imageView_tutorial);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the view fields are assigned, and after onCreate, so
        // mTutorial is set.
        loadViewTitles();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        recycleImageInImageView(mImageViewPhoto);
    }

    public void loadViewTitles() {
        // When the localizations are not loaded yet, the whole method does nothing and both views
        // keep their layout defaults.
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();

        if (localizations != null) {
            // The description holds a localization key, not display text; an empty key hides the
            // text view instead of showing a blank line.
            if (!TextUtils.isEmpty(mTutorial.getDescription())) {
                setTitleToView(mTextViewDescription, PlistParser.getStringProperty(localizations, mTutorial.getDescription()));
            } else {
                mTextViewDescription.setVisibility(View.GONE);
            }

            // Tablets stretch the image to fill the view, while phones keep its aspect ratio by
            // letting the view resize to the bitmap.
            if (this.getResources().getBoolean(R.bool.tablet_screen_detected)) {
                mImageViewPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                mImageViewPhoto.setAdjustViewBounds(true);
            }

            String imageURL = mTutorial.getImageByCurrentLocale(getActivity());
            if (!TextUtils.isEmpty(imageURL)) {
                InputStream input = null;
                try {
                    // The value from the tutorial is a path relative to the "tutorials" assets
                    // folder, not a network address.
                    input = getActivity().getAssets().open("tutorials/" + imageURL);
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    mImageViewPhoto.setImageBitmap(bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    // Catching Error as well covers an OutOfMemoryError from decoding a large
                    // bitmap, so a failed decode leaves the image view empty instead of ending the
                    // app.
                    e.printStackTrace();
                } finally {
                    // The stream is closed in finally, so it is released whether decoding
                    // succeeded or threw.
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                // With no image for the current locale, the image view is removed from the layout.
                mImageViewPhoto.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes only non-empty titles. EditText is tested before TextView because it is a TextView
     * subclass, and it receives the title as a hint. Views of other types are left unchanged.
     */
    protected void setTitleToView(View view, String title) {
        if (!TextUtils.isEmpty(title)) {
            if (view instanceof EditText) {
                ((EditText) view).setHint(title);
            } else if (view instanceof TextView) {
                ((TextView) view).setText(title);
            } else if (view instanceof Button) {
                ((Button) view).setText(title);
            }
        }

    }

    /**
     * Recycles the shown bitmap to free its pixel memory at once, then clears the view so it no
     * longer refers to a recycled bitmap. The cast expects a BitmapDrawable, which is what
     * setImageBitmap in loadViewTitles installs.
     */
    private void recycleImageInImageView(ImageView imageView) {
        if (imageView != null) {
            // recycle old bitmap
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null && drawable.getBitmap() != null) {
                Bitmap oldBitmap = drawable.getBitmap();
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
            }
            imageView.setImageBitmap(null);
        }
    }
}
