/*
 * A clickable tile that draws a drawable above a centred text label, with a translucent black
 * overlay for press and selection feedback. The constructor reads styled attributes and builds the
 * text layout. onMeasure sizes the view to fit the image and the label, and layoutImage turns the
 * scale type into a draw matrix and the content rectangle. onDraw then paints the image, the label
 * and the overlay in that order. Selection is sticky: setState can only turn it on, and deselect
 * is what clears it, restoring white text and no overlay.
 */
package com.lannerel.instasizenocrop.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lannerel.instasizenocrop.R;

import app.styleables.StyleableIds;

public class CategoryButton extends View {
    /**
     * Reused by layoutImage for every matrix-based scale type, so drawMatrix is either this object
     * or null.
     */
    private Matrix baseMatrix;
    /**
     * The selected flag: when true the text is in the accent colour and the overlay is 30% dark.
     */
    private boolean state = false;
    /**
     * Black with an alpha set by setDarkness, painted over contentRect.
     */
    private Paint darknessPaint = new Paint();
    private Rect contentRect = new Rect();
    private StaticLayout textLayout;
    private TextPaint textPaint;
    private Point textOffset;
    private CharSequence text;
    /**
     * Read in pixels from the attribute, with 11 as the default, and applied as a raw pixel size.
     */
    private int textSize = 11;
    private Drawable imageDrawable = null;
    /**
     * Intrinsic drawable size, set to -1 when there is no drawable or the drawable reports no
     * size.
     */
    private int imageHeight;
    private int imageWidth;
    private Matrix drawMatrix = null;
    private ImageView.ScaleType scaleType;
    private int accentColor;
    /**
     * Holds the string from attribute index 3. TypedArray.getString gives null when that attribute
     * is absent.
     */
    private String filterSource = "";

    public CategoryButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Runs before any attribute is read, because the constructor's later steps use these objects.
     */
    private void initialize() {
        baseMatrix = new Matrix();
        scaleType = ImageView.ScaleType.CENTER_INSIDE;
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textOffset = new Point(0, 0);
        textPaint.setColor(Color.WHITE);
        accentColor = getResources().getColor(R.color.accent);
    }

    /**
     * Selection sets the accent colour and a 0.3 overlay; the unselected branch only resets the
     * text colour and leaves the overlay as it is.
     */
    private void updateTextColor() {
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        }
        if (state) {
            textPaint.setColor(accentColor);
            setDarkness(.3f);
        } else {
            textPaint.setColor(Color.WHITE);
        }
    }

    private void createTextLayout() {
        if (text == null) {
            text = "";
        }
        // The layout width is the text's own measured width, so the label is exactly as wide as
        // its text and updateContentRect centres it.
        float width = textPaint.measureText(text, 0, text.length());
        textLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        // The image area is the height left over after the text, so the image must be laid out
        // again whenever the text layout changes.
        layoutImage();
    }

    /**
     * Detaches the old drawable so it stops invalidating this view. A null drawable sets both
     * sizes to -1.
     */
    private void applyDrawable(Drawable drawable) {
        if (imageDrawable != null) {
            imageDrawable.setCallback(null);
            unscheduleDrawable(imageDrawable);
        }
        imageDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
            // Matches the drawable's visibility to this view and restarts it when it becomes
            // visible.
            drawable.setVisible(getVisibility() == VISIBLE, true);

            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
            return;
        }
        imageWidth = imageHeight = -1;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the image's own invalidate and scheduling calls reach this view.
        return who == imageDrawable || super.verifyDrawable(who);
    }

    /**
     * For example, a 48 px image, 4 px padding at top and bottom and a 14 px label give 48 + 8 +
     * 14 = 70. An image with no intrinsic height still counts as 1 px.
     */
    private int getDesiredHeight() {
        int size;
        if (imageDrawable == null) {
            imageHeight = -1;
            size = 0;
        } else {
            size = Math.max(this.imageHeight, 1);
        }
        return size + getPaddingTop() + getPaddingBottom() + getTextHeight();
    }

    /**
     * The wider of the image and the label, each plus horizontal padding; no drawable counts as
     * width 0.
     */
    private int getDesiredWidth() {
        int size;
        if (imageDrawable == null) {
            imageWidth = -1;
            size = 0;
        } else {
            size = Math.max(this.imageWidth, 1);
        }
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        return Math.max(size + paddingLeft + paddingRight, getTextWidth() + paddingLeft + paddingRight);
    }

    // Positions the drawable in the area above the text according to the scale type
    private void layoutImage() {
        if (imageDrawable != null) {
            int drawableWidth = this.imageWidth;
            int drawableHeight = this.imageHeight;
            int width = (getWidth() - getPaddingLeft()) - getPaddingRight();
            int height = ((getHeight() - getPaddingTop()) - getPaddingBottom()) - getTextHeight();
            // A negative (unknown) intrinsic size counts as matching the available area.
            boolean fits = (drawableWidth < 0 || width == drawableWidth) && (drawableHeight < 0 || height == drawableHeight);
            // With no usable intrinsic size, or with FIT_XY, the drawable is stretched to fill the
            // image area and no matrix is needed.
            if (drawableWidth <= 0 || drawableHeight <= 0 || ImageView.ScaleType.FIT_XY == this.scaleType) {
                imageDrawable.setBounds(0, 0, width, height);
                drawMatrix = null;
            } else {
                imageDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
                if (fits) {
                    drawMatrix = null;
                } else if (ImageView.ScaleType.CENTER == this.scaleType) {
                    drawMatrix = baseMatrix;
                    // Centres the drawable at its natural size, rounding each offset to whole
                    // pixels.
                    drawMatrix.setTranslate((int) ((width - drawableWidth) * 0.5f + 0.5f), (int) ((height - drawableHeight) * 0.5f + 0.5f));
                } else if (ImageView.ScaleType.CENTER_CROP == this.scaleType) {
                    drawMatrix = this.baseMatrix;
                    float scale;
                    float dx = 0.0f;
                    float dy = 0.0f;
                    // Compares aspect ratios by cross-multiplying. A relatively wider drawable
                    // scales to the height and is cropped at the sides: 200x100 into 100x100 gives
                    // scale=1 and dx=-50.
                    if (drawableWidth * height > width * drawableHeight) {
                        scale = (float) height / drawableHeight;
                        dx = (width - drawableWidth * scale) * 0.5f;
                    } else {
                        scale = (float) width / drawableWidth;
                        dy = (height - drawableHeight * scale) * 0.5f;
                    }
                    drawMatrix.setScale(scale, scale);
                    drawMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                } else if (ImageView.ScaleType.CENTER_INSIDE == this.scaleType) {
                    drawMatrix = baseMatrix;
                    // Only ever scales down. A 200x100 drawable in a 100x100 area gives scale 0.5,
                    // dx 0 and dy 25.
                    float scale = (drawableWidth <= width && drawableHeight <= height) ? 1.0f : Math.min((float) width / drawableWidth, (float) height / drawableHeight);
                    float dx = (int) ((width - drawableWidth * scale) * 0.5f + 0.5f);
                    float dy = (int) ((height - drawableHeight * scale) * 0.5f + 0.5f);
                    drawMatrix.setScale(scale, scale);
                    drawMatrix.postTranslate(dx, dy);
                } else {
                    // Every remaining scale type is fitted with START: scaled to fit and anchored
                    // at the top-left of the image area.
                    RectF drawableRect = new RectF();
                    RectF viewRect = new RectF();
                    drawableRect.set(0.0f, 0.0f, drawableWidth, drawableHeight);
                    viewRect.set(0.0f, 0.0f, width, height);
                    drawMatrix = baseMatrix;
                    drawMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.START);
                }
            }
            updateContentRect();
        }
    }

    private int getTextHeight() {
        return textLayout == null ? 0 : textLayout.getHeight();
    }

    private int getTextWidth() {
        return textLayout == null ? 0 : textLayout.getWidth();
    }

    private void updateContentRect() {
        if (textLayout != null) {
            // The label sits on the bottom padding edge, centred horizontally.
            int textY = (getHeight() - getPaddingBottom()) - textLayout.getHeight();
            int textX = (getWidth() / 2) - (textLayout.getWidth() / 2);
            textOffset.set(textX, textY);
        }

        // Reads textLayout's height without a null check, so the text layout must be built before
        // this runs. The rectangle is the area above the label, so the overlay darkens the image
        // but not the text.
        contentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), (getHeight() - getPaddingBottom()) - textLayout.getHeight());
    }

    private void setRawTextSize(float size) {
        // Equal sizes are skipped, so the layout is not rebuilt or remeasured.
        if (size != textPaint.getTextSize()) {
            textPaint.setTextSize(size);
            createTextLayout();
            requestLayout();
            invalidate();
        }
    }

    /**
     * The only public way to clear the selection, because setState ignores calls once it is
     * selected.
     */
    public void deselect() {
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        }

        if (state) {
            state = false;
            textPaint.setColor(Color.WHITE);
            setDarkness(0f);
            invalidate();
        }
    }

    public String getFilterSource() {
        return filterSource;
    }

    public boolean getState() {
        return state;
    }

    public void setTextSizeInUnit(int unit, float size) {
        Context context = getContext();
        Resources resources;
        // Without a context the system display metrics are used for the unit conversion.
        if (context == null) {
            resources = Resources.getSystem();
        } else {
            resources = context.getResources();
        }
        setRawTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (imageDrawable != null) {
            // An intrinsic size of 0 draws nothing at all, not even the label or overlay, while -1
            // (unknown) still draws.
            if (!(imageWidth == 0 || imageHeight == 0)) {
                // Fast path: with no matrix and no top or left padding the bounds already place
                // the drawable correctly.
                if (drawMatrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
                    imageDrawable.draw(canvas);
                } else {
                    int saveCount = canvas.getSaveCount();
                    canvas.save();
                    canvas.translate(getPaddingLeft(), getPaddingTop());
                    if (drawMatrix != null) {
                        canvas.concat(drawMatrix);
                    }
                    imageDrawable.draw(canvas);
                    // Restores to the count saved before save, undoing both the translate and the
                    // matrix.
                    canvas.restoreToCount(saveCount);
                }
                if (textLayout != null) {
                    canvas.save();
                    canvas.translate(textOffset.x, textOffset.y);
                    textLayout.draw(canvas);
                    canvas.restore();
                }

                canvas.drawRect(contentRect, darknessPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is the wanted content size, but never below the view's suggested
        // minimum.
        int desiredWidth = Math.max(getDesiredWidth(), getSuggestedMinimumWidth());
        int desiredHeight = Math.max(getDesiredHeight(), getSuggestedMinimumHeight());
        int measuredWidth = resolveSizeAndState(desiredWidth, widthMeasureSpec, 0);
        int measuredHeight = resolveSizeAndState(desiredHeight, heightMeasureSpec, 0);
        // During measurement getWidth and getHeight still hold the previous size. onSizeChanged
        // rebuilds the text layout, and that lays the image out again for the new size.
        layoutImage();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a real size change rebuilds the text layout and image placement.
        boolean changed = true;
        if (w == oldw && h == oldh) {
            changed = false;
        }
        if (changed) {
            createTextLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // DOWN shows 40% press feedback; the others restore the selection darkness, so a MOVE
        // also clears it. Only UP clicks.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setDarkness(.4f);

                return true;
            case MotionEvent.ACTION_UP:
                if (state) {
                    setDarkness(.3f);
                } else {
                    setDarkness(0f);
                }

                performClick();

                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (state) {
                    setDarkness(.3f);
                } else {
                    setDarkness(0f);
                }

                return true;
            default:
                return false;
        }
    }

    /**
     * Always reports the click as handled.
     */
    @Override
    public boolean performClick() {
        super.performClick();

        return true;
    }

    public void setDarkness(float darkness) {
        // The darkness fraction becomes an alpha value: 0.3 gives 76 (from 76.5) and 0.4 gives
        // 102. It is expected to be between 0 and 1.
        darknessPaint.setColor(Color.argb((int) (255.0 * darkness), 0, 0, 0));

        invalidate();
    }

    public void setImageDrawable(Drawable drawable) {
        // Setting the same drawable again does nothing; a new layout is requested only when the
        // intrinsic size changes.
        if (imageDrawable != drawable) {
            int previousWidth = imageWidth;
            int previousHeight = imageHeight;

            applyDrawable(drawable);

            if (previousWidth != imageWidth || previousHeight != imageHeight) {
                requestLayout();
            }

            invalidate();
        }
    }

    public void setState(boolean state) {
        // Acts only while unselected. setState(false) then just resets the text colour, and once
        // selected every call is ignored until deselect.
        if(!this.state)
        {
            this.state = state;
            updateTextColor();
        }
    }

    public void setText(CharSequence text) {
        // The label layout is rebuilt at once, and the button is measured and drawn again.
        this.text = text == null ? "" : text;
        createTextLayout();
        requestLayout();
        invalidate();
    }

    public void setTextSize(float size) {
        // Interprets the size in scaled pixels (sp).
        setTextSizeInUnit(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public CategoryButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();

        // The indices are read as 0 text size, 1 drawable, 2 text and 3 filter source.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.categoryButtonAttrs, 0, 0);

        Drawable drawable = typedArray.getDrawable(1);
        if (drawable != null) {
            setImageDrawable(drawable);
        } else {
            // Without a drawable attribute the tile falls back to a built-in thumbnail.
            drawable = getResources().getDrawable(R.drawable.thumb_main_1);
            if (drawable != null) {
                setImageDrawable(drawable);
            }
        }

        text = typedArray.getString(2);
        filterSource = typedArray.getString( 3);
        textSize = typedArray.getDimensionPixelSize(0, 11);
        typedArray.recycle();

        setRawTextSize(textSize);

        // Built explicitly because setRawTextSize skips rebuilding when the paint already has this
        // size.
        createTextLayout();

        // Starts with a fully transparent overlay.
        setDarkness(0f);
    }
}
