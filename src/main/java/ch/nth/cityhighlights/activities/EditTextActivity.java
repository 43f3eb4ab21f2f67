/*
 * Collects a trimmed text and posts it to one of two settings URLs, with the mode taken from
 * boolean extras in onCreate. loadViewTitles picks labels and messages according to that mode, so
 * it runs after the extras are read. trySend validates the text, builds the parameters and starts
 * the request. Its callbacks hide the progress dialog and either finish with RESULT_OK or keep the
 * screen open for another try.
 */
package ch.nth.cityhighlights.activities;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.base.BaseActivity;
import ch.nth.cityhighlights.async.AsyncMobilePostRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * A text field with a send action. With "is.highlight.inapropriate.post" the text reports the
 * highlight "highlight.id" as inappropriate; with "validate.city.presentation" it is a new
 * presentation of the current city by an inhabitant. Finishes with RESULT_OK once sent.
 */
public class EditTextActivity extends BaseActivity {

    /**
     * Id of the action-bar send item, which is added only when DISPLAY_SAVE_MENU_ITEM is set.
     */
    private static final int MENU_ITEM_SEND = 1;

    private EditText mEditText;
    private ProgressDialog mProgressDialog;

    private boolean mIsHighlightReport;
    private boolean mIsCityPresentation;
    private boolean mDisplayMenu;
    private String mHighlightId;

    /**
     * Localized texts; all stay null when no localizations are loaded.
     */
    private String mSendStr;
    private String mNoTextStr;
    private String mSuccessStr;
    private String mFailedStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        mEditText = (EditText) findViewById(R.id.editText_edit_text_content);
        Button sendButton = (Button) findViewById(R.id.button_edit_text_send);
        mProgressDialog = new ProgressDialog(this);

        // Stays empty when the activity was started without extras.
        String title = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIsHighlightReport = extras.getBoolean(Constants.ActivityKeys.IS_HIGHLIGHT_INAPROPRIATE_POST);
            mIsCityPresentation = extras.getBoolean(Constants.ActivityKeys.VALIDATE_CITY_PRESENTATION);
            mDisplayMenu = extras.getBoolean(Constants.ActivityKeys.DISPLAY_SAVE_MENU_ITEM);
            mHighlightId = extras.getString(Constants.ActivityKeys.HIGHLIGHT_ID);
            title = extras.getString(Constants.ActivityKeys.TITLE);
            String hint = extras.getString(Constants.ActivityKeys.EDIT_TEXT_HINT);
            if (!TextUtils.isEmpty(hint)) {
                mEditText.setHint(hint);
            }
        }

        // Must follow the extras, since the report flag decides which strings are loaded, and must
        // precede the button setup that reads mSendStr.
        loadViewTitles();
        createCustomActionBar(title, true);

        // the send action is in the action bar when asked for, otherwise below the text
        if (mDisplayMenu) {
            sendButton.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mSendStr)) {
                sendButton.setText(mSendStr);
            }
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trySend();
                }
            });
        }
    }

    /**
     * Tablet layouts lock this screen to landscape.
     */
    @Override
    public void onScreenLayoutDetected() {
        if (isTabletLayoutEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mDisplayMenu) {
            // Falls back to the bundled string when the localization has no label.
            MenuItem item = menu.add(Menu.NONE, MENU_ITEM_SEND, Menu.NONE,
                    TextUtils.isEmpty(mSendStr) ? getString(R.string.screens_send) : mSendStr);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the send item is handled here; other items go to the superclass.
        if (item.getItemId() == MENU_ITEM_SEND) {
            trySend();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A dialog still showing when the activity is destroyed would leak its window.
     */
    @Override
    protected void onDestroy() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void loadViewTitles() {
        NSDictionary dict = LocalizationLoader.getInstance(this).getLocalizations();
        if (dict == null) {
            return;
        }
        mProgressDialog.setTitle(PlistParser.getStringProperty(dict, "common.activityIndicator.loading"));
        // Generic failure text; the non-report branch below replaces it with the upload-specific
        // one.
        mFailedStr = PlistParser.getStringProperty(dict, "common.requestFailedAlertMessage");
        if (mIsHighlightReport) {
            mSendStr = PlistParser.getStringProperty(dict, "reportHighlight.report");
            mNoTextStr = PlistParser.getStringProperty(dict, "reportHighlight.noText");
            mSuccessStr = PlistParser.getStringProperty(dict, "Highlights.Details.Reported");
        } else {
            mSendStr = PlistParser.getStringProperty(dict, "send");
            mNoTextStr = PlistParser.getStringProperty(dict, "inhabitantsPresentation.textTooShort");
            mSuccessStr = PlistParser.getStringProperty(dict, "inhabitantsPresentation.upload.success.message");
            mFailedStr = PlistParser.getStringProperty(dict, "inhabitantsPresentation.upload.fail.message");
        }
    }

    private void trySend() {
        String text = mEditText.getText().toString().trim();
        // Only city presentations need the minimum length from resources; otherwise one non-blank
        // character is enough, so input of only spaces trims to empty and is refused.
        int minLength = mIsCityPresentation ? getResources().getInteger(R.integer.screens_presentation_min_length) : 1;
        if (text.length() < minLength) {
            Utils.doToast(this, mNoTextStr);
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        String url;
        if (mIsHighlightReport) {
            // the highlight update call with inappropriate=1 (it sends 0 for a normal update)
            url = SettingsLoader.getInstance(this).getSettingsValue(Constants.SettingsKeys.HIGHLIGHT_UPDATE);
            params.put(Constants.ParameterKeys.HIGHLIGHT_ID, mHighlightId);
            params.put(Constants.ParameterKeys.INAPPROPRIATE, "1");
            params.put(Constants.ParameterKeys.TEXT, text);
        } else {
            // Every mode other than a report posts to the presentation URL; the city id is added
            // only when a current city is known.
            url = SettingsLoader.getInstance(this).getSettingsValue(Constants.SettingsKeys.INHABITANTS_PRESENTATION_URL);
            City city = City.getCurrentCity(this, City.PROJECTION_CITY_LIST);
            if (city != null) {
                params.put(Constants.ParameterKeys.CITY_ID, String.valueOf(city.getCityId()));
            }
            params.put(Constants.ParameterKeys.TEXT, text);
        }
        // Slashes are stripped from the language segment, and an empty result falls back to en.
        String lang = FragmentUtils.getLangReplacementStr(this).replace("/", "");
        params.put(Constants.ParameterKeys.LANG, TextUtils.isEmpty(lang) ? "en" : lang);

        // run() starts the post right away; the dialog stays up until a callback answers.
        mProgressDialog.show();
        new AsyncMobilePostRequestor(this, url, params, new FetchStringContentListener() {
            @Override
            public void onStringContentAvailable(String stringContent) {
                // The answer can arrive after the user has left; nothing is touched on a finishing
                // activity.
                if (isFinishing()) {
                    return;
                }
                mProgressDialog.dismiss();
                // The application context is used because this activity finishes right after the
                // toast is shown.
                Utils.doToast(getApplicationContext(), mSuccessStr);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onStringContentNotAvailable(int responseCode) {
                if (isFinishing()) {
                    return;
                }
                // Hidden, not dismissed, so the same dialog can show again when the user retries;
                // the activity stays open.
                mProgressDialog.hide();
                Utils.doToast(EditTextActivity.this, mFailedStr);
            }
        }).run();
    }
}
