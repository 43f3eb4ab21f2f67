/*
 * Builds MRAID ad views and attaches them to the activity's root content FrameLayout in three
 * ways: a sticky view placed by gravity, a full-screen view that is removed and destroyed on the
 * back key, and a bouncing view. For the bouncing view, a Handler moves the ad every 16 ms until
 * it settles, is touched, or the ad closes. Each show method builds the view, adds it to the
 * content view and returns it. The bouncing ad keeps its margins and directions in the Handler's
 * fields, and every animation step runs as a message on that Handler.
 */
package ch.nth.mas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import org.nexage.sourcekit.mraid.MRAIDView;
import org.nexage.sourcekit.mraid.MRAIDViewListener;

/**
 * Helper class that manages MRAID ads.
 * 
 */
class MraidHelper {

    /**
     * Builds the view with a fresh copy of the feature names from Utils; placing it is left to
     * showStickyAd.
     */
    static MRAIDView getStickyAd(Activity activity, String basePath, String content, int gravity, int width, int height, MRAIDViewListener viewListener, MRAIDNativeFeatureListener nativeListener) {
        return new MRAIDView(activity,
                basePath,
                content,
                Utils.getMraidSupportedFeaturesArray(),
                viewListener,
                nativeListener);
    }

    static MRAIDView showStickyAd(final Activity activity, String basePath, String content, int gravity, int width, int height, MRAIDViewListener viewListener, MRAIDNativeFeatureListener nativeListener) {
        MRAIDView mraidView = getStickyAd(activity, basePath, content, gravity, width, height, viewListener, nativeListener);

        // android.R.id.content is the activity's root content container, so params.gravity
        // positions the ad inside it.
        FrameLayout contentView = (FrameLayout) activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params;
        // A fixed size is used only if both dimensions are positive; for example, width 320 with
        // height 0 falls back to WRAP_CONTENT in both directions.
        if (width > 0 && height > 0) {
            params = new FrameLayout.LayoutParams(width, height);
        } else {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = gravity;

        contentView.addView(mraidView, params);

        return mraidView;
    }

    static MRAIDView getFullscreenAd(final Activity activity, String basePath, String content, final MRAIDViewListener viewListener, MRAIDNativeFeatureListener nativeListener) {
        final MRAIDView mraidView = new MRAIDView(activity,
                basePath,
                content,
                Utils.getMraidSupportedFeaturesArray(),
                viewListener,
                nativeListener,
                false);

        // A View.OnKeyListener only sees key events delivered to this view, so the back handling
        // works while the MRAIDView holds focus.
        mraidView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of a back press tears the ad down, and the listener is
                // cleared first. Other keys return false so they reach the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mraidView.setOnKeyListener(null);
                    ((ViewGroup) mraidView.getParent()).removeView(mraidView);

                    // The view is destroyed after it is detached, and returning true keeps the
                    // activity from also handling this back press.
                    mraidView.destroy();

                    return true;
                }
                return false;
            }
        });

        return mraidView;
    }

    static MRAIDView showFullscreenAd(final Activity activity, String basePath, String htmlData, final MRAIDViewListener viewListener, MRAIDNativeFeatureListener nativeListener) {
        MRAIDView mraidView = getFullscreenAd(activity, basePath, htmlData, viewListener, nativeListener);

        FrameLayout contentView = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView.addView(mraidView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return mraidView;
    }

    @SuppressLint("HandlerLeak")
    static MRAIDView showBounceAd(final Activity activity, String basePath, String content, final int width, final int height, final MRAIDViewListener listener, MRAIDNativeFeatureListener nativeListener) {
        final MRAIDView mraidView = new MRAIDView(activity,
                basePath,
                content,
                Utils.getMraidSupportedFeaturesArray(),
                listener,
                nativeListener,
                false);

        // The RelativeLayout fills the content area, and the ad moves inside it through its
        // margins while keeping its width by height size.
        final RelativeLayout layout = new RelativeLayout(activity);
        layout.addView(mraidView, new RelativeLayout.LayoutParams(width, height));

        // A Handler built without a Looper binds to the calling thread's Looper, so all animation
        // state below is touched only on that thread. Message 0 attaches the layout, 1 detaches it
        // and 2 advances one frame.
        final Handler handler = new Handler() {
            // These are the ad's margins inside the layout. Left plus right stays equal to the
            // content width minus width, and top plus bottom works the same way, so the ad keeps
            // its size as it moves.
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;

            int xDirection = 1;
            int yDirection = 1;

            int xSpeed = 4;
            int ySpeed = 4;

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // The size is read when message 0 runs, 16 ms after showBounceAd, not at the
                    // time of the call.
                    FrameLayout contentView = (FrameLayout) activity.findViewById(android.R.id.content);
                    int maxWidth = contentView.getWidth();
                    int maxHeight = contentView.getHeight();

                    left = 0;
                    top = 0;
                    // The ad starts in the top-left corner; for example, a 1080 by 1920 content
                    // view and a 320 by 50 ad give right 760 and bottom 1870.
                    right = maxWidth - width;
                    bottom = maxHeight - height;

                    contentView.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    // Starts the loop: each message 2 queues the next one 16 ms later, about one
                    // frame at 60 Hz.
                    sendEmptyMessageDelayed(2, 16);
                } else if (msg.what == 1) {
                    // Pending frames are dropped before detaching, so no further step moves the
                    // removed view.
                    removeMessages(2);

                    ((ViewGroup) layout.getParent()).removeView(layout);
                } else if (msg.what == 2) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mraidView.getLayoutParams();
                    // The margins from the previous step are applied, then the next ones are
                    // computed.
                    params.setMargins(left, top, right, bottom);
                    mraidView.setLayoutParams(params);

                    left += (xDirection * xSpeed);
                    right -= (xDirection * xSpeed);

                    top += (yDirection * ySpeed);
                    bottom -= (yDirection * ySpeed);

                    // A direction flips when a margin reaches zero; with right starting at 760 and
                    // speed 4, right hits 0 after 190 frames and x turns to -1.
                    if (left <= 0) {
                        xDirection = 1;
                    }
                    if (right <= 0) {
                        xDirection = -1;
                    }

                    if (top <= 0) {
                        yDirection = 1;
                    }

                    if (bottom <= 0) {
                        yDirection = -1;
                    }

                    // The loop ends, without requeuing message 2, when three things hold: the ad
                    // is moving up, its top margin is within two thirds of the layout height, and
                    // mraidLeft (left plus half the width) is under 20 pixels from the layout's
                    // centre.
                    if (yDirection == -1 && top <= (layout.getHeight() * 2) / 3) {
                        final int mraidLeft = left + width / 2;
                        final int layoutMiddle = layout.getWidth() / 2;

                        if (Math.abs(mraidLeft - layoutMiddle) < 20) {
                            return;
                        }
                    }

                    sendEmptyMessageDelayed(2, 16);
                }
            }
        };

        handler.sendEmptyMessageDelayed(0, 16);

        // Replaces the constructor's listener with a wrapper that forwards every callback to
        // listener and also detaches the layout on close.
        mraidView.setListener(new MRAIDViewListener() {
            @Override
            public void mraidViewLoaded(MRAIDView view) {
                listener.mraidViewLoaded(view);
            }

            @Override
            public void mraidViewExpand(MRAIDView view) {
                listener.mraidViewExpand(view);
            }

            @Override
            public void mraidViewClose(MRAIDView view) {
                // Earlier 1 messages are dropped first, so only one detach stays pending.
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);

                listener.mraidViewClose(view);
            }

            @Override
            public boolean mraidViewResize(MRAIDView view, int width, int height, int offsetX, int offsetY) {
                return listener.mraidViewResize(view, width, height, offsetX, offsetY);
            }
        });

        mraidView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A pending message 2 means the ad is still moving: the touch stops it and is
                // consumed. Once the ad has stopped, touches reach the MRAIDView.
                if (handler.hasMessages(2)) {
                    handler.removeMessages(2);
                    return true;
                }

                return false;
            }
        });

        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the empty part of the layout also stops the ad where it is.
                handler.removeMessages(2);
            }
        });

        return mraidView;
    }

}
