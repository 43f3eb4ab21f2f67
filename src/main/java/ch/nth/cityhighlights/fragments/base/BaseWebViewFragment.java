/*
 * Reads the URL and the header pairs from the arguments once in onCreate, then builds the WebView
 * in onCreateView and either restores its saved history or loads the page. The first load and
 * every later same-host link carry the same header map. A private WebViewClient routes each
 * navigation: highlight links become a fragment replacement, non-http schemes go to an outside
 * activity, same-host links are reloaded with the headers, and other hosts load without them. The
 * progress bar appears on each load request and hides when any page finishes. canWebViewGoBack and
 * doWebViewGoBack expose the WebView history so callers can step back inside it.
 */
package ch.nth.cityhighlights.fragments.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.fragments.HighlightDetailsFragment;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Content fragment showing a WebView that loads the "url" argument with the headers given as the
 * "parameter.list"/"values.list" arguments. With setCheckForHighlightLink(true), links of the form
 * Constants.HIGHLIGHT_FORUM_URL + highlightId open that highlight's details instead.
 */
public abstract class BaseWebViewFragment extends BaseContentFragment {

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private String mUrl;
    /**
     * Filled once in onCreate and sent both with the first load and with each link on the same
     * host.
     */
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private boolean mCheckForHighlightLink = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mUrl = args.getString("url");
            ArrayList<String> names = args.getStringArrayList("parameter.list");
            ArrayList<String> values = args.getStringArrayList("values.list");
            if (names != null && values != null) {
                // Names and values are paired by index and stop at the shorter list; names [a, b,
                // c] with values [1, 2] give {a=1, b=2}, and a repeated name keeps its last value.
                for (int i = 0; i < names.size() && i < values.size(); i++) {
                    mHeaders.put(names.get(i), values.get(i));
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        mWebView = (WebView) view.findViewById(R.id.webView_content);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_web_content);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new ContentWebViewClient());

        // A restored state brings back the history and the current page without a new request, so
        // tryLoadWebPage runs only on a fresh start.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            tryLoadWebPage();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    public void tryLoadWebPage() {
        // Before onCreateView has run, or without a URL, there is nothing to load and the call
        // does nothing.
        if (mWebView == null || TextUtils.isEmpty(mUrl)) {
            return;
        }
        Utils.doLog("load web page " + mUrl);
        // Stays visible until onPageFinished hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.loadUrl(mUrl, mHeaders);
    }

    public boolean canWebViewGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    public void doWebViewGoBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    public void displayTitle(String title) {
        createCustomActionBar(title, false);
    }

    public void setCheckForHighlightLink(boolean check) {
        mCheckForHighlightLink = check;
    }

    /**
     * Opens the highlight details for a highlight link; returns false for any other URL.
     */
    private boolean handleHighlightLink(String url) {
        // Any link counts as a highlight link only while checking is on and the URL begins with
        // the forum prefix.
        if (!mCheckForHighlightLink || url == null || !url.startsWith(Constants.HIGHLIGHT_FORUM_URL)) {
            return false;
        }
        // The rest after the prefix is the highlight id, with percent escapes decoded; the prefix
        // followed by "42" gives the id "42".
        String highlightId = Uri.decode(url.substring(Constants.HIGHLIGHT_FORUM_URL.length()));
        // Without an activity or with an empty id nothing opens, but true is still returned so the
        // WebView does not navigate to the link either.
        if (getActivity() != null && !TextUtils.isEmpty(highlightId)) {
            Uri uri = HItem.getContentUriForHighlightId(getActivity(), highlightId);
            replaceFragment(HighlightDetailsFragment.newInstance(uri));
        }
        return true;
    }

    private class ContentWebViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (handleHighlightLink(url)) {
                return true;
            }
            // Anything starting with "http" (https too) falls through; other schemes are always
            // consumed, and a failure to start an activity, such as no app for the scheme, is only
            // logged.
            if (url != null && !url.startsWith("http")) {
                // mailto:, tel: and the like go to the app that handles them
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
                return true;
            }
            // links inside the site keep the headers
            String host = url != null ? Uri.parse(url).getHost() : null;
            // Hosts compare case-insensitively. Returning true after loading stops the WebView
            // from loading the same URL again without headers; other hosts return false and load
            // with no headers.
            if (host != null && mUrl != null && host.equalsIgnoreCase(Uri.parse(mUrl).getHost())) {
                view.loadUrl(url, mHeaders);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
