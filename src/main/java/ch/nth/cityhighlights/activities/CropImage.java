/*
 * Decodes the image named in the intent at no more than 2048 px per side, lets the user place a
 * crop frame over it, and writes the cut (and optionally resized) pixels back over the same file.
 * onCreate reads every extra and decodes first, and a failed decode cancels before any view
 * exists. CropView owns the on-screen geometry and converts its frame to decoded-bitmap pixels.
 * tryCrop scales that region by mSampleSize to compare it with the output size, and saveAndFinish
 * cuts, scales, compresses and always finishes.
 */
package ch.nth.cityhighlights.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Crops the image at extra "image-path" to the aspectX:aspectY ratio (the user moves and pinches
 * the frame), scales it to outputX x outputY when given with "scale", writes it back to the same
 * path and returns RESULT_OK with that path as "image-path". With "check_dimensions" a crop
 * smaller than the output size is confirmed first ("dimensions_invalid_str", "yes_str", "no_str").
 */
public class CropImage extends Activity {

    /**
     * Upper bound in pixels for the longer side of the decoded bitmap; decode doubles the sample
     * size until it is met.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    private String mImagePath;
    private Bitmap mBitmap;
    /**
     * Ratio between original and decoded pixels, always a power of two; set by decode and read by
     * tryCrop.
     */
    private int mSampleSize = 1;
    /**
     * Zero aspect values leave the frame free-form, because largestCrop constrains only when both
     * are positive; zero output values skip resizing.
     */
    private int mAspectX, mAspectY, mOutputX, mOutputY;
    private boolean mScale;
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        Intent intent = getIntent();
        mImagePath = intent.getStringExtra("image-path");
        mAspectX = intent.getIntExtra("aspectX", 0);
        mAspectY = intent.getIntExtra("aspectY", 0);
        mOutputX = intent.getIntExtra("outputX", 0);
        mOutputY = intent.getIntExtra("outputY", 0);
        mScale = intent.getBooleanExtra("scale", true);

        mBitmap = decode(mImagePath);
        if (mBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Created only after a successful decode, since every CropView method reads mBitmap.
        mCropView = new CropView(this);
        ((FrameLayout) findViewById(R.id.frameLayout_crop_image)).addView(mCropView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        findViewById(R.id.button_crop_image_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.button_crop_image_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryCrop();
            }
        });
    }

    /**
     * Two passes: a bounds-only read to learn the size, then a real decode at the chosen sample
     * size. For 5000 x 3000, 5000/1 and 5000/2 exceed 2048 but 5000/4 = 1250 does not, so
     * mSampleSize becomes 4.
     */
    private Bitmap decode(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(path, options);
        mSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / mSampleSize > MAX_DECODE_SIZE) {
            mSampleSize *= 2;
        }
        // A fresh Options object clears inJustDecodeBounds; otherwise the second call would again
        // return no bitmap.
        options = new BitmapFactory.Options();
        options.inSampleSize = mSampleSize;
        return decodeStream(path, options);
    }

    /**
     * Opens the file on each call and closes it in finally; an IOException is logged and yields
     * null.
     */
    private static Bitmap decodeStream(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Utils.doLogException(e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Utils.doLogException(e);
            }
        }
    }

    /**
     * getCropRegion works in decoded pixels, so its width and height are multiplied by mSampleSize
     * before being compared with outputX/outputY: a region 400 px wide at sample size 4 counts as
     * 1600.
     */
    private void tryCrop() {
        final Rect region = mCropView.getCropRegion();
        boolean checkDimensions = getIntent().getBooleanExtra("check_dimensions", false);
        // the region is measured in the original image's pixels
        if (checkDimensions && (region.width() * mSampleSize < mOutputX || region.height() * mSampleSize < mOutputY)) {
            // Yes crops anyway. No has no listener, so the dialog just closes and the user can
            // adjust the frame.
            new AlertDialog.Builder(this)
                    .setMessage(getIntent().getStringExtra("dimensions_invalid_str"))
                    .setPositiveButton(getIntent().getStringExtra("yes_str"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveAndFinish(region);
                        }
                    })
                    .setNegativeButton(getIntent().getStringExtra("no_str"), null)
                    .show();
        } else {
            saveAndFinish(region);
        }
    }

    /**
     * Cuts the region out of the downsampled bitmap, resizes it only when scale is set and both
     * output sizes are positive, and overwrites the source file. Any exception on the way becomes
     * RESULT_CANCELED, and the activity finishes either way.
     */
    private void saveAndFinish(Rect region) {
        try {
            Bitmap cropped = Bitmap.createBitmap(mBitmap, region.left, region.top, region.width(), region.height());
            if (mScale && mOutputX > 0 && mOutputY > 0) {
                cropped = Bitmap.createScaledBitmap(cropped, mOutputX, mOutputY, true);
            }
            OutputStream out = new FileOutputStream(mImagePath);
            try {
                // The format follows the file extension: .png in any case gives PNG and everything
                // else JPEG. The quality of 90 only matters for JPEG.
                cropped.compress(mImagePath.toLowerCase().endsWith(".png")
                        ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().putExtra("image-path", mImagePath));
        } catch (Exception e) {
            Utils.doLogException(e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Shows the image fitted into the view with a frame of the asked ratio over it; dragging moves
     * the frame and pinching resizes it, always inside the image.
     */
    private class CropView extends View {

        private final Paint mShade = new Paint();
        private final Paint mFrame = new Paint();
        /**
         * Where the whole bitmap is drawn, in view coordinates; set in onSizeChanged.
         */
        private final RectF mImageRect = new RectF();
        /**
         * Null until the first layout; the touch and draw code checks for it.
         */
        private RectF mCropRect;
        private float mLastX, mLastY;
        private final ScaleGestureDetector mScaleDetector;

        CropView(Context context) {
            super(context);
            mShade.setColor(0x99000000);
            mFrame.setColor(Color.WHITE);
            mFrame.setStyle(Paint.Style.STROKE);
            mFrame.setStrokeWidth(3);
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    resizeCrop(detector.getScaleFactor());
                    return true;
                }
            });
        }

        /**
         * Fits the bitmap into the view, keeping its ratio, and resets the frame. A 1000 x 800
         * view and a 2000 x 1000 bitmap give scale min(0.5, 0.8) = 0.5, so the image is 1000 x 500
         * and placed from y = 150 to 650.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
            float iw = mBitmap.getWidth() * scale;
            float ih = mBitmap.getHeight() * scale;
            mImageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
            mCropRect = largestCrop(mImageRect);
        }

        /** The largest rectangle of the asked ratio centred in the given one. */
        private RectF largestCrop(RectF bounds) {
            float width = bounds.width();
            float height = bounds.height();
            if (mAspectX > 0 && mAspectY > 0) {
                // For bounds 1000 x 500 and ratio 1:1, 1000*1 > 500*1, so the width shrinks to 500
                // and the frame is a centred 500 x 500 square.
                if (width * mAspectY > height * mAspectX) {
                    width = height * mAspectX / mAspectY;
                } else {
                    height = width * mAspectY / mAspectX;
                }
            }
            return new RectF(bounds.centerX() - width / 2, bounds.centerY() - height / 2,
                    bounds.centerX() + width / 2, bounds.centerY() + height / 2);
        }

        /**
         * Scales the frame about its centre, capped at the largest frame that fits the image.
         * Results under 40 px on either side are dropped, so the frame cannot collapse.
         * moveCrop(0, 0) then shifts the frame back inside the image if growing pushed an edge
         * out.
         */
        private void resizeCrop(float factor) {
            float w = Math.min(mCropRect.width() * factor, largestCrop(mImageRect).width());
            float h = Math.min(mCropRect.height() * factor, largestCrop(mImageRect).height());
            if (w < 40 || h < 40) {
                return;
            }
            float cx = mCropRect.centerX();
            float cy = mCropRect.centerY();
            mCropRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            moveCrop(0, 0);
        }

        private void moveCrop(float dx, float dy) {
            // Clamps the step so no edge leaves mImageRect: with the frame's left at 110, the
            // image's left at 100 and dx = -30, dx becomes max(-10, ...) = -10.
            dx = Math.max(mImageRect.left - mCropRect.left, Math.min(dx, mImageRect.right - mCropRect.right));
            dy = Math.max(mImageRect.top - mCropRect.top, Math.min(dy, mImageRect.bottom - mCropRect.bottom));
            mCropRect.offset(dx, dy);
            invalidate();
        }

        /** The frame in the decoded bitmap's pixels; the whole largest frame before any layout. */
        Rect getCropRegion() {
            RectF bitmapRect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            RectF crop;
            if (mCropRect == null || mImageRect.width() <= 0) {
                crop = largestCrop(bitmapRect);
            } else {
                // mImageRect has the bitmap's ratio, so one factor maps both axes from view pixels
                // to bitmap pixels.
                float scale = mBitmap.getWidth() / mImageRect.width();
                crop = new RectF((mCropRect.left - mImageRect.left) * scale, (mCropRect.top - mImageRect.top) * scale,
                        (mCropRect.right - mImageRect.left) * scale, (mCropRect.bottom - mImageRect.top) * scale);
            }
            Rect region = new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom));
            // Rounding can step a pixel past the bitmap, so the rect is clipped. An empty result
            // falls back to the whole bitmap, so createBitmap always gets a non-empty area.
            region.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            if (region.width() < 1 || region.height() < 1) {
                region.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            }
            return region;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event goes to the scale detector first, even before layout.
            mScaleDetector.onTouchEvent(event);
            if (mCropRect == null) {
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Drags only with one finger and no pinch running. The last position is still
                    // updated on every move, including moves during a pinch.
                    if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        moveCrop(event.getX() - mLastX, event.getY() - mLastY);
                    }
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, null, mImageRect, null);
            if (mCropRect == null) {
                return;
            }
            // The top and bottom bands span the full image width and the side bands only the
            // frame's height, so the four shades never overlap and the dimming stays even.
            canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, mShade);
            canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, mShade);
            canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mShade);
            canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, mShade);
            canvas.drawRect(mCropRect, mFrame);
        }
    }
}
