// Stand-in for the nexage MRAID ad view: an empty view; it loads and shows no ad content.
package org.nexage.sourcekit.mraid;

import android.content.Context;
import android.widget.FrameLayout;

public class MRAIDView extends FrameLayout {

    public MRAIDView(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
                     MRAIDViewListener listener, MRAIDNativeFeatureListener nativeFeatureListener) {
        super(context);
    }

    public MRAIDView(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
                     MRAIDViewListener listener, MRAIDNativeFeatureListener nativeFeatureListener, boolean isInterstitial) {
        super(context);
    }

    public void setListener(MRAIDViewListener listener) {
    }

    public void destroy() {
    }
}
