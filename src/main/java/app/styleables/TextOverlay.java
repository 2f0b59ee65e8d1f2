package app.styleables;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.ads.DisplayUtils;

/**
 * One line of text over the photo. Its bounds are the measured text with 10 dp of padding on
 * every side, kept in view pixels with the bottom-left corner as the anchor: setPosition places
 * that corner, and a change of text, size or typeface grows the box up and to the right.
 * SquareImageView draws the baseline one padding above the bottom, one padding in from the left.
 */
public class TextOverlay {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int padding;
    private String text;

    public TextOverlay(Context context, String text, int color) {
        this.text = text;
        padding = DisplayUtils.dpToPx(context, 10);
        paint.setColor(color);
        paint.setTextSize(DisplayUtils.dpToPx(context, 40));
        measure();
    }

    /**
     * Fits the box to the text, keeping its bottom-left corner.
     */
    private void measure() {
        bounds.right = bounds.left + paint.measureText(text) + 2 * padding;
        bounds.top = bounds.bottom + paint.ascent() - 2 * padding;
    }

    public void setPosition(int x, int y) {
        bounds.offsetTo(x, y - bounds.height());
    }

    public void move(int dx, int dy) {
        bounds.offset(dx, dy);
    }

    public boolean contains(int x, int y) {
        return bounds.contains(x, y);
    }

    /**
     * In pixels.
     */
    public float getTextSize() {
        return paint.getTextSize();
    }

    public void scaleTextSize(float factor) {
        paint.setTextSize(paint.getTextSize() * factor);
        measure();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        measure();
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        measure();
    }

    public RectF getBounds() {
        return bounds;
    }

    public Paint getPaint() {
        return paint;
    }
}
