/*
 * Draws a horizontal slider with a thin track, a thicker accent-coloured progress line and a round
 * thumb, and lets the user drag the thumb to pick an integer between min and max. The constructor
 * reads the range, the value and the accent colour from layout attributes and builds the paints.
 * onSizeChanged then derives the track ends and the pixels-per-step scale that onDraw,
 * onTouchEvent and setValue share. Dragging maps the touch x back to a value, notifies the
 * listener on each change and redraws, with a translucent halo shown while pressed.
 */
package com.lannerel.instasizenocrop.materialdesign.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.lannerel.instasizenocrop.R;

public class Slider extends View {
    private static final int defaultTrackColor = Color.parseColor("#8f8f8f");
    private OnValueChangedListener valueChangedListener;
    private int defaultWidth = 80;
    private int defaultHeight = 40;
    /**
     * Pixel x of the thumb centre; during a drag it follows the finger rather than snapping to a
     * value step.
     */
    private float thumbX = 0.0f;
    private int accentColor = Color.parseColor("#ff86b339");
    /**
     * True while a touch is down inside the view; onDraw uses it to decide whether to draw the
     * halo.
     */
    private boolean pressed = false;
    private int value = 0;
    private int max = 100;
    private int min = 0;
    private Paint basePaint = null;
    private Paint progressPaint = null;
    private Paint haloPaint = null;
    private Paint thumbPaint = null;
    private float startX = 0.0f;
    private float endX = 0.0f;
    private float centerY = 0.0f;
    private float unitScale = 0.0f;
    private int newValue = 0;
    /**
     * Left and right limits of the touchable track, equal to startX and endX after
     * calculateLayout.
     */
    private float minPosition = 0.0f;
    private float maxPosition = 0.0f;
    private float thumbRadius = 0.0f;
    private float haloRadius = 0.0f;

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    // The track is inset by the halo radius on both sides; unitScale is pixels per value step.
    private void calculateLayout(int w, int h) {
        // Example at density 3: haloRadius is 42 px, so a 300 px wide view gives a track from 42
        // to 258; with a range of 100, unitScale is 2.16 and value 50 puts thumbX at 150.
        this.minPosition = this.haloRadius;
        this.maxPosition = w - this.haloRadius;
        // The track from minPosition to maxPosition holds the values min..max.
        this.unitScale = (this.maxPosition - this.minPosition) / (this.max - this.min);
        this.thumbX = ((this.value - this.min) * this.unitScale) + this.haloRadius;
        this.startX = this.haloRadius;
        this.endX = w - this.haloRadius;
        this.centerY = h / 2.0f;
    }

    public int getMax() {
        return this.max;
    }

    public int getMin() {
        return this.min;
    }

    public OnValueChangedListener getOnValueChangedListener() {
        return this.valueChangedListener;
    }

    public int getValue() {
        return this.value;
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(this.startX, this.centerY, this.endX, this.centerY, this.basePaint);
        // The progress line ends at the stored integer value, not at thumbX, so mid-drag it can
        // lag the thumb by up to one step.
        canvas.drawLine(this.startX, this.centerY, this.startX + ((this.value - this.min) * this.unitScale), this.centerY, this.progressPaint);
        if (this.pressed) {
            canvas.drawCircle(this.thumbX, this.centerY, this.haloRadius, this.haloPaint);
        }
        canvas.drawCircle(this.thumbX, this.centerY, this.thumbRadius, this.thumbPaint);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSizeAndState uses the dp-derived defaults unless the parent fixes the size
        // exactly, or caps them at an at-most limit.
        setMeasuredDimension(resolveSizeAndState(this.defaultWidth, widthMeasureSpec, 0), resolveSizeAndState(this.defaultHeight, heightMeasureSpec, 0));
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateLayout(w, h);
    }

    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        boolean handled = false;
        switch (event.getAction()) {
            // A cancel ends the press as UP does. Returning true on down is what makes the view
            // receive the move and up events that follow.
            case MotionEvent.ACTION_DOWN:
                this.pressed = true;
                invalidate();
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.pressed = false;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging outside the view's width drops the halo but keeps the last value and
                // thumb position.
                if (x > getWidth() || x < 0.0f) {
                    this.pressed = false;
                    invalidate();
                    break;
                }
                this.pressed = true;
                if (x > this.maxPosition) {
                    this.newValue = this.max;
                } else if (x < this.minPosition) {
                    this.newValue = this.min;
                } else {
                    // The integer cast truncates, so x = 151 with the example layout gives (151 -
                    // 42) / 2.16 ≈ 50.46, which is value 50.
                    this.newValue = this.min + (int) ((x - this.minPosition) / this.unitScale);
                }
                // The listener is called only when the computed step differs from the current
                // value, not on every move event.
                if (this.value != this.newValue) {
                    this.value = this.newValue;
                    if (this.valueChangedListener != null) {
                        this.valueChangedListener.onValueChanged(this.newValue);
                    }
                }
                // The thumb is clamped to the track ends, so it never leaves the inset area even
                // when x lies in the halo margin.
                if (x < this.minPosition) {
                    x = this.minPosition;
                }
                if (x > this.maxPosition) {
                    x = this.maxPosition;
                }
                this.thumbX = x;
                invalidate();
                break;
        }
        // Only ACTION_DOWN claims the event outright; every other action returns whatever View's
        // own handling returns.
        if (handled || super.onTouchEvent(event)) {
            return true;
        }
        return false;
    }

    protected void setAttributes(AttributeSet attrs) {
        int backgroundResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", -1);
        if (backgroundResId != -1) {
            // setBackgroundColor is overridden below, so a background resource here becomes the
            // accent colour rather than the view background.
            setBackgroundColor(getResources().getColor(backgroundResId));
        } else {
            String colorString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background");
            if (colorString != null) {
                this.accentColor = Color.parseColor(colorString);
            }
        }
        this.min = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "min", 0);
        this.max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", this.max);
        // With no value attribute, the slider starts at min.
        this.value = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "value", this.min);
        Resources r = getResources();
        // For example, 80 dp becomes 240 px at density 3.
        this.defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80.0f, r.getDisplayMetrics());
        this.defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, r.getDisplayMetrics());
        float baseLineWeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, r.getDisplayMetrics());
        this.basePaint = new Paint();
        this.basePaint.setAntiAlias(true);
        this.basePaint.setColor(defaultTrackColor);
        this.basePaint.setStrokeWidth(baseLineWeight);
        float progressLineWeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, r.getDisplayMetrics());
        this.progressPaint = new Paint();
        this.progressPaint.setAntiAlias(true);
        // The progress and thumb paints copy accentColor at this point, which is why the
        // background attribute is read first.
        this.progressPaint.setColor(this.accentColor);
        this.progressPaint.setStrokeWidth(progressLineWeight);
        this.haloPaint = new Paint();
        this.haloPaint.setAntiAlias(true);
        this.haloPaint.setStyle(Paint.Style.FILL);
        this.haloPaint.setColor(Color.parseColor("#64ffc827"));
        this.thumbPaint = new Paint();
        this.thumbPaint.setAntiAlias(true);
        this.thumbPaint.setStyle(Paint.Style.FILL);
        this.thumbPaint.setColor(this.accentColor);
        // The view's actual background is always this drawable, whatever the background attribute
        // held.
        setBackgroundResource(R.drawable.background_transparent);
        // The radii are truncated to whole pixels; haloRadius also sets the track inset used by
        // calculateLayout.
        this.haloRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f, r.getDisplayMetrics());
        this.thumbRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, r.getDisplayMetrics());
    }

    public void setBackgroundColor(int backgroundColor) {
        // Only stores the accent colour; the paints created in setAttributes keep the colour they
        // were given.
        this.accentColor = backgroundColor;
    }

    public void setMax(int max) {
        this.max = max;
        // Once laid out, the scale follows the new range; before that onSizeChanged sets it.
        if (getWidth() > 0) {
            calculateLayout(getWidth(), getHeight());
        }
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setOnValueChangedListener(OnValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    public void setValue(int value) {
        this.value = value;
        // Before the first layout unitScale is 0, so the thumb sits at haloRadius until
        // onSizeChanged recomputes it from value.
        this.thumbX = ((this.value - this.min) * this.unitScale) + this.haloRadius;
        invalidate();
    }
}
