/*
 * Shows a single web page in an embedded WebView, with the title, URL and optional session id
 * taken from the launch intent. A custom WebViewClient sends mailto:, tel: and PDF links to an
 * external ACTION_VIEW intent, hides the progress bar once a page finishes, and cancels any load
 * that raises an SSL error. The Up button finishes the activity and, when the launching intent
 * asked for it, opens EmailConnection in its place. Tablets are forced into landscape through the
 * layout hook that BaseActivity calls during creation.
 */
package ch.nth.cityhighlights.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.base.BaseActivity;
import ch.nth.cityhighlights.util.Utils;

import java.util.HashMap;

public class WebviewActivity extends BaseActivity {

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Set from the email.connection.as.back.activity extra; it decides whether Up also starts
     * EmailConnection.
     */
    private boolean mDisplayEmailConnectionOnUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        // view reference
        this.mWebView = (WebView) findViewById(R.id.webview_web);
        this.mProgressBar = (ProgressBar) findViewById(R.id.progressBar_web);

        WebSettings settings = this.mWebView.getSettings();
        // Enabled for every page this activity loads.
        settings.setJavaScriptEnabled(true);

        // Without extras nothing is loaded and no action bar title is set.
        if(getIntent().getExtras() != null) {
            // retrieve value
            String title = getIntent().getExtras().getString("title");
            String url = getIntent().getExtras().getString("url");

            if(getIntent().getExtras().containsKey("email.connection.as.back.activity")) {
                this.mDisplayEmailConnectionOnUp = getIntent().getExtras().getBoolean("email.connection.as.back.activity");
            }

            HashMap<String, String> extraHeaders = new HashMap<String, String>();

            String sessionId = "";
            if(getIntent().getExtras().containsKey("X-sessionId")) {
                sessionId = getIntent().getExtras().getString("X-sessionId");
            }

            // The X-sessionId header is always sent, and its value is an empty string when the
            // extra is absent.
            extraHeaders.put("X-sessionId", sessionId);

            Utils.doLog("try to load " + url);
            // load url
            mWebView.loadUrl(url, extraHeaders);

            // set-up webview client / chrome client
            mWebView.setWebViewClient(new CustomWebViewClient());
            mWebView.setWebChromeClient(new CustomWebChromeClient());

            // create the custom action bar
            createCustomActionBar(title, true);
        }
    }

    private boolean handleUri(Uri uri) {
        try {

            String uriString = uri.toString();

            if(uriString.startsWith("mailto:") ||
                    uriString.startsWith("tel:") || uriString.contains(".pdf")) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(uriString));
                startActivity(i);

                return true;
            }
        }
        catch(Exception exp) {
            Utils.doLogException(exp);
        }

        return false;
    }

    private class CustomWebChromeClient extends WebChromeClient {

        /**
         * Only passes progress on to the default behaviour; the progress bar is not updated here.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Used on platforms before API 24; the overload below handles newer ones, and both route
         * through handleUri.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUri(uri);
        }

        /**
         * Hides the progress bar when any page finishes, including pages reached by following
         * links.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // update the status
            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * Every SSL error cancels the load; there is no path that proceeds past a bad certificate.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // reject pages with invalid certificates
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(null != handler) handler.cancel();
                }
            });
        }
    }

    /**
     * Called from BaseActivity.onCreate before the content view is set, so the landscape lock
     * applies before the layout is inflated.
     */
    @Override
    public void onScreenLayoutDetected() {
        // tablets are locked to landscape
        if(isTabletLayoutEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Replaces the base Up handling so the optional jump to EmailConnection can happen.
            case android.R.id.home:
                closeCurrentDisplayPreviousActivity();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes first and then starts EmailConnection when the flag is set, so that screen takes
     * this one's place rather than stacking on top of it.
     */
    private void closeCurrentDisplayPreviousActivity() {
        // finish current activity
        finish();

        // check if previous activity was the email connection; if so - display the activity
        if(this.mDisplayEmailConnectionOnUp) {
            Intent intent = new Intent(this, EmailConnection.class);
            startActivity(intent);
        }
    }
}
