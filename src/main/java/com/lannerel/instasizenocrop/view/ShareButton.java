/*
 * Draws an optional drawable above a centered one-block text label, with a translucent gray
 * overlay for pressed feedback and an optional dot near the top-right corner. The constructor
 * reads the drawable, text size and text from styled attributes, and the setters rebuild the text
 * layout or swap the drawable and then request layout. onMeasure and onSizeChanged both run
 * layoutImage, which recomputes the overlay bounds, label position, dot center and image matrix
 * from the current size. onDraw then paints the image, label, overlay and dot in that order.
 */
package com.lannerel.instasizenocrop.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.ads.DisplayUtils;
import app.ads.MatrixUtil;

import com.lannerel.instasizenocrop.R;

import app.styleables.StyleableIds;

/**
 * Share button with an image drawn above a text label.
 */
public class ShareButton extends View {

    /**
     * Its color is set only by setDarkness; alpha 0 leaves the button undimmed.
     */
    private Paint overlayPaint = new Paint();
    /**
     * Whole-view rectangle covered by the overlay, refreshed by layoutImage.
     */
    private Rect bounds = new Rect();

    private Drawable image = null;
    /**
     * Intrinsic size of image, or -1 for both once it is cleared; both stay 0 until a drawable is
     * first set.
     */
    private int drawableWidth;
    private int drawableHeight;
    /**
     * Maps the drawable into the image area; rebuilt by layoutImage and applied in onDraw after
     * the padding translation.
     */
    private Matrix matrix;
    private ImageView.ScaleType scaleType;

    /**
     * Gap in pixels (8 dp, set in initPaints) between the image area and the label; getTextHeight
     * counts it, but the label's own position does not.
     */
    private int textPadding = 0;
    private CharSequence text = "";
    private TextPaint textPaint;
    private StaticLayout textLayout;
    private Point textPosition;

    private Paint indicatorPaint;
    private float indicatorRadius;
    private PointF indicatorCenter;

    private RectF drawableRect = new RectF();
    private RectF viewRect = new RectF();

    /**
     * The dot is drawn only while this is true.
     */
    private boolean showIndicator = false;

    public ShareButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Must run before the attribute reads, since setRawTextSize and setText use textPaint and
        // textPosition created there.
        initPaints();

        TypedArray a = context.obtainStyledAttributes(attrs,
                StyleableIds.toolButtonAttrs, 0, 0);

        // Indexes into StyleableIds.toolButtonAttrs as used here: 0 text size, 1 drawable, 2 text.
        Drawable d = a.getDrawable(1);
        if (d != null) {
            setImageDrawable(d);
        }

        // The attribute is already in pixels, so no sp conversion is applied; it defaults to 10 px
        // when absent.
        setRawTextSize(a.getDimensionPixelSize(0, 10));

        // A missing string reaches setText as null and becomes an empty label.
        setText(a.getString(2));

        a.recycle();

        setDarkness(0.0f);
    }

    private void initPaints() {
        matrix = new Matrix();
        scaleType = ImageView.ScaleType.CENTER_INSIDE;

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPosition = new Point(0, 0);

        // textPaint already exists at this point, so setTextColor's null check passes.
        setTextColor(getResources().getColor(R.color.share_button_text));

        indicatorCenter = new PointF(0, 0);
        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(getResources().getColor(
                R.color.share_button_indicator));

        textPadding = DisplayUtils.dpToPx(getContext(), 8);
    }

    private void layoutImage() {
        // The size-dependent positions are refreshed even when there is no image.
        bounds.set(0, 0, getWidth(), getHeight());
        updateTextPosition();
        updateIndicatorPosition();

        if (image == null) {
            return;
        }

        int dwidth = drawableWidth;
        int dheight = drawableHeight;

        // The label's strip is taken off the content box. Example: a 100x100 view with padding 4
        // and a 20 px label plus the 8 px gap leaves a 92x64 area.
        int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int vheight = getHeight() - getPaddingTop() - getPaddingBottom()
                - getTextHeight();

        // A negative intrinsic size counts as matching; when both dimensions already equal the
        // area, the identity matrix suffices.
        boolean fits = (dwidth < 0 || vwidth == dwidth)
                && (dheight < 0 || vheight == dheight);

        // Fixed-size drawables keep their intrinsic bounds and are placed by the matrix. FIT_XY,
        // or a drawable without a positive intrinsic size, takes the else branch and is stretched.
        if (dwidth > 0 && dheight > 0 && ImageView.ScaleType.FIT_XY != scaleType) {
            image.setBounds(0, 0, dwidth, dheight);

            if (fits) {
                matrix.reset();
            } else if (ImageView.ScaleType.CENTER == scaleType) {
                // Example: a 48x48 drawable in a 92x64 area gives dx 22 and dy 8; adding 0.5
                // before the cast rounds to the nearest pixel.
                float dx = (vwidth - dwidth) * 0.5f;
                float dy = (vheight - dheight) * 0.5f;

                matrix.setTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
            } else if (ImageView.ScaleType.CENTER_CROP == scaleType) {
                // The matrix from MatrixUtil.fitRotatedImage is moved up by half the bottom
                // padding plus label height. For example, padding 4 and a 28 px label height shift
                // it by 16 px.
                int offset = (getPaddingBottom() + getTextHeight()) / 2;

                MatrixUtil.fitRotatedImage(vwidth, vheight,
                        dwidth, dheight, 0.0f, matrix, false);

                matrix.postTranslate(0.0f, -offset);
            } else if (ImageView.ScaleType.CENTER_INSIDE == scaleType) {
                // Default scale type from initPaints. ScaleToFit.CENTER applies one uniform scale
                // and centers: 48x48 into 92x64 scales by 64/48, giving 64x64 offset 14 px to the
                // right.
                drawableRect.set(0, 0, dwidth, dheight);
                viewRect.set(0, 0, vwidth, vheight);
                matrix.setRectToRect(drawableRect, viewRect,
                        Matrix.ScaleToFit.CENTER);
            } else {
                // The remaining scale types scale uniformly and align the drawable to the area's
                // top-left.
                drawableRect.set(0, 0, dwidth, dheight);
                viewRect.set(0, 0, vwidth, vheight);
                matrix.setRectToRect(drawableRect, viewRect,
                        Matrix.ScaleToFit.START);
            }
        } else {
            // The drawable fills the whole area, so no matrix transform is needed.
            image.setBounds(0, 0, vwidth, vheight);
            matrix.reset();
        }
    }

    private void updateIndicatorPosition() {
        // The center sits one radius plus a 3 dp inset in from the right edge and below the top
        // padding. With radius 9 px, inset 6 px and width 100, x is 85.
        indicatorRadius = DisplayUtils.dpToPx(getContext(), 4.5f);

        final float offset = DisplayUtils.dpToPx(getContext(), 3);
        final float indicatorX = getWidth() - indicatorRadius - offset;
        final float indicatorY = getPaddingTop() + indicatorRadius + offset;
        indicatorCenter.set(indicatorX, indicatorY);
    }

    private void setDrawableInternal(Drawable image) {
        // Detaching the old drawable keeps its invalidate and animation callbacks from reaching
        // this view.
        if (this.image != null) {
            this.image.setCallback(null);
            unscheduleDrawable(this.image);
        }

        this.image = image;
        if (image != null) {
            image.setCallback(this);
            drawableWidth = this.image.getIntrinsicWidth();
            drawableHeight = this.image.getIntrinsicHeight();
        } else {
            // -1 makes layoutImage's fits test pass and lets the label decide getDesiredWidth.
            drawableWidth = drawableHeight = -1;
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the image's own invalidate and scheduling calls reach this view.
        return who == image || super.verifyDrawable(who);
    }

    /**
     * The layout is exactly as wide as the measured text, so updateTextPosition can center the
     * label as one block. The view is then measured and drawn again.
     */
    private void updateTextLayout() {
        if (text != null) {
            float width = textPaint.measureText(text, 0, text.length());
            textLayout = new StaticLayout(text, textPaint, (int) width,
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            updateTextPosition();
            requestLayout();
            invalidate();
        }
    }

    private void updateTextPosition() {
        if (textLayout != null) {
            // The label rests on the bottom padding and is centered; for width 100 and layout
            // width 40, x is 30.
            int baseY = getHeight() - getPaddingBottom() - textLayout.getHeight();
            int baseX = getWidth() / 2 - textLayout.getWidth() / 2;
            textPosition.set(baseX, baseY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw image
        if (image != null) {
            // Restoring to this count undoes both the padding translation and the matrix, so the
            // label is drawn in view coordinates.
            int saveCount = canvas.getSaveCount();
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());

            if (matrix != null) {
                canvas.concat(matrix);
            }

            image.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        // draw bottom text
        if (textLayout != null) {
            canvas.save();
            canvas.translate(textPosition.x, textPosition.y);
            textLayout.draw(canvas);
            canvas.restore();
        }

        // draw cover
        canvas.drawRect(bounds, overlayPaint);

        // draw indicator
        if (showIndicator) {
            // Drawn after the overlay, so pressing does not dim the dot.
            canvas.drawCircle(indicatorCenter.x, indicatorCenter.y,
                    indicatorRadius, indicatorPaint);
        }
    }

    private int getTextHeight() {
        // Including the gap here makes both measurement and the image area reserve it.
        return (textLayout == null) ? 0 : textLayout.getHeight() + textPadding;
    }

    private int getTextWidth() {
        return (textLayout == null) ? 0 : textLayout.getWidth();
    }

    /**
     * Drawable height (at least 1) plus vertical padding plus label height with gap. With no image
     * it also resets drawableHeight to -1.
     */
    private int getDesiredHeight() {
        int result;
        if (image == null) {
            result = 0;
            drawableHeight = -1;
        } else {
            result = Math.max(drawableHeight, 1);
        }

        result += getPaddingTop() + getPaddingBottom();
        result += getTextHeight();
        return result;
    }

    private int getDesiredWidth() {
        final int padding = getPaddingLeft() + getPaddingRight();
        // With no image, drawableWidth is 0 or -1, so the label width decides.
        return Math.max(drawableWidth + padding, padding + getTextWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw = getDesiredWidth();
        int dh = getDesiredHeight();

        // resolveSizeAndState fits the desired size to the parent's measure spec.
        int widthSize = resolveSizeAndState(Math.max(dw, getSuggestedMinimumWidth()),
                widthMeasureSpec, 0);
        int heightSize = resolveSizeAndState(Math.max(dh, getSuggestedMinimumHeight()),
                heightMeasureSpec, 0);
        setMeasuredDimension(widthSize, heightSize);
        // getWidth and getHeight still hold the previous layout size here; onSizeChanged repeats
        // the work once the new size applies.
        layoutImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            layoutImage();
        }
    }

    @SuppressWarnings("unused")
    private void setIndicatorAlpha(int alpha) {
        indicatorPaint.setAlpha(alpha);
        // Only the dot's bounding square is redrawn.
        invalidate((int) (indicatorCenter.x - indicatorRadius),
                (int) (indicatorCenter.y - indicatorRadius),
                (int) (indicatorCenter.x + indicatorRadius),
                (int) (indicatorCenter.y + indicatorRadius));
    }

    // Darkens the button while pressed; releasing it performs the click
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on DOWN keeps the rest of the gesture coming to this view; MOVE and other
        // actions return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setDarkness(0.5f);
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                setDarkness(0.0f);
                return true;

            case MotionEvent.ACTION_UP:
                setDarkness(0.0f);
                return performClick();

            default:
                break;
        }

        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setDarkness(float darkness) {
        // Alpha is 255 × darkness truncated, so 0.5 gives 127 over light gray 207.
        int value = (int) (255.0f * darkness);
        overlayPaint.setColor(Color.argb(value, 207, 207, 207));
        invalidate();
    }

    public void setImageDrawable(Drawable drawable) {
        // Setting the same drawable again does nothing.
        if (image != drawable) {
            int oldWidth = drawableWidth;
            int oldHeight = drawableHeight;

            setDrawableInternal(drawable);

            // Only a change in intrinsic size can change the measured size, so layout is requested
            // only then; a redraw is always needed.
            if (oldWidth != drawableWidth || oldHeight != drawableHeight) {
                requestLayout();
            }

            invalidate();
        }
    }

    public void setText(CharSequence text) {
        if (text == null) {
            text = "";
        }

        this.text = text;
        updateTextLayout();
    }

    public void setTextColor(int color) {
        if (textPaint != null) {
            textPaint.setColor(color);
        }
    }

    private void setRawTextSize(float size) {
        // An equal size skips rebuilding the layout.
        if (size != textPaint.getTextSize()) {
            textPaint.setTextSize(size);
            updateTextLayout();
        }
    }

    public void setTextSize(float size) {
        // Takes sp, unlike the constructor path, which passes pixels straight to setRawTextSize.
        setRawTextSize(DisplayUtils.spToPx(getContext(), size));
    }
}
