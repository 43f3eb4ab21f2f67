/*
 * Paints a radio button as a framed segment: a translucent fill when checked, then a frame one
 * density unit wide, then the centred label on top, all in the current text colour.
 */
package at.bookworm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * A RadioButton drawn as one segment of a segmented control: no radio mark, centred text, a frame
 * in the text colour that joins the neighbouring segments, filled while checked.
 */
public class SegmentedControlButton extends RadioButton {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SegmentedControlButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public SegmentedControlButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setButtonDrawable((Drawable) null);
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half of one density unit. The stroke is twice this and centred on a rect inset by it, so
        // it fills the view's outer edge exactly: density 3 gives inset 1.5 and a 3 px frame from
        // 0 to 3.
        float inset = getResources().getDisplayMetrics().density / 2;
        mPaint.setColor(getCurrentTextColor());
        if (isChecked()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAlpha(64);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(inset * 2);
        // setColor also set the alpha, and the checked fill lowered it, so it is restored to
        // opaque for the frame.
        mPaint.setAlpha(255);
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mPaint);
        super.onDraw(canvas);
    }
}
