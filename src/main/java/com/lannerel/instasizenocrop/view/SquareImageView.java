/*
 * Shows one image inside a crop frame sized to the view, lets the user pan, pinch, double-tap,
 * flip, rotate and change the crop aspect, and paints a solid, pattern, image or picked-colour
 * background behind it. All placement flows through imageMatrix, which maps content coordinates
 * (contentRect) into view coordinates. computeCropRect and computeDisplayMatrix rebuild the fitted
 * pose, and updateScaleLimits then records it as the zoom reference. Animations are Runnables
 * posted to the view: each reads elapsed time, eases it, edits a shared matrix or colour and
 * reposts itself until done, with the shared animating flag blocking new rotate, flip and aspect
 * changes meanwhile. getSquareInfo packages the final state for saving.
 */
package com.lannerel.instasizenocrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.renderscript.RenderScript;

import app.ads.CrashLogger;
import app.ads.DisplayUtils;
import app.ads.GridOverlay;
import app.ads.MatrixUtil;
import app.ads.PreferenceHelper;

import background.ImageBackground;
import background.PatternBackground;

import app.blur.BlurScript;

import app.image.BitmapUtil;

import interpolation.EaseInterpolator;

import app.media.ImageEditState;

import app.styleables.TextOverlay;

import touch.TextTouchListener;

import sticker.StickerView;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Displays the editable image inside a crop frame.
 *
 * It handles pan and zoom gestures, text overlays, animated crop, flip and background
 * changes, and draws the background as a solid color, pattern, image or picked color.
 */
@SuppressWarnings("deprecation")
public class SquareImageView extends ImageView {
    /**
     * Shared by every instance, since the interpolators keep no per-animation state and only map a
     * 0..1 progress to an eased value.
     */
    private static final Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    private static final Interpolator bounceInterpolator = new BounceInterpolator();
    private SquareClickListener clickListener;
    /**
     * Target colour of the solid background; backgroundPaint may hold an intermediate colour while
     * ColorFadeAnimator runs, or the picked colour after picker mode drew.
     */
    private int bgColor;

    /**
     * Used only by nudgeSelectedText to move the selected text one nudgeStep at a time.
     */
    public enum Direction {
        UP, DOWN, LEFT, RIGHT
    }


    /**
     * Animates the image matrix towards a target matrix, rotating, scaling and moving it,
     * when the crop ratio changes or the image is rotated.
     */
    private class MatrixAnimator implements Runnable {
        private final long startTime;
        /**
         * Starts as the content mapped by the starting matrix, and is remapped each frame when the
         * centre moves, so it doubles as the pivot for later rotation and scaling steps.
         */
        private final RectF startRect = new RectF();
        final RectF endRect = new RectF();
        private final float startCenterX;
        private final float startCenterY;
        private float currentCenterX;
        private float currentCenterY;
        /**
         * Set when the start and end centres differ by more than one pixel on either axis; without
         * it the frame loop skips the translation step entirely.
         */
        private boolean movesCenter = false;
        private final float totalRotation;
        private float lastRotation = 0;
        private float progress = 0;
        private float rotationSoFar = 0;
        private float rotationDelta;
        private final float startScale;
        private final float scaleDelta;
        private float scaleFactor;
        private float currentScale;
        private float centerDeltaX = 0;
        private float centerDeltaY = 0;
        private float translateX;
        private float translateY;
        private final Matrix currentMatrix;
        private final Matrix finalMatrix;

        /**
         * Captures both poses once at construction, so the end pose is fixed even if targetMatrix
         * is recomputed later. Setting animating here, before the Runnable is posted, makes
         * rotate90, flip and cycleAspectRatio refuse new work from that moment.
         */
        public MatrixAnimator(float rotation, Matrix contentMatrix, Matrix targetMatrix) {
            startTime = System.currentTimeMillis();
            this.totalRotation = rotation;
            this.currentMatrix = contentMatrix;
            this.finalMatrix = targetMatrix;
            startScale = MatrixUtil.getScale(contentMatrix);
            scaleDelta = MatrixUtil.getScale(targetMatrix) - startScale;
            startRect.set(contentRect);
            contentMatrix.mapRect(startRect);
            endRect.set(contentRect);
            targetMatrix.mapRect(endRect);
            startCenterX = startRect.centerX();
            startCenterY = startRect.centerY();
            // The centre delta is kept as a total and applied as a fraction of progress, so the
            // centre travels in a straight line regardless of the rotation and scale applied about
            // it.
            movesCenter = rectsDiffer(startRect, endRect);
            if (movesCenter) {
                centerDeltaX = endRect.centerX() - startRect.centerX();
                centerDeltaY = endRect.centerY() - startRect.centerY();
            }
            animating = true;
        }

        private boolean rectsDiffer(RectF a, RectF b) {
            return Math.abs(b.centerX() - a.centerX()) > 1 || Math.abs(b.centerY() - a.centerY()) > 1;
        }

        /**
         * Linear progress over 500 ms, clamped at 1, then eased; for example 250 ms elapsed gives
         * 0.5 before easing. The result is also stored in the progress field that run reads.
         */
        private float getAnimProgress() {
            progress = Math.min(1, (System.currentTimeMillis() - startTime) * 1f / 500);
            progress = easeInterpolator.getInterpolation(progress);
            return progress;
        }

        @Override
        public void run() {
            getAnimProgress();

            // Rotation is applied as the difference since the last frame, because postRotate
            // accumulates. For a 90 degree turn, eased progress 0.3 then 0.5 gives 27 then 45
            // degrees, so this frame rotates by 18.
            rotationSoFar = progress * totalRotation;
            rotationDelta = rotationSoFar - lastRotation;
            lastRotation = rotationSoFar;
            currentMatrix.postRotate(rotationDelta, startRect.centerX(), startRect.centerY());

            // The target absolute scale is interpolated and then divided by the matrix's current
            // scale to get a relative factor, which stops frame-to-frame errors from compounding.
            // Start 0.5, end 1.0, progress 0.4 gives 0.7; if the matrix currently reports 0.6 the
            // post-scale is about 1.167.
            currentScale = startScale + progress * scaleDelta;
            scaleFactor = currentScale / MatrixUtil.getScale(currentMatrix);
            currentMatrix.postScale(scaleFactor, scaleFactor, startRect.centerX(), startRect.centerY());

            // Rotation and scaling about the pivot shift the content's centre, so the content is
            // remapped and translated back to where the straight-line path says the centre should
            // be at this progress.
            if (movesCenter) {
                startRect.set(contentRect);
                currentMatrix.mapRect(startRect);
                currentCenterX = startCenterX + centerDeltaX * progress;
                currentCenterY = startCenterY + centerDeltaY * progress;
                translateX = currentCenterX - startRect.centerX();
                translateY = currentCenterY - startRect.centerY();
                currentMatrix.postTranslate(translateX, translateY);
            }

            updateDisplayRect();
            // Reposting through ViewCompat.postOnAnimation runs the next step on the next
            // animation frame.
            if (progress < 1) {
                ViewCompat.postOnAnimation(SquareImageView.this, this);
            } else {
                drawEnabled = true;
                currentMatrix.set(finalMatrix);
                updateDisplayRect();
                updateScaleLimits();
                animating = false;
            }
        }
    }

    /**
     * Bounce-style scale animation of the color picker ring.
     */
    private class RingScaleAnimator implements Runnable {
        private final long startTime;
        private float startScale;
        private float endScale;
        private final float pivotX;
        private final float pivotY;
        private final boolean zoomingIn;

        /**
         * Only zoom-in changes anything: the ring grows from 0.1 to 1 about the given pivot. With
         * zoomIn false both ends are 1, so the animation runs its 600 ms without scaling.
         */
        public RingScaleAnimator(boolean zoomIn, float pivotX, float pivotY) {
            startTime = System.currentTimeMillis();
            this.zoomingIn = zoomIn;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            startScale = 1;
            endScale = 1;
            if (zoomIn) {
                startScale = 0.1f;
                endScale = 1;
            }
            animating = true;
        }

        private float getEasedProgress() {
            // Progress over 600 ms passed through a bounce curve, so the ring overshoots and
            // settles. The value still reaches exactly 1 at the end, which stops the reposting.
            float progress = Math.min(1, (System.currentTimeMillis() - startTime) * 1f / 600);
            progress = bounceInterpolator.getInterpolation(progress);
            return progress;
        }

        @Override
        public void run() {
            float progress = getEasedProgress();

            // Like the other animators, this computes the wanted absolute scale and divides it by
            // the current one, so each frame corrects to the curve instead of accumulating
            // factors.
            float scaleOffset = startScale + progress * (endScale - startScale);
            float scaleFactor = scaleOffset / MatrixUtil.getScale(ringMatrix);
            ringMatrix.postScale(scaleFactor, scaleFactor, pivotX, pivotY);


            invalidate();
            if (progress < 1) {
                ViewCompat.postOnAnimation(SquareImageView.this, this);
            } else {
                animating = false;
            }
        }
    }

    /**
     * Fades the solid background from one colour to another over 600 ms with an
     * accelerate-decelerate curve, pushing each intermediate colour through applyBackgroundColor.
     */
    private class ColorFadeAnimator implements Runnable {
        private final int fromColor;
        private final int toColor;
        private float easedProgress = 0;
        private final long startTime;
        private int blendedColor;
        private float red;
        private float green;
        private float blue;
        private float inverseWeight;

        public ColorFadeAnimator(int fromColor, int toColor) {
            this.fromColor = fromColor;
            this.toColor = toColor;
            animating = true;
            startTime = System.currentTimeMillis();
        }

        /**
         * Linearly blends two colors so we can animate a background change without
         * swapping immediately to the final value.
         */
        private int blendColor(int from, int to, float alpha) {
            inverseWeight = 1 - alpha;
            // Each channel is weighted independently; for example from red 200 to red 0 at alpha
            // 0.25 gives 0*0.25 + 200*0.75 = 150, truncated to an int.
            red = Color.red(to) * alpha + Color.red(from) * inverseWeight;
            green = Color.green(to) * alpha + Color.green(from) * inverseWeight;
            blue = Color.blue(to) * alpha + Color.blue(from) * inverseWeight;
            // Color.rgb sets full alpha, so intermediate frames are opaque whatever the alpha of
            // either end colour.
            return Color.rgb((int) red, (int) green, (int) blue);
        }

        private void updateProgress() {
            int duration = 600;
            easedProgress = Math.min(1, (System.currentTimeMillis() - startTime) * 1f / duration);
            easedProgress = accelerateDecelerateInterpolator.getInterpolation(easedProgress);
        }

        @Override
        public void run() {
            updateProgress();

            blendedColor = blendColor(fromColor, toColor, easedProgress);
            applyBackgroundColor(blendedColor);

            if (easedProgress < 1) {
                ViewCompat.postOnAnimation(SquareImageView.this, this);
            } else {
                // The exact target is applied on completion, which restores its own alpha and
                // avoids a truncated last blend.
                applyBackgroundColor(toColor);
                animating = false;
            }
        }
    }

    /**
     * Quick zoom animation used by double tap and by snapping back to the scale limits
     * when a gesture ends.
     */
    private class ScaleAnimator implements Runnable {
        private final long startTime;
        private final float startScale;
        private final float endScale;
        private final float pivotX;
        private final float pivotY;

        /**
         * Zooms imageMatrix from one absolute scale to another about a pivot in 200 ms. It is used
         * by animated double tap and by the snap back to minScale or maxScale when a touch ends.
         */
        public ScaleAnimator(float fromScale, float toScale, float pivotX, float pivotY) {
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            startTime = System.currentTimeMillis();
            this.startScale = fromScale;
            this.endScale = toScale;
            animating = true;
        }

        private float getAnimProgress() {
            int duration = 200;
            float progress = Math.min(1, (System.currentTimeMillis() - startTime) * 1f / duration);
            progress = accelerateDecelerateInterpolator.getInterpolation(progress);
            return progress;
        }

        @Override
        public void run() {
            float progress = getAnimProgress();

            // The interpolated absolute scale is turned into a relative post-scale against the
            // current scale, so concurrent pinches are overridden rather than added to.
            float scaleOffset = startScale + progress * (endScale - startScale);
            float scaleFactor = scaleOffset / MatrixUtil.getScale(imageMatrix);
            imageMatrix.postScale(scaleFactor, scaleFactor, pivotX, pivotY);


            updateDisplayRect();
            if (progress < 1) {
                ViewCompat.postOnAnimation(SquareImageView.this, this);
            } else {
                animating = false;
            }
        }
    }

    /**
     * The image being edited; its bounds are set to contentRect in computeDisplayMatrix, and it is
     * drawn through imageMatrix.
     */
    private Drawable previewDrawable = null;
    private int initialRotation = 0;

    private int pickedColor = 0xff000000;
    /**
     * Smallest scale at which the rotated content fully covers the crop; double tap toggles
     * between this and defaultScale.
     */
    private float coverScale = 1.0f;
    private float defaultScale = 1.0f;
    /**
     * Initial values only: updateScaleLimits replaces both with 2x and 0.3x of defaultScale, and
     * ACTION_UP animates back inside them.
     */
    private float maxScale = 2.0f;
    private float minScale = 0.3f;

    private final Paint fillPaint = new Paint();

    // Texting
    public ArrayList texts;
    /**
     * Fills the crop in solid mode and, with its colour replaced by pickedColor, in picker mode.
     * Its current colour is the starting point of the next solid-colour fade.
     */
    private final Paint backgroundPaint;
    private final Paint guidePaint;
    private final Paint selectionPaint = new Paint();
    private boolean textTouched = false;
    private boolean textActive = false;
    private int textPadding;
    private int selectionStrokeWidth;
    /**
     * Index into texts of the selected overlay, or -1 for none; every text-editing method checks
     * it before indexing.
     */
    private int selectedIndex = -1;


    // Touch modes
    private int touchMode = 0;
    /**
     * Only a translation and scale for the picker ring; the ring centre sits at its translation
     * plus ringHalfSize.
     */
    private final Matrix ringMatrix = new Matrix();
    private Drawable colorRing = null;
    /**
     * Derived from the ring's intrinsic width and used to turn the ring's top-left translation
     * into its centre.
     */
    private int ringHalfSize = 0;
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Below coverScale, a double tap zooms until the crop is covered; at or above it, the
            // tap returns to the fitted defaultScale. Both zooms are animated about the image's
            // current centre.
            float scale = MatrixUtil.getScale(imageMatrix);

            if (scale < coverScale) {
                zoomTo(coverScale, displayRect.centerX(), displayRect.centerY(), true);
                return true;
            }
            if (scale >= coverScale) {
                zoomTo(defaultScale, displayRect.centerX(), displayRect.centerY(), true);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Only triggers a redraw; it returns false so the down event alone is not reported as
            // handled by the gesture detector.
            invalidate();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("SquareImageView", "onLongPress");
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // In text mode a drag moves the selected overlay by the scroll delta, negated because
            // distanceX/Y are old minus new positions.
            if (touchMode == 3) { // edit text
                if (selectedIndex > -1) {
                    ((TextOverlay) texts.get(selectedIndex)).move((int) -distanceX, (int) -distanceY);
                    invalidate();
                    return true;
                }
            } else if (backgroundType != 4) { // move image
                if (imageMatrix != null) {
                    // dx and dy are how far the image's centre is from the crop's centre on each
                    // axis, in view pixels.
                    float dx = Math.abs(displayRect.centerX() - cropRect.centerX());
                    float dy = Math.abs(displayRect.centerY() - cropRect.centerY());
                    scrollAccumX += Math.abs(distanceX);
                    scrollAccumY += Math.abs(distanceY);

                    // Magnetic centring: once armed, crossing inside snapReleaseDistance jumps the
                    // image exactly onto the crop centre on that axis, disarms, marks the axis
                    // snapped and restarts its scroll accumulator.
                    if (dx < snapReleaseDistance && snapArmedX) {
                        float offsetX = displayRect.centerX() - cropRect.centerX();
                        imageMatrix.postTranslate(-offsetX, 0);
                        snapArmedX = false;
                        snappedX = true;
                        scrollAccumX = 0;
                    }
                    if (dy < snapReleaseDistance && snapArmedY) {
                        float offsetY = displayRect.centerY() - cropRect.centerY();
                        imageMatrix.postTranslate(0, -offsetY);
                        snapArmedY = false;
                        snappedY = true;
                        scrollAccumY = 0;
                    }
                    // An axis arms only after the centre has moved beyond snapTriggerDistance, so
                    // the image does not keep re-snapping while it hovers near centre. For
                    // example, with trigger 30 px and release 10 px, the centre must go past 30 px
                    // away before a return under 10 px snaps.
                    if (dx > snapTriggerDistance && !snapArmedX) {
                        snapArmedX = true;
                    }
                    if (dy > snapTriggerDistance && !snapArmedY) {
                        snapArmedY = true;
                    }
                    // A snapped axis stays locked until the absolute scroll distance summed since
                    // the snap exceeds snapBreakDistance, in either direction.
                    if (snappedX && scrollAccumX > snapBreakDistance) {
                        snappedX = false;
                    }
                    if (snappedY && scrollAccumY > snapBreakDistance) {
                        snappedY = false;
                    }

                    // The motion applied depends on which axes are locked: neither moves both,
                    // only Y locked moves X, only X locked moves Y, and both locked moves nothing.
                    if (!snappedX && !snappedY) {
                        imageMatrix.postTranslate(-distanceX, -distanceY);
                    } else if (!snappedX) {
                        if (snappedY) {
                            imageMatrix.postTranslate(-distanceX, 0);
                        }
                    } else if (!snappedY) {
                        if (snappedX) {
                            imageMatrix.postTranslate(0, -distanceY);
                        }
                    }
                    updateDisplayRect();
                    return true;
                }
            } else { // Color picker
                float x = -distanceX;
                float y = -distanceY;
                float moveX = MatrixUtil.getMatrixValue(ringMatrix, Matrix.MTRANS_X);
                float moveY = MatrixUtil.getMatrixValue(ringMatrix, Matrix.MTRANS_Y);
                // The proposed ring centre is its current translation plus the scroll delta plus
                // the half size, in view coordinates, which match the snapshot's pixel
                // coordinates.
                float pointerX = x + moveX + ringHalfSize;
                float pointerY = y + moveY + ringHalfSize;
                // The move is rejected when the new centre would leave the crop, so the ring
                // cannot sample outside the framed area.
                if (cropRect.contains(pointerX, pointerY)) {
                    ringMatrix.postTranslate(x, y);
                    pickedColor = getPixelColor(colorSampleBitmap, (int) pointerX, (int) pointerY);
                    invalidate();
                    return true;
                }
            }

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };
    /**
     * On only while a finger is down; onDraw uses it to draw the grid outside picker mode.
     */
    private boolean showGuides = false;
    /**
     * Set when updateViewRect ran before the view had a size, so onMeasure retries it.
     */
    private boolean needsMeasure = false;

    // Snapping
    private boolean snapArmedX = false;
    private boolean snapArmedY = false;
    private boolean snappedX = false;
    private boolean snappedY = false;
    private float scrollAccumX = 0f;
    private float scrollAccumY = 0f;
    /**
     * These defaults are replaced in init by dp-based sizes, which keep release below trigger
     * below break.
     */
    private float snapReleaseDistance = 10;
    private float snapTriggerDistance = 30;
    private float snapBreakDistance = 50;

    /**
     * Pixel step for nudgeSelectedText, replaced in init by a dp-based size.
     */
    private int nudgeStep = 3;


    // Crop
    private final RectF viewRect = new RectF();
    /**
     * The crop frame in view coordinates, centred in viewRect with the current aspect ratio;
     * background, clipping, panning and snapping all use it.
     */
    private final RectF cropRect = new RectF();
    /**
     * The content's unscaled bounds, from 0,0 to the drawable's intrinsic size; it is empty when
     * there is no drawable.
     */
    private final RectF contentRect = new RectF();

    /**
     * The ratio chosen by the last computeCropRect, width over height, also pushed to the sticker
     * overlays.
     */
    private float aspectRatio = 1.0f;
    private int rotationDegrees = 0;
    /**
     * 0 is square, 1 follows the rotated content's ratio, and 2 clamps that ratio or falls back to
     * square.
     */
    private int aspectMode = 0;
    /**
     * Turned off while an aspect change or Original-mode rotation animates, so onDraw skips the
     * crop clip and background until the animation finishes.
     */
    private boolean drawEnabled = true;

    private PatternBackground patternBackground;
    private BlurScript blurScript;
    private boolean flippedVertically;
    private boolean flippedHorizontally;
    /**
     * View-sized snapshot of background plus image used for colour sampling; recycleColorSample
     * does not null the field, which is why picker mode checks isRecycled too.
     */
    private Bitmap colorSampleBitmap;

    private ImageBackground imageBackground;

    // Animation
    private final Interpolator easeInterpolator = new EaseInterpolator();
    /**
     * The content's current bounds in view coordinates, refreshed by updateDisplayRect after every
     * matrix change; it supplies the pan, zoom and flip pivots.
     */
    private final RectF displayRect = new RectF();
    /**
     * The content bounds after rotation only, written by computeDisplayMatrix and used by
     * updateScaleLimits to compute coverScale.
     */
    private final RectF rotatedRect = new RectF();
    /**
     * Scratch matrix for the pose an animation should end in; MatrixAnimator copies it into
     * imageMatrix on its final frame.
     */
    private final Matrix targetMatrix = new Matrix();
    private final Matrix imageMatrix = new Matrix();
    /**
     * Inverse of the matrix that centred the crop in the view, so it maps view coordinates to
     * crop-local ones.
     */
    private final Matrix inverseMatrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();

    /**
     * Shared by all animators; set when one is constructed and cleared on its final frame, and
     * checked by rotate90, flip and cycleAspectRatio.
     */
    private boolean animating = false;
    /**
     * 1 solid colour, 2 pattern, 3 image, 4 colour picker, as labelled in setBackgroundType.
     */
    int backgroundType = 1;


    // Objects
    private final Vector<StickerView> overlayListeners = new Vector<>();
    /**
     * Created in init; removes a sticker from the overlay list so it no longer gets aspect
     * updates.
     */
    private StickerRemoveCallback stickerRemoveCallback;
    private TextTouchListener textTouchListener;
    /**
     * Pinch handling: scales the selected text when a text is active, otherwise scales the image
     * about the pinch focus.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        float textSize;
        private float scaleFactor;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor = detector.getScaleFactor();
            if (textActive) {
                Context context = getContext();
                textSize = DisplayUtils.pxToDp(context, ((TextOverlay) texts.get(selectedIndex)).getTextSize());
                // Text size is read in dp and a step is accepted only if the result stays strictly
                // between 30 and 350 dp; for example 40 dp times 0.7 is 28 and the step is
                // ignored.
                if (textSize * scaleFactor > 30) {
                    if (textSize * scaleFactor < 350) {
                        ((TextOverlay) texts.get(selectedIndex)).scaleTextSize(scaleFactor);
                        textTouched = true;
                        invalidate();
                        return true;
                    }
                }
            } else if (imageMatrix != null) {
                // Image pinches are not clamped here; touch release animates the scale back inside
                // minScale and maxScale.
                imageMatrix.postScale(
                        scaleFactor,
                        scaleFactor,
                        detector.getFocusX(),
                        detector.getFocusY());

                updateDisplayRect();
                return true;
            }
            return false;
        }
    };


    /**
     * init is skipped in the layout editor preview, so detectors, texts and the ring exist only at
     * run time.
     */
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint = new Paint();
        guidePaint = new Paint();

        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Renders what the crop shows, the solid colour then the image through imageMatrix, into a
     * bitmap as large as the view, so view coordinates can be used directly as pixel coordinates
     * when sampling. Running out of memory leaves the field null, and picker mode then skips the
     * ring.
     */
    private void renderColorSample() {
        try {
            // Create a bitmap of the view size
            colorSampleBitmap = Bitmap.createBitmap((int) viewRect.width(), (int) viewRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(colorSampleBitmap);

            // Fill background
            canvas.drawColor(bgColor);

            if (imageMatrix != null) {
                // Concat image matrix
                canvas.concat(imageMatrix);
                previewDrawable.draw(canvas);

                // Release canvas
                canvas.setBitmap(null);
            }
        } catch (OutOfMemoryError error) {
            colorSampleBitmap = null;
        }
    }

    /**
     * Falls back to the last picked colour when there is no usable snapshot or the point is off
     * the bitmap.
     */
    private int getPixelColor(Bitmap bitmap, int x, int y) {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                // The comparisons are strict, so row and column 0 also fall back to pickedColor.
                if (x < bitmap.getWidth() && x > 0 && y < bitmap.getHeight() && y > 0) {
                    return bitmap.getPixel(x, y);
                }
            }
        }
        return pickedColor;
    }

    /**
     * Builds the fitted pose into the given matrix: content rotated by rotationDegrees, scaled to
     * fit entirely inside the crop and centred, then mirrored per the flip flags. It also writes
     * rotatedRect, which updateScaleLimits reads afterwards.
     */
    private void computeDisplayMatrix(Matrix m) {
        if (previewDrawable != null) {
            previewDrawable.setBounds(
                    0, 0, (int) contentRect.width(), (int) contentRect.height());
        }
        // The rotated bounding box is measured first so the fit uses the rotated size; for example
        // 2000x1000 content at 90 degrees fits as 1000x2000.
        m.setRotate(rotationDegrees, contentRect.centerX(), contentRect.centerY());
        m.mapRect(rotatedRect, contentRect);
        m.setRectToRect(rotatedRect, cropRect, Matrix.ScaleToFit.CENTER);
        // preRotate puts the rotation before the fit, so the final mapping rotates content first
        // and then scales and centres it into the crop.
        m.preRotate(rotationDegrees, contentRect.centerX(), contentRect.centerY());

        // At 90 or 270 degrees the content's axes are swapped on screen, so a horizontal flip of
        // the content is a vertical mirror in view space and vice versa. For example at 90 degrees
        // with flippedHorizontally, the crop is mirrored with postScale(1, -1).
        int quarterTurns = rotationDegrees / 90;
        if (quarterTurns % 2 == 1) {
            if (flippedHorizontally) {
                m.postScale(1, -1, cropRect.centerX(), cropRect.centerY());
            }
            if (flippedVertically) {
                m.postScale(-1, 1, cropRect.centerX(), cropRect.centerY());
            }
        } else {
            if (flippedHorizontally) {
                m.postScale(-1, 1, cropRect.centerX(), cropRect.centerY());
            }
            if (flippedVertically) {
                m.postScale(1, -1, cropRect.centerX(), cropRect.centerY());
            }

        }
    }

    /**
     * Builds an image background from the preview image itself, using the current crop, rotation
     * and flips; used when image mode is chosen without a separate bitmap.
     */
    private void createImageBackground() {
        if (previewDrawable != null) {
            Bitmap bmp = BitmapUtil.drawableToBitmap(previewDrawable);
            if (bmp != null) {
                ImageBackground.ImageBackgroundBuilder builder = new ImageBackground.ImageBackgroundBuilder()
                        .setBitmap(bmp)
                        .setCropRect(cropRect)
                        .setRotation(rotationDegrees)
                        .setFlippedHorizontally(flippedHorizontally)
                        .setFlippedVertically(flippedVertically);
                imageBackground = builder.build();
            }
        }
    }

    // === Util ===
    private void refreshLayout() {
        // Solid mode re-reads the stored colour, which goes through setBgColor and starts a fade.
        // The crop must be computed before the display matrix because the fit targets cropRect,
        // and limits come last because they read imageMatrix and rotatedRect.
        if (backgroundType == 1) {
            setBgColor(PreferenceHelper.getBackgroundColor(getContext()));
        }
        computeCropRect(viewRect);
        computeDisplayMatrix(imageMatrix);
        updateDisplayRect();
        updateScaleLimits();
    }

    /**
     * Must run before any touch or drawing, as it creates the texts list, both gesture detectors
     * and the ring, and converts the dp sizes to pixels.
     */
    private void init() {
        bgColor = Color.parseColor("#00ffffff");
        backgroundPaint.setColor(bgColor);
        guidePaint.setColor(Color.parseColor("#46e8564e"));
        texts = new ArrayList();
        selectionStrokeWidth = DisplayUtils.dpToPx(getContext(), 2);
        textPadding = DisplayUtils.dpToPx(getContext(), 10);
        nudgeStep = DisplayUtils.dpToPx(getContext(), 3);

        //Drawable ring
        colorRing = getResources().getDrawable(com.lannerel.instasizenocrop.R.drawable.color_picker_ring);

        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        // Snapping distances
        snapReleaseDistance = DisplayUtils.dpToPx(getContext(), 5);
        snapTriggerDistance = DisplayUtils.dpToPx(getContext(), 15);
        snapBreakDistance = DisplayUtils.dpToPx(getContext(), 25);

        if (colorRing != null) {
            // Bounds use intrinsic width with minimum height, and ringHalfSize uses width alone,
            // so the ring centre assumes a square ring.
            colorRing.setBounds(0, 0, colorRing.getIntrinsicWidth(), colorRing.getMinimumHeight());
            ringHalfSize = colorRing.getIntrinsicWidth() / 2;
        }

        // Handed out via getStickerRemoveCallback so removed stickers drop out of
        // overlayListeners.
        stickerRemoveCallback = new StickerRemoveCallback() {
            @Override
            public void onStickerRemoved(StickerView view) {
                overlayListeners.remove(view);
            }
        };

    }


    /**
     * Releases the image background and the blur script together, so applyBlur creates a fresh
     * script next time.
     */
    private void releaseBackground() {
        if (imageBackground != null) {
            imageBackground.release();
            imageBackground = null;
        }
        if (blurScript != null) {
            blurScript.destroy();
            blurScript = null;
        }
    }

    /**
     * Recycles the snapshot but keeps the reference; picker mode treats a recycled snapshot as
     * missing.
     */
    private void recycleColorSample() {
        BitmapUtil.recycleBitmap(colorSampleBitmap);
    }

    /**
     * Only drops the reference; PatternBackground is given no release call here.
     */
    private void releasePattern() {
        if (patternBackground != null) {
            patternBackground = null;
        }
    }


    /**
     * Current scale relative to the fitted one; defaultScale 0.5 with a matrix scale of 0.75 gives
     * 1.5.
     */
    private float getImageScale() {
        return MatrixUtil.getScale(imageMatrix) / defaultScale;
    }

    // === Update

    private void zoomTo(float scale, float focalX, float focalY, boolean animate) {
        // The non-animated path uses setScale, which replaces the whole matrix and so discards any
        // rotation and translation; the animated path only post-scales.
        if (animate) {
            post(new ScaleAnimator(MatrixUtil.getScale(imageMatrix), scale, focalX, focalY));
        } else {
            imageMatrix.setScale(scale, scale, focalX, focalY);
        }
    }

    /**
     * coverScale is the smallest scale at which the image, as rotated, covers the crop. For example,
     * a 1000x1000 crop over 2000x1000 content gives max(0.5, 1.0) = 1.0.
     */
    private void updateScaleLimits() {
        coverScale = Math.max(
                cropRect.width() / rotatedRect.width(),
                cropRect.height() / rotatedRect.height());

        // The fitted scale becomes the reference for the limits, getImageScale and setScale.
        // savedMatrix keeps this pose. For example, a default of 0.5 gives a minimum of 0.15 and a
        // maximum of 1.0.
        defaultScale = MatrixUtil.getScale(imageMatrix);
        savedMatrix.set(imageMatrix);

        maxScale = 2.0f * defaultScale;
        minScale = defaultScale * 0.3f;
    }

    /**
     * Called on size change and retried from onMeasure when the size was still zero. The full
     * layout refresh runs only when an image is set; otherwise only the crop is placed.
     */
    private void updateViewRect() {
        needsMeasure = false;
        if (getWidth() == 0 || getHeight() == 0) {
            needsMeasure = true;
            return;
        }

        viewRect.set(0, 0, getWidth(), getHeight());

        computeCropRect(viewRect);

        if (previewDrawable != null) {
            refreshLayout();
        }
    }

    /**
     * Picks the first overlay in list order that contains the point. On no hit selectedIndex keeps
     * its previous value, so an already active text can still be dragged.
     */
    private boolean selectTextAt(int x, int y) {
        boolean textSelected = false;
        for (int i = 0; i < texts.size(); i++) {
            if (((TextOverlay) texts.get(i)).contains(x, y)) {
                textSelected = true;
                selectedIndex = i;
                if (textTouchListener != null) {
                    textTouchListener.onTextTouched(true);
                }
                break;
            }
        }
        return textSelected;
    }

    /**
     * Sets both the stored colour and the paint, so onDraw and the next fade start from this
     * value.
     */
    private void applyBackgroundColor(int color) {
        bgColor = color;
        backgroundPaint.setColor(color);
        invalidate();
    }

    /**
     * Keeps background geometry in step with crop, rotation and flips after any of them change.
     */
    private void updateBackgroundBounds() {
        if (imageBackground != null) {
            imageBackground.update(cropRect, rotationDegrees, flippedHorizontally, flippedVertically);
        }
        if (patternBackground != null) {
            patternBackground.update(cropRect);
        }
    }

    /**
     * Reassigning the same drawable is ignored, which avoids a needless layout reset.
     */
    private void setPreviewDrawable(Drawable drawable) {
        if (previewDrawable != drawable) {
            applyPreviewDrawable(drawable);
        }
    }

    /**
     * Every imageMatrix change ends here so displayRect, used for pivots and snapping, stays
     * current before the redraw.
     */
    private void updateDisplayRect() {
        displayRect.set(contentRect);
        imageMatrix.mapRect(displayRect);
        invalidate();
    }

    /**
     * The old drawable's callback is cleared and its scheduled work cancelled before the swap, so
     * it cannot invalidate this view later. A null drawable empties contentRect and skips the
     * layout refresh.
     */
    private void applyPreviewDrawable(Drawable drawable) {
        if (previewDrawable != null) {
            previewDrawable.setCallback(null);
            unscheduleDrawable(previewDrawable);
        }

        previewDrawable = drawable;

        if (previewDrawable != null) {
            previewDrawable.setCallback(this);
            if (previewDrawable.isStateful()) {
                previewDrawable.setState(getDrawableState());
            }
            previewDrawable.setLevel(0);
            previewDrawable.setVisible(getVisibility() == VISIBLE, true);

            contentRect.set(0, 0,
                    previewDrawable.getIntrinsicWidth(),
                    previewDrawable.getIntrinsicHeight());

            refreshLayout();
        } else {
            contentRect.set(0, 0, 0, 0);
        }
    }

    /**
     * The content's ratio is taken after rotation, so an Original crop follows the picture as it
     * is turned. Every call ends by pushing the chosen ratio to the overlays.
     */
    private void computeCropRect(RectF bounds) {
        float aspectRatio = BitmapUtil.getRotatedAspectRatio((int) contentRect.width(), (int) contentRect.height(), rotationDegrees);
        switch (aspectMode) {
            case 0:
                this.aspectRatio = 1.0f;
                break;
            case 1: // Original
                this.aspectRatio = aspectRatio;

                break;
            case 2: // Auto
                // Auto clamps wide images to 1.91 and tall ones to 0.8; for example 2.5 becomes
                // 1.91 and 0.5 becomes 0.8. Anything in between becomes square and switches the
                // mode itself to 0.
                if (aspectRatio > 1.91f) {
                    this.aspectRatio = 1.91f;
                } else if (aspectRatio < 0.8f) {
                    this.aspectRatio = 0.8f;
                } else {
                    this.aspectRatio = 1.0f;
                    aspectMode = 0;
                }
                break;
        }
        float cropWidth, cropHeight;
        // The crop takes the full height when the bounds are relatively wider than the ratio, else
        // the full width. For example, 1080x1920 bounds at ratio 1.0 give a 1080x1080 crop.
        if (bounds.width() > bounds.height() * this.aspectRatio) {
            cropHeight = bounds.height();
            cropWidth = this.aspectRatio * cropHeight;
        } else {
            cropWidth = bounds.width();
            cropHeight = cropWidth / this.aspectRatio;
        }

        cropRect.set(0, 0, cropWidth, cropHeight);

        // Fitting the origin-based crop into the bounds with CENTER only translates it, so the
        // 1080x1080 crop lands at 0,420 to 1080,1500. The inverse is kept for getSquareInfo.
        Matrix boundsToWorld = new Matrix();
        boundsToWorld.setRectToRect(cropRect, bounds, Matrix.ScaleToFit.CENTER);
        boundsToWorld.invert(inverseMatrix);
        boundsToWorld.mapRect(cropRect);

        notifyAspectChanged();
    }

    /**
     * Duplicate registrations are ignored so a sticker gets each aspect update once.
     */
    public void addOverlay(StickerView listener) {
        if (overlayListeners.contains(listener)) {
            return;
        }
        overlayListeners.add(listener);
    }

    /**
     * The new overlay is positioned with a 20 dp offset and half the view width, and appended
     * last, so it wins hit tests only where no earlier text overlaps.
     */
    public void addText(String line, int color) {
        TextOverlay text = new TextOverlay(getContext(), line, color);
        text.setPosition(DisplayUtils.dpToPx(getContext(), 20), getWidth() / 2);
        texts.add(text);
        invalidate();
    }

    /**
     * Commits the sampled colour as the solid colour and frees the snapshot; it does not change
     * backgroundType.
     */
    public void resetToPickedColor() {
        applyBackgroundColor(pickedColor);
        recycleColorSample();
    }

    /**
     * Toggles between square and Original. The new pose is animated only when the fitted scale
     * changes; otherwise refreshLayout applies it at once.
     */
    public void cycleAspectRatio() {
        if (animating) {
            return;
        }
        aspectMode++;
        if (aspectMode > 1) {
            aspectMode = 0;
        }

        computeCropRect(viewRect);
        computeDisplayMatrix(targetMatrix);
        updateBackgroundBounds();

        float newScale = MatrixUtil.getScale(targetMatrix);
        float oldScale = MatrixUtil.getScale(imageMatrix);

        // With drawing off until the animator's final frame, the old background and clip are not
        // painted against the moving image.
        if (oldScale != newScale) {
            drawEnabled = false;
            post(new MatrixAnimator(0, imageMatrix, targetMatrix));
        } else {
            refreshLayout();
        }
    }

    public void logRotation() {
        float matrixRotation = MatrixUtil.getRotation(imageMatrix);
        Log.d("SquareImageView", "Matrix Rotation: " + matrixRotation + " Total rotation: " + rotationDegrees);
    }

    /**
     * Removing by index shifts later overlays down, so the selection is cleared rather than left
     * pointing at a neighbour.
     */
    public void removeSelectedText() {
        if (selectedIndex == -1) {
            return;
        }
        texts.remove(selectedIndex);
        textTouched = false;
        textActive = false;
        selectedIndex = -1;
        invalidate();
    }

    /**
     * Only direction 8 is handled: the image is mirrored left-right on screen about its own
     * centre. Which flag toggles depends on the quarter-turn parity, matching how
     * computeDisplayMatrix maps the flags back, so a rebuilt pose keeps the mirror.
     */
    public void flip(int direction) {
        if (animating) {
            return;
        }
        switch (direction) {
            case 8:
                imageMatrix.postScale(-1, 1, displayRect.centerX(), displayRect.centerY());
                int quarterTurns = rotationDegrees / 90;
                if (quarterTurns % 2 == 1) {
                    Log.v("SquareImageView", "Vertically");
                    flippedVertically = !flippedVertically;
                    if (flippedVertically) {
                        Log.v("SquareImageView", "Flipped vertically");
                    }

                } else {
                    Log.v("SquareImageView", "Horizontally");
                    flippedHorizontally = !flippedHorizontally;
                    if (flippedHorizontally) {
                        Log.v("SquareImageView", "Flipped horizontally");
                    }
                }
                updateBackgroundBounds();
                invalidate();
        }
    }

    /**
     * Moves the selected overlay by nudgeStep pixels in the given direction; with no selection
     * nothing happens.
     */
    public void nudgeSelectedText(Direction direction) {
        if (selectedIndex == -1) {
            return;
        }
        switch (direction) {
            case DOWN:
                ((TextOverlay) texts.get(selectedIndex)).move(0, nudgeStep);
                break;
            case UP:
                ((TextOverlay) texts.get(selectedIndex)).move(0, -nudgeStep);
                break;
            case LEFT:
                ((TextOverlay) texts.get(selectedIndex)).move(-nudgeStep, 0);
                break;
            case RIGHT:
                ((TextOverlay) texts.get(selectedIndex)).move(nudgeStep, 0);
                break;
        }
        invalidate();
    }

    /**
     * Called at the end of every computeCropRect, so stickers always see the ratio of the current
     * crop.
     */
    public void notifyAspectChanged() {
        for (StickerView listener : overlayListeners)
            listener.setAspectRatio(aspectRatio);
    }

    public void resetTransform() {
        // Reset undoes a flip too: the fitted pose is rebuilt from the rotation with the flip flags
        // cleared, so the preview and the saved photo agree.
        flippedHorizontally = false;
        flippedVertically = false;
        computeDisplayMatrix(imageMatrix);
        updateDisplayRect();
        // Switching to solid also frees pattern, image background and snapshot, and fades to the
        // stored colour.
        setBackgroundType(1);
        invalidate();
    }

    /**
     * A recycled bitmap is rejected up front. A bitmap with no config is copied to ARGB_8888 and
     * the passed bitmap is recycled, so the caller must not reuse it after that path.
     */
    public void setBackgroundBitmap(Bitmap bitmap, int type) {
        if (bitmap.isRecycled()) {
            throw new IllegalStateException("setBackgroundBitmap called with Recycled bitmap");
        }
        try {
            if (bitmap.getConfig() == null) {
                Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (output == null) {
                    return;
                }
                // Release old bitmap
                bitmap.recycle();
                bitmap = output;
            }
            // The old background and blur script are released before the new one is built; if
            // building runs out of memory, the error is only logged and no image background
            // remains.
            releaseBackground();
            ImageBackground.ImageBackgroundBuilder builder = new ImageBackground.ImageBackgroundBuilder()
                    .setBitmap(bitmap)
                    .setCropRect(cropRect)
                    .setType(type)
                    .setRotation(rotationDegrees)
                    .setFlippedHorizontally(flippedHorizontally)
                    .setFlippedVertically(flippedVertically);
            imageBackground = builder.build();
            setBackgroundType(3);
        } catch (OutOfMemoryError outOfMemoryError) {
            CrashLogger.getInstance().recordException(outOfMemoryError);
        }

    }

    /**
     * The blur script is created on first use and reused until releaseBackground destroys it.
     * Without an image background this only redraws.
     */
    public void applyBlur(RenderScript renderScript, float radius) {
        if (imageBackground != null) {
            if (blurScript == null) {
                blurScript = new BlurScript(renderScript);
            }
            imageBackground.applyBlur(blurScript, radius);
        }
        invalidate();
    }

    /**
     * Translation is stored relative to the crop's top-left and scale relative to defaultScale, so
     * the values do not depend on where the crop sits in the view.
     */
    public ImageEditState getSquareInfo() {
        // Offset for cropping
        float[] offset = new float[2];

        ImageEditState state = new ImageEditState();
        state.setPreviewWidth((int) cropRect.width());
        state.setScale(getImageScale());
        state.setRotation(rotationDegrees);
        state.setFlipHorizontal(flippedHorizontally);
        state.setFlipVertical(flippedVertically);
        state.setAspectMode(aspectMode);
        // These are the matrix's raw translation terms, which include effects of rotation and
        // flips, not just the pan.
        offset[0] = MatrixUtil.getMatrixValue(imageMatrix, Matrix.MTRANS_X) - cropRect.left;
        offset[1] = MatrixUtil.getMatrixValue(imageMatrix, Matrix.MTRANS_Y) - cropRect.top;
        state.setTranslateX(offset[0]);
        state.setTranslateY(offset[1]);
        state.setTexts(getTextArray());

        // Maps view coordinates into crop coordinates. A copy, so that an aspect change during the
        // save does not move what is being saved.
        state.setTransform(new Matrix(inverseMatrix));


        // Background details are recorded only for the active type, so an image or pattern left
        // over from another mode is not saved.
        if (backgroundType == 3) {
            if (imageBackground != null) {
                state.setHasBackground(true);
                state.setBlur(imageBackground.getBlur());
            }
        }

        if (backgroundType == 2) {
            if (patternBackground != null) {
                state.setPattern(patternBackground.getFileName());
            }
        }
        return state;
    }

    // === Getters ===

    public String getText() {
        // With no selection the empty string is returned.
        if (selectedIndex > -1) {
            return ((TextOverlay) texts.get(selectedIndex)).getText();
        }
        return "";
    }

    public int getTextColor() {
        if (selectedIndex > -1) {
            return ((TextOverlay) texts.get(selectedIndex)).getColor();
        }
        return 0xff000000;
    }

    // === State ===
    public void setPreviewBitmap(Bitmap bitmap, int rotation) {
        // Each call wraps the bitmap in a new BitmapDrawable, so the identity check in
        // setPreviewDrawable never skips it and the layout is always refreshed.
        initialRotation = rotation;
        rotationDegrees = rotation;
        setPreviewDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * The type is switched first because that releases the image background; the new pattern is
     * then built against the current crop.
     */
    public void setPatternBitmap(Bitmap pattern, String file) {
        setBackgroundType(2);
        patternBackground = new PatternBackground.PatternBackgroundBuilder()
                .setBitmap(pattern)
                .setFileName(file)
                .setCropRect(cropRect).build();
        invalidate();
    }

    /**
     * Crop recomputation and hidden drawing happen only in Original mode, where a quarter turn
     * swaps the crop's ratio. In square mode only the image turns.
     */
    public void rotate90() {
        if (animating) {
            return;
        }
        // Adding 450 is adding 90 modulo 360; for example 270 gives 720 % 360 = 0.
        rotationDegrees = (rotationDegrees + 450) % 360;
        if (aspectMode == 1) {
            drawEnabled = false;
            computeCropRect(viewRect);
        }
        computeDisplayMatrix(targetMatrix);
        post(new MatrixAnimator(90, imageMatrix, targetMatrix));
        updateBackgroundBounds();
    }


    /**
     * Grows the selected text by 4% if the result stays strictly inside 30 to 350 dp, the same
     * limits as pinching.
     */
    public void enlargeText() {
        if (selectedIndex > -1) {
            Context context = getContext();
            float increase = 1.04f;
            float size = DisplayUtils.pxToDp(context, ((TextOverlay) texts.get(selectedIndex)).getTextSize());
            if (size * increase > 30) {
                if (size * increase < 350) {
                    ((TextOverlay) texts.get(selectedIndex)).scaleTextSize(increase);
                    invalidate();
                }
            }
        }
    }

    /**
     * Drawing order is background, image, texts, picker ring, then guide grid.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (drawEnabled) {
            // The clip is not restored, so the image, texts and ring drawn afterwards are also
            // clipped to the crop; while drawEnabled is false nothing is clipped.
            canvas.clipRect(cropRect);
            switch (backgroundType) {
                case 1:
                    canvas.drawRect(cropRect, backgroundPaint);
                    break;
                case 2:
                    if (patternBackground != null) {
                        patternBackground.draw(canvas);
                    }
                    break;
                case 3:
                    if (imageBackground != null) {
                        imageBackground.draw(canvas);
                    }
                    break;
                case 4:
                    // Picker mode paints the live sampled colour, leaving backgroundPaint set to
                    // it, which becomes the start of the next solid fade.
                    backgroundPaint.setColor(pickedColor);
                    canvas.drawRect(cropRect, backgroundPaint);
                    break;
            }
        }
        if (previewDrawable == null) {
            return;
        }

        if (imageMatrix == null) {
            previewDrawable.draw(canvas);
        } else {
            // The save count is restored so the image transform does not leak into text and ring
            // drawing.
            int count = canvas.getSaveCount();
            canvas.save();
            if (imageMatrix != null) {
                canvas.concat(imageMatrix);
            }
            previewDrawable.draw(canvas);
            canvas.restoreToCount(count);
        }

        // Texts are drawn in view coordinates, not through imageMatrix, so panning the image does
        // not move them. The selected one gets an outline rectangle, and the text sits inside its
        // bounds inset by textPadding.
        for (int i = 0; i < texts.size(); i++) {
            if (selectedIndex == i) {
                selectionPaint.setStyle(Paint.Style.STROKE);
                selectionPaint.setStrokeWidth(selectionStrokeWidth);
                selectionPaint.setColor(0xff39fc47);
                canvas.drawRect(((TextOverlay) texts.get(i)).getBounds(), selectionPaint);
            }
            canvas.drawText(((TextOverlay) texts.get(i)).getText(), ((TextOverlay) texts.get(i)).getBounds().left + textPadding, ((TextOverlay) texts.get(i)).getBounds().bottom - textPadding, ((TextOverlay) texts.get(i)).getPaint());
        }
        // The ring is drawn through its own matrix, which holds the drag translation and the
        // zoom-in scale.
        if (backgroundType == 4) {
            canvas.save();
            canvas.concat(ringMatrix);
            colorRing.draw(canvas);
            canvas.restore();
        }
        if (showGuides && backgroundType != 4) {
            GridOverlay.drawGrid(getContext(), canvas, cropRect, snappedX, snappedY);
        }
    }


    // === Layout ===

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes all the space offered; an UNSPECIFIED dimension is reported as Integer.MAX_VALUE.
        int w, h;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            w = Integer.MAX_VALUE;
        } else {
            w = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            h = Integer.MAX_VALUE;
        } else {
            h = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(w, h);
        // Retries the view rect calculation that was deferred because the size was still zero.
        if (needsMeasure) {
            updateViewRect();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.v("SquareImageView", "onSizeChanged " + w + "x" + h + ", Old " + oldw + "x" + oldh);
        updateViewRect();
    }

    // === Touch ===

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Per-event bookkeeping runs first; both detectors then always see the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean handled = false;
        switch (event.getAction()) {
            // A touch on a text, or any touch while a text is active, enters text mode so drags
            // move the selected overlay.
            case MotionEvent.ACTION_DOWN:
                showGuides = true;
                textTouched = selectTextAt(x, y);
                if (textTouched || textActive) {
                    // Start dragging
                    touchMode = 3;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Ending a touch clears the grid, leaves text mode and animates out-of-range zoom
            // back: up to minScale about the image centre or down to maxScale about the crop
            // centre.
            case MotionEvent.ACTION_UP:
                showGuides = false;
                touchMode = 0;

                //Scale limits
                float scale = MatrixUtil.getScale(imageMatrix);
                if (scale < minScale) {
                    post(new ScaleAnimator(scale, minScale, displayRect.centerX(), displayRect.centerY()));
                } else if (scale > maxScale) {
                    post(new ScaleAnimator(scale, maxScale, cropRect.centerX(), cropRect.centerY()));
                }

                // A text hit on touch down becomes the active text; otherwise the selection is
                // cleared and the listener told no text is touched.
                if (textTouched) {
                    textActive = true;
                    invalidate();
                } else {
                    textActive = false;
                    selectedIndex = -1;
                    textTouchListener.onTextTouched(false);
                    invalidate();
                }
            // ACTION_UP and ACTION_CANCEL fall through to here, which only ends the switch.
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        // The gesture detector is called as the first operand, so it runs even when the scale
        // detector already handled the event; either result counts as a click.
        handled = scaleDetector.onTouchEvent(event);
        if (gestureDetector.onTouchEvent(event) || handled) {
            handled = true;
            if (clickListener != null) {
                clickListener.onSquareClick();
            }
        }

        // Returns false only when neither detector nor the base class used the event.
        if (!handled && !super.onTouchEvent(event)) {
            return false;
        }

        return true;
    }

    /**
     * Shrinks the selected text by 4% within the same 30 to 350 dp limits.
     */
    public void shrinkText() {
        if (selectedIndex > -1) {
            Context context = getContext();
            float factor = 0.96f;
            float size = DisplayUtils.pxToDp(context, ((TextOverlay) texts.get(selectedIndex)).getTextSize());
            if (size * factor > 30) {
                if (size * factor < 350) {
                    ((TextOverlay) texts.get(selectedIndex)).scaleTextSize(factor);
                    invalidate();
                }
            }
        }
    }


    /**
     * Drops the selection without removing any text.
     */
    public void clearSelection() {
        textTouched = false;
        textActive = false;
        selectedIndex = -1;
        invalidate();
    }

    /**
     * Switches the background mode and frees what the new mode does not use. Solid fades from the
     * paint's current colour to bgColor; image mode builds a background from the preview image if
     * none exists; picker mode prepares the snapshot and ring.
     */
    public void setBackgroundType(int value) {
        backgroundType = value;
        switch (value) {
            case 1: //Solid color
                this.releaseBackground();
                this.releasePattern();
                // The snapshot is released because only picker mode samples it, as with the
                // pattern and image backgrounds.
                recycleColorSample();
                // The fade starts from the paint rather than bgColor, which may be a picked colour
                // or a fade still in progress.
                int from = backgroundPaint.getColor();
                int to = bgColor;
                post(new ColorFadeAnimator(from, to));
                break;
            case 2://Pattern
                releaseBackground();
                recycleColorSample();
                break;
            case 3://Image
                releasePattern();
                recycleColorSample();
                if (imageBackground == null) {
                    createImageBackground();
                }
                break;

            case 4://Color picker
                // The snapshot is reused while it exists; switching to any other background
                // recycles it, so the next picker takes the image as it then lies.
                if (colorSampleBitmap == null || colorSampleBitmap.isRecycled()) {
                    renderColorSample();
                }
                // Without a ring or snapshot the mode changes but the ring is neither placed nor
                // sampled.
                if (colorRing != null && colorSampleBitmap != null) {
                    //Prepare ring for animation
                    RectF startRect = new RectF(0, 0, colorRing.getIntrinsicWidth(), colorRing.getIntrinsicHeight());
                    // The ring's top-left is placed so its centre lands on the crop centre; the
                    // mapped startRect centre is then used as the zoom pivot.
                    float ringLeft = cropRect.centerX() - ringHalfSize;
                    float ringTop = cropRect.centerY() - ringHalfSize;
                    ringMatrix.setTranslate(ringLeft, ringTop);
                    ringMatrix.mapRect(startRect);
                    // The first sample is taken at the crop centre, so pickedColor is valid before
                    // any drag.
                    int tx = (int) (MatrixUtil.getMatrixValue(ringMatrix, Matrix.MTRANS_X) + ringHalfSize);
                    int ty = (int) (MatrixUtil.getMatrixValue(ringMatrix, Matrix.MTRANS_Y) + ringHalfSize);
                    pickedColor = getPixelColor(colorSampleBitmap, tx, ty);
                    post(new RingScaleAnimator(true,startRect.centerX(), startRect.centerY()));
                }
                break;

        }
    }

    /**
     * The new colour is applied by fading to it through solid mode, which also frees any other
     * background.
     */
    public void setBgColor(int color) {
        bgColor = color;
        setBackgroundType(1); //solid
    }

    public void setNewText(String text) {
        if (selectedIndex > -1) {
            ((TextOverlay) texts.get(selectedIndex)).setText(text);
            invalidate();
        }
    }

    /**
     * The argument is relative to the fitted size: 1 restores defaultScale. For example,
     * defaultScale 0.5 and current scale 1.0 with argument 1.5 gives a post-scale of 0.75,
     * reaching 0.75 about the image centre.
     */
    public void setScale(float scale) {
        if (previewDrawable == null) return;
        float deltaScale = this.defaultScale * scale / MatrixUtil.getScale(imageMatrix);
        imageMatrix.postScale(deltaScale, deltaScale, displayRect.centerX(), displayRect.centerY());
        updateDisplayRect();
    }

    public void setTextColor(int color) {
        if (selectedIndex > -1) {
            ((TextOverlay) texts.get(selectedIndex)).setColor(color);
            invalidate();
        }
    }

    public void setTextOnTouchListener(TextTouchListener listener) {
        textTouchListener = listener;
    }

    public void setTextTypeface(Typeface typeface) {
        if (selectedIndex > -1) {
            ((TextOverlay) texts.get(selectedIndex)).setTypeface(typeface);
            invalidate();
        }
    }


    // === Getters & setters ===

    private ArrayList<TextOverlay> getTextArray() {
        // Returns the live list, so changes by the receiver affect what this view draws.
        return texts;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public int getBgColor() {
        return bgColor;
    }

    /**
     * Hand this to stickers so that their removal unregisters them from aspect updates.
     */
    public StickerRemoveCallback getStickerRemoveCallback() {
        return stickerRemoveCallback;
    }

    public interface SquareClickListener {
        void onSquareClick();
    }

    public interface StickerRemoveCallback {
        void onStickerRemoved(StickerView view);
    }

    public void setOnSquareViewClickListener(SquareClickListener listener) {
        clickListener = listener;
    }

}
