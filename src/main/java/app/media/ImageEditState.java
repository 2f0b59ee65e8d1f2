/*
 * Holds what the editor knows about one photo: its Uris, its geometry, its appearance, its
 * overlays (texts, stickers, filters) and its status flags. It is a plain bean: setters store
 * references as given and getters return them. There is no validation and no derived state, except
 * getFrameSet, which wraps the filters list in a new FrameSet on each call.
 */
package app.media;

import android.graphics.Matrix;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import app.options.SaveOptions;
import app.frames.FrameSet;

public class ImageEditState{
    /**
     * Each overlay list stays null until its setter is called. The state keeps the caller's own
     * list object, so later edits to that list show through here.
     */
    private ArrayList texts;
    private List filters;
    private List stickers;
    /**
     * Null until setTransform is called. getTransform returns this same Matrix, so changing it
     * changes this state.
     */
    private Matrix transform;
    /**
     * scale and opacity start at 1 and both translations at 0. None of them is range-checked.
     */
    private float scale = 1, translateX, translateY, opacity = 1;
    private String label = null;
    private Uri originalUri = null, previewUri = null, outputUri=null;
    /**
     * Offsets start at 0. Rotation is stored without normalizing, so 450 stays 450 rather than
     * becoming 90.
     */
    private int offsetX = 0, offsetY = 0, rotation;
    /**
     * 0 is the square frame; other values keep the photo's own aspect ratio.
     */
    private int aspectMode;

    /**
     * All four flags start false and change only through their setters.
     */
    private boolean cropped = false, locked = false, saved = false, hidden = false;
    /**
     * The editor's view of the photo: the crop's width in view pixels, the mirroring, the photo
     * background blurred by blur px (backgroundUri names another photo for it, null for the photo
     * itself) and the pattern file, null when there is none.
     */
    private int previewWidth;
    private boolean flipHorizontal, flipVertical, background;
    private float blur;
    private Uri backgroundUri;
    private String pattern;
    /**
     * Created once per state and never replaced. getSaveOptions always hands out this same object.
     */
    private SaveOptions saveOptions = new SaveOptions();

    /**
     * Each call builds a new FrameSet from the current filters list, which is null if setFilters
     * was never called.
     */
    public FrameSet getFrameSet() {
        return new FrameSet(filters);
    }

    /**
     * Null is accepted, and getTransform then returns null.
     */
    public void setTransform(Matrix matrix) {
        transform = matrix;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    public void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setPreviewUri(Uri uri) {
        previewUri = uri;
    }

    public void setOriginalUri(Uri uri) {
        originalUri = uri;
    }

    public void setOutputUri(Uri uri) {
        outputUri = uri;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getAspectMode() {
        return aspectMode;
    }

    /**
     * There is no range check, so every nonzero value, negatives included, falls into the
     * non-square case.
     */
    public void setAspectMode(int aspectMode) {
        this.aspectMode = aspectMode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCropped(boolean cropped) {
        this.cropped = cropped;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Only the texts list is typed as ArrayList in both its setter and its getter.
     */
    public void setTexts(ArrayList texts) {
        this.texts = texts;
    }

    public void setStickers(List stickers) {
        this.stickers = stickers;
    }

    /**
     * FrameSets already built are not rebuilt; only later getFrameSet calls use the new list.
     */
    public void setFilters(List filters) {
        this.filters = filters;
    }

    public boolean isCropped() {
        return cropped;
    }

    public boolean isLocked() {
        return locked;
    }

    public float getOpacity() {
        return opacity;
    }

    public Matrix getTransform() {
        return transform;
    }

    public float getScale() {
        return scale;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public SaveOptions getSaveOptions() {
        return saveOptions;
    }

    public Uri getPreviewUri() {
        return previewUri;
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    public String getLabel() {
        return label;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public List getStickers() {
        return stickers;
    }

    public ArrayList getTexts() {
        return texts;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    /**
     * The horizontal and vertical flips are independent, and neither one changes rotation.
     */
    public void setFlipHorizontal(boolean flip) {
        flipHorizontal = flip;
    }

    public boolean getFlipHorizontal() {
        return flipHorizontal;
    }

    public void setFlipVertical(boolean flip) {
        flipVertical = flip;
    }

    public boolean getFlipVertical() {
        return flipVertical;
    }

    /**
     * The background flag is set through setHasBackground and read through hasBackground.
     */
    public void setHasBackground(boolean background) {
        this.background = background;
    }

    public boolean hasBackground() {
        return background;
    }

    /**
     * Stored as given, with no clamp keeping it at zero or above.
     */
    public void setBlur(float blur) {
        this.blur = blur;
    }

    public float getBlur() {
        return blur;
    }

    public Uri getBackgroundUri() {
        return backgroundUri;
    }

    public void setBackgroundUri(Uri backgroundUri) {
        this.backgroundUri = backgroundUri;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * The saved and hidden flags are independent; neither setter touches the other flag or any
     * Uri.
     */
    public boolean isSaved() {
        return saved;
    }

    public boolean isHidden() {
        return hidden;
    }
}
