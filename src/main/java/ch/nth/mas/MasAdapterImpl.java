/*
 * Builds an ad request URL from a bundle, fetches the answer as text through Hauler and, when the
 * answer is not blank, wraps it in an MRAID view inside a FrameLayout that getAdView hands out.
 * The AdListener hears of load, failure, expand and close. removeAllViews cancels a running
 * request and destroys the view before the next requestAd.
 */
package ch.nth.mas;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import ch.nth.networking.hauler.Hauler;
import ch.nth.networking.hauler.HurlRequest;
import ch.nth.networking.hauler.Listener;
import ch.nth.networking.hauler.Result;
import ch.nth.networking.hauler.toolbox.StringParser;

import org.nexage.sourcekit.mraid.MRAIDView;
import org.nexage.sourcekit.mraid.MRAIDViewListener;

/**
 * MAS adapter: asks the ad server at the extras' "url" (with the MAS app id, sub place and inline
 * flag as query parameters) and shows the returned ad markup in an MRAID view. An empty answer or
 * a failed request reports onAdFailedToLoad.
 */
class MasAdapterImpl implements MasAdapter {
    private static final String TAG = MasAdapterImpl.class.getSimpleName();

    private FrameLayout mContainer;
    private MRAIDView mMraidView;
    /**
     * Marker returned by Hauler.request, reset to 0 once the result has arrived; removeAllViews
     * cancels only when it is not 0.
     */
    private int mRequestMarker;

    @Override
    public void requestAd(@NonNull final Context context, @NonNull final AdListener listener, @NonNull Bundle extras) {
        String url = extras.getString("url");
        // An Activity is required because showAd casts the context to build the views.
        if (TextUtils.isEmpty(url) || !(context instanceof Activity)) {
            listener.onAdFailedToLoad();
            return;
        }

        Uri.Builder builder = Uri.parse(url).buildUpon();
        // Missing ids are left out of the query rather than sent empty.
        appendParameter(builder, "masAppId", extras.getString("masAppId"));
        appendParameter(builder, "masSubPlace", extras.getString("masSubPlace"));
        // Always sent: a missing masInline reads as false, so the query then carries
        // masInline=false.
        appendParameter(builder, "masInline", String.valueOf(extras.getBoolean("masInline")));
        final String adUrl = builder.build().toString();
        Log.d(TAG, "Requesting ad: " + adUrl);

        HurlRequest request = new HurlRequest.Builder().setUrl(adUrl)
                .setCacheOnSuccess(false)
                .setCacheFallback(false)
                .build();
        mRequestMarker = Hauler.request(new Listener<String>() {
            @Override
            public void onResult(Result<String> result) {
                // Cleared first, so a later removeAllViews does not try to cancel a finished
                // request.
                mRequestMarker = 0;
                String content = result.getData();
                // Markup that is only whitespace counts as no ad.
                if (!result.isSuccess() || content.trim().length() == 0) {
                    listener.onAdFailedToLoad();
                    return;
                }
                showAd((Activity) context, adUrl, content, listener);
            }
        }, new StringParser(), request);
    }

    private void showAd(Activity activity, String basePath, String content, final AdListener listener) {
        // A new container is made for each ad, so a view taken earlier from getAdView is not
        // reused.
        mContainer = new FrameLayout(activity);
        mMraidView = MraidHelper.getStickyAd(activity, basePath, content, Gravity.CENTER, 0, 0, new MRAIDViewListener() {
            @Override
            public void mraidViewLoaded(MRAIDView view) {
            }

            @Override
            public void mraidViewExpand(MRAIDView view) {
                listener.onAdOpened();
            }

            @Override
            public void mraidViewClose(MRAIDView view) {
                listener.onAdClosed();
            }

            @Override
            public boolean mraidViewResize(MRAIDView view, int width, int height, int offsetX, int offsetY) {
                // Returning false declines every resize the ad asks for.
                return false;
            }
        }, null);
        mContainer.addView(mMraidView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Reported as soon as the view is built; mraidViewLoaded does nothing, so this does not
        // wait for the markup to finish loading.
        listener.onAdLoaded();
    }

    private static void appendParameter(Uri.Builder builder, String name, String value) {
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
    }

    @Nullable
    @Override
    public View getAdView() {
        // Null until the first ad has been shown.
        return mContainer;
    }

    /**
     * Drops the shown ad and ignores a request still running, before the next ad is asked for.
     */
    void removeAllViews() {
        if (mRequestMarker != 0) {
            Hauler.cancel(mRequestMarker);
        }
        if (mMraidView != null) {
            mMraidView.destroy();
            mMraidView = null;
        }
        if (mContainer != null) {
            // The container itself is kept, so a copy already attached elsewhere stays in place
            // but empty.
            mContainer.removeAllViews();
        }
    }
}
