/*
 * A plain mutable holder: each field has its own getter and setter with no checks and no derived
 * values, so whoever fills it must set every field consistently before handing it on. Fields that
 * are never set keep Java defaults, so a fresh item has zero sizes, zero scale, no flips and a
 * null uri.
 */
package model;

import android.net.Uri;

/**
 * What one collage view hands to the save task: its frame, border insets, the user's transform of
 * the photo and the photo's uri. Sizes are in pixels of the on-screen collage.
 */
public class CollageItem {
    /**
     * Frame position and size are whole pixels, while the border insets below are floats.
     */
    private int frameLeft;
    private int frameTop;
    /**
     * The photo area inside a frame is its size less two insets, so it can be fractional; a 300 px
     * wide frame with 10.5 px left and right insets leaves 279 px.
     */
    private float cropLeft;
    private float cropTop;
    private float cropRight;
    private float cropBottom;
    private int frameWidth;
    private int frameHeight;
    /**
     * Starts at 0, not 1, until set, since the class gives no defaults.
     */
    private float scale;
    private float rotation;
    /**
     * The two flips are separate flags, so both may be true at once.
     */
    private boolean flippedHorizontally;
    private boolean flippedVertically;
    /**
     * Kept beside viewWidth and viewHeight, the view size stored below.
     */
    private float translateX;
    private float translateY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Null until set; nothing here checks it.
     */
    private Uri uri;
    /**
     * A bare int rather than an enum, so values other than the two the getter documents pass
     * through unchecked.
     */
    private int scaleType;

    /**
     * Left edge of the frame in the collage view, px.
     */
    public int getFrameLeft() {
        return frameLeft;
    }

    public void setFrameLeft(int frameLeft) {
        this.frameLeft = frameLeft;
    }

    public int getFrameTop() {
        return frameTop;
    }

    public void setFrameTop(int frameTop) {
        this.frameTop = frameTop;
    }

    /**
     * Border inset on each side of the frame, px.
     */
    public float getCropLeft() {
        return cropLeft;
    }

    public void setCropLeft(float cropLeft) {
        this.cropLeft = cropLeft;
    }

    public float getCropTop() {
        return cropTop;
    }

    public void setCropTop(float cropTop) {
        this.cropTop = cropTop;
    }

    public float getCropRight() {
        return cropRight;
    }

    public void setCropRight(float cropRight) {
        this.cropRight = cropRight;
    }

    public float getCropBottom() {
        return cropBottom;
    }

    public void setCropBottom(float cropBottom) {
        this.cropBottom = cropBottom;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    /**
     * Zoom relative to the fill fit.
     */
    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Degrees, the exif rotation included.
     */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isFlippedHorizontally() {
        return flippedHorizontally;
    }

    public void setFlippedHorizontally(boolean flippedHorizontally) {
        this.flippedHorizontally = flippedHorizontally;
    }

    public boolean isFlippedVertically() {
        return flippedVertically;
    }

    public void setFlippedVertically(boolean flippedVertically) {
        this.flippedVertically = flippedVertically;
    }

    /**
     * Translation of the view's matrix, px.
     */
    public float getTranslateX() {
        return translateX;
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * 0 fits the whole photo in the frame, 1 fills the frame.
     */
    public int getScaleType() {
        return scaleType;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }
}
