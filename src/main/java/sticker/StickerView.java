/*
 * Draws one sticker bitmap through a Matrix and lets the user drag, scale-and-rotate, snap-rotate
 * or delete it by touch. When the view is focusable and the controller is shown, it also draws a
 * border and three handle icons. onDraw maps the bitmap's corners, center and handle anchor into
 * mappedPoints, and the touch code hit-tests against those last drawn positions. The sticker's
 * translation is also kept as a fraction of a letterboxed canvas area, so that a resize or
 * aspect-ratio change can put it back in the same relative place. getData exports the matrix as a
 * Transform.
 */
package sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.ads.CrashLogger;
import app.ads.DisplayUtils;
import app.ads.MatrixUtil;
import app.media.Transform;

import com.lannerel.instasizenocrop.R;
import com.lannerel.instasizenocrop.view.SquareImageView;

import org.apache.commons.lang3.RandomUtils;

public class StickerView extends View {
    /**
     * Width divided by height of the canvas area that is fitted inside the view.
     */
    private float aspectRatio = 1f;
    /**
     * Matrix scale right after the bitmap is fitted to 60dp, so getImageScale reports size
     * relative to that initial fit.
     */
    private float baseScale;
    private RectF bitmapRect;
    private float lastX;
    private float lastY;
    private Bitmap stickerBitmap;
    private Bitmap controlBitmap;
    private Bitmap deleteBitmap;
    private Bitmap rotateBitmap;
    private Paint bitmapPaint;
    private Paint borderPaint;
    private boolean rotating;
    private boolean dragging;
    /**
     * Six mapped points in the boundsPoints layout: 0-7 are the corners, 8-9 the center and 10-11
     * the rotate anchor.
     */
    private float[] mappedPoints = new float[12];
    /**
     * Axis-aligned bounds of the transformed bitmap, used as the hit area for dragging.
     */
    private final RectF mappedBounds = new RectF();
    private Matrix matrix = new Matrix();
    private RectF controlSize = new RectF();
    private boolean initialized = false;
    private boolean showDrawController = false;
    /**
     * Scale accumulated by the scale gesture; each step is applied only while the result stays
     * within 0.4 to 4.0.
     */
    private float scale = 1f;
    private String stickerName = "";
    private float[] boundsPoints;
    private boolean deletePressed = false;
    /**
     * Matrix translation in canvas-local coordinates divided by the canvas size, so (0.5, 0.5)
     * means the canvas center.
     */
    private PointF relativePosition = new PointF();

    private final RectF viewBounds = new RectF();
    /**
     * After updateCanvasBounds this holds the canvas rectangle in view coordinates.
     */
    private final RectF canvasBounds = new RectF();

    private SquareImageView.StickerRemoveCallback removeCallback;

    private final Matrix inverseMatrix = new Matrix();
    /**
     * canvasMatrix maps canvas-local coordinates to view coordinates, and inverseMatrix maps them
     * back.
     */
    private final Matrix canvasMatrix = new Matrix();

    /**
     * Reused buffer for single-point mappings, so no array is allocated on each conversion.
     */
    private float[] scratchPoints = new float[2];

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initResources();
    }

    /**
     * Layout math is deferred: the stored aspectRatio takes effect when onSizeChanged calls
     * updateBounds.
     */
    public StickerView(Context context, Bitmap bitmap, String name, float aspectRatio) {
        this(context);

        setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        setStickerBitmap(bitmap);
        setStickerName(name);
        this.aspectRatio = aspectRatio;

        initResources();
    }

    /**
     * Result is in degrees within -180..180, measured around the sticker center from the last
     * draw.
     */
    private float angleFromCenter(float x, float y) {
        return (float) Math.toDegrees(
                Math.atan2(
                        y - mappedPoints[9],
                        (x - mappedPoints[8])
                )
        );
    }

    private float distanceFromCenter(float x, float y) {
        float deltaX = x - mappedPoints[8];
        float deltaY = y - mappedPoints[9];
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Only the center is tested, so the sticker's edges may still extend past the canvas.
     */
    private boolean isInsideCanvas(float dx, float dy) {
        return canvasBounds.contains(mappedPoints[8] + dx, mappedPoints[9] + dy);
    }

    private void updateBounds() {
        viewBounds.set(0f, 0f, getWidth(), getHeight());
        setAspectRatio(aspectRatio);
    }

    private void initResources() {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setStyle(Paint.Style.STROKE);

        borderPaint = new Paint(bitmapPaint);
        borderPaint.setColor(Color.parseColor("#fff1f0f0"));
        borderPaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1.8f));

        controlBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_control);
        deleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_delete);
        rotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_rotate);
        // Half the icon size is used as the half-extent of each hit box, so a 48px icon gives a
        // 48x48 hit box centered on its anchor point.
        controlSize.set(0, 0, controlBitmap.getWidth() / 2f, controlBitmap.getHeight() / 2f);
    }

    private float getImageScale() {
        return MatrixUtil.getScale(matrix) / baseScale;
    }

    /**
     * Inverse of updateRelativePosition. Example: for a 1000x800 canvas and a fraction of (0.25,
     * 0.5), the local point (250, 400) is mapped into view coordinates, and the matrix is
     * translated so its translation lands there.
     */
    private void applyRelativePosition() {
        scratchPoints[0] = canvasBounds.width() * relativePosition.x;
        scratchPoints[1] = canvasBounds.height() * relativePosition.y;

        canvasMatrix.mapPoints(scratchPoints);

        float dx = scratchPoints[0] - MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_X);
        float dy = scratchPoints[1] - MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_Y);

        matrix.postTranslate(dx, dy);
    }

    /**
     * Hit box around the bottom-right corner, the handle for combined scaling and rotation.
     */
    private boolean isOnScaleHandle(float x, float y) {
        float originX = mappedPoints[4];
        float originY = mappedPoints[5];

        RectF scaleBounds = new RectF(
                originX - controlSize.width(),
                originY - controlSize.height(),
                originX + controlSize.width(),
                originY + controlSize.height()
        );

        return scaleBounds.contains(x, y);
    }

    /**
     * Hit box around the top-left corner.
     */
    private boolean isOnDeleteHandle(float x, float y) {
        float originX = mappedPoints[0];
        float originY = mappedPoints[1];

        RectF deleteBounds = new RectF(
                originX - controlSize.width(),
                originY - controlSize.height(),
                originX + controlSize.width(),
                originY + controlSize.height()
        );

        return deleteBounds.contains(x, y);
    }

    /**
     * Hit box around the rotate anchor at the bottom-left corner.
     */
    private boolean isOnRotateHandle(float x, float y) {
        float originX = mappedPoints[10];
        float originY = mappedPoints[11];

        RectF rotateBounds = new RectF(
                originX - controlSize.width(),
                originY - controlSize.height(),
                originX + controlSize.width(),
                originY + controlSize.height()
        );

        return rotateBounds.contains(x, y);
    }

    /**
     * Rotates about the center by an amount picked from the current angle; for example, 300
     * rotates by a further 30. Angles that match no branch leave the matrix as it is and skip
     * refresh.
     */
    private void snapRotation() {
        float angle = MatrixUtil.getRotationDegrees(matrix);

        if (angle == 0) {
            matrix.postRotate(90f, mappedPoints[8], mappedPoints[9]);
        } else if (angle <= 90 && angle > 0) {
            matrix.postRotate(angle, mappedPoints[8], mappedPoints[9]);
        } else if (angle <= 360 && angle > 270) {
            matrix.postRotate(angle - 270, mappedPoints[8], mappedPoints[9]);
        } else if (angle <= 270 && angle > 180) {
            matrix.postRotate(angle - 180, mappedPoints[8], mappedPoints[9]);
        } else if (angle <= 180 && angle > 90) {
            matrix.postRotate(angle - 90, mappedPoints[8], mappedPoints[9]);
        } else {
            return;
        }

        refresh();
    }

    public boolean isShowDrawController() {
        return showDrawController;
    }

    private float rotationDelta(MotionEvent event) {
        float oldAngle = angleFromCenter(lastX, lastY);
        float angle = angleFromCenter(event.getX(), event.getY());

        return (angle - oldAngle);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        bitmap.recycle();
    }

    /**
     * Detaches from the parent, which must be a ViewGroup, then recycles the sticker and icon
     * bitmaps, so the view owns the bitmap it was given. The callback fires last.
     */
    public void remove() {
        ((ViewGroup) getParent()).removeView(this);

        recycleBitmap(stickerBitmap);
        recycleBitmap(controlBitmap);
        recycleBitmap(deleteBitmap);
        recycleBitmap(rotateBitmap);

        if (removeCallback != null) {
            removeCallback.onStickerRemoved(this);
        }
    }

    /**
     * Example: a translation that maps back to local (250, 400) in a 1000x800 canvas is stored as
     * (0.25, 0.5).
     */
    private void updateRelativePosition() {
        scratchPoints[0] = MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_X);
        scratchPoints[1] = MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_Y);

        inverseMatrix.mapPoints(scratchPoints);
        scratchPoints[0] /= canvasBounds.width();
        scratchPoints[1] /= canvasBounds.height();

        relativePosition.set(scratchPoints[0], scratchPoints[1]);
    }

    /**
     * Called after every matrix change so that the relative position is current when the view is
     * next resized.
     */
    private void refresh() {
        updateRelativePosition();
        invalidate();
    }

    /**
     * Picks the largest rectangle of aspectRatio that fits the view. Example: a 1080x1500 view
     * with ratio 1 gives 1080x1080, centered with a 210px vertical offset. The inverse must be
     * taken before canvasBounds is remapped into view coordinates. The fitted scale is 1, so its
     * width and height stay valid as canvas-local sizes.
     */
    private void updateCanvasBounds() {
        float width, height;

        if (viewBounds.width() > viewBounds.height() * aspectRatio) {
            height = viewBounds.height();
            width = height * aspectRatio;
        } else {
            width = viewBounds.width();
            height = width / aspectRatio;
        }

        canvasBounds.set(0f, 0f, width, height);
        canvasMatrix.setRectToRect(canvasBounds, viewBounds, Matrix.ScaleToFit.CENTER);
        canvasMatrix.invert(inverseMatrix);
        canvasMatrix.mapRect(canvasBounds);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // An unfocusable sticker ignores touches and leaves them to default dispatch.
        if (!isFocusable()) {
            return super.dispatchTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The checks run in this order, so where hit boxes overlap, the scale handle wins
                // over delete, rotate and the body.
                if (isOnScaleHandle(x, y)) {
                    rotating = true;
                    lastX = x;
                    lastY = y;
                    setShowDrawController(true);
                    return true;
                }

                if (isOnDeleteHandle(x, y)) {
                    // Only marks the press; the sticker is removed on release if the finger is
                    // still over the handle.
                    deletePressed = true;
                    return true;
                }

                if (isOnRotateHandle(x, y)) {
                    snapRotation();
                    return true;
                }

                if (mappedBounds.contains(x, y)) {
                    lastX = x;
                    lastY = y;
                    dragging = true;
                    setShowDrawController(true);
                    return true;
                }

                return false;
            case MotionEvent.ACTION_MOVE:
                if (rotating) {
                    matrix.postRotate(rotationDelta(event), mappedPoints[8], mappedPoints[9]);
                    // The scale factor is the finger's distance from the center over the top-left
                    // corner's distance. Example: 150 / 100 gives 1.5, so scale 2 becomes 3 and is
                    // applied, while from scale 3 the target 4.5 is rejected and only the rotation
                    // is applied.
                    float distance = distanceFromCenter(mappedPoints[0], mappedPoints[1]);
                    float dragDistance = distanceFromCenter(event.getX(), event.getY());

                    float factor = dragDistance / distance;

                    float targetScale = scale * factor;
                    if (targetScale >= 0.4f && targetScale <= 4.0f) {
                        matrix.postScale(factor, factor, mappedPoints[8], mappedPoints[9]);
                        this.scale = targetScale;
                    }

                    lastX = x;
                    lastY = y;

                    refresh();

                    return true;
                }

                if (dragging) {
                    float differenceX = x - lastX;
                    float differenceY = y - lastY;

                    rotating = false;

                    // Moves of 2px or less, and moves that would take the center off the canvas,
                    // are refused without updating lastX and lastY, so small moves add up until
                    // they pass the threshold.
                    if (isInsideCanvas(differenceX, differenceY) && Math.sqrt((differenceX * differenceX) + (differenceY * differenceY)) > 2) {
                        matrix.postTranslate(differenceX, differenceY);
                        lastX = x;
                        lastY = y;
                    } else {
                        return false;
                    }

                    refresh();

                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a completed tap on the delete handle consumes the release.
                boolean removed = false;
                if (event.getAction() == MotionEvent.ACTION_UP && isOnDeleteHandle(x, y) && deletePressed) {
                    remove();
                    removed = true;
                }

                // Every release or cancel clears all gesture state, whichever gesture was active.
                lastX = 0;
                lastY = 0;

                rotating = false;
                dragging = false;
                deletePressed = false;

                return removed;
        }

        return false;
    }

    /**
     * Renders without handles. Afterwards showDrawController is what it was before.
     */
    public Bitmap getBitmap() {
        // The bitmap is the full view size, not the sticker bounds.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        boolean shown = showDrawController;
        showDrawController = false;
        draw(canvas);
        showDrawController = shown;
        canvas.save();
        return bitmap;
    }

    public Transform getData() {
        Transform transform = new Transform();

        // Translation is given in view coordinates, and scale is relative to baseScale.
        transform.setTranslationAt(0, MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_X));
        transform.setTranslationAt(1, MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_Y));
        transform.setScale(getImageScale());
        transform.setRotation(MatrixUtil.getRotation(matrix));
        transform.setStickerName(stickerName);

        return transform;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;

        updateCanvasBounds();

        // On the first layout with a bitmap, the sticker is fitted to 60dp and placed at a random
        // point in canvas-local space, then mapped into the view. Every later call only restores
        // the saved relative position.
        if (!initialized && stickerBitmap != null) {
            float size = DisplayUtils.dpToPx(getContext(), 60f);
            RectF size60dp = new RectF(0, 0, size, size);

            matrix.setRectToRect(bitmapRect, size60dp, Matrix.ScaleToFit.CENTER);

            baseScale = MatrixUtil.getScale(matrix);

            matrix.mapRect(mappedBounds, bitmapRect);

            float[] randomTranslation = new float[2];

            try {
                // RandomUtils.nextInt throws IllegalArgumentException when the canvas is narrower
                // or shorter than the sticker, because the range end becomes negative. The sticker
                // then falls back to the canvas origin.
                randomTranslation[0] = RandomUtils.nextInt(0, (int) (canvasBounds.width() - mappedBounds.width()));
                randomTranslation[1] = RandomUtils.nextInt(0, (int) (canvasBounds.height() - mappedBounds.height()));
            } catch (IllegalArgumentException e) {
                CrashLogger.getInstance().recordException(e);
                randomTranslation[0] = 0f;
                randomTranslation[1] = 0f;
            }

            canvasMatrix.mapPoints(randomTranslation);

            matrix.postTranslate(randomTranslation[0], randomTranslation[1]);
            updateRelativePosition();

            initialized = true;
        } else {
            applyRelativePosition();
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (stickerBitmap == null) {
            return;
        }

        // mappedPoints and mappedBounds are refreshed here, and every touch hit test reads them,
        // so touches use the geometry of the last draw.
        matrix.mapPoints(mappedPoints, boundsPoints);
        matrix.mapRect(mappedBounds, bitmapRect);

        canvas.drawBitmap(stickerBitmap, matrix, bitmapPaint);

        if (showDrawController && isFocusable()) {
            // Border edges join the corners in order: top-left, top-right, bottom-right,
            // bottom-left.
            canvas.drawLine(mappedPoints[0], mappedPoints[1], mappedPoints[2], mappedPoints[3], borderPaint);
            canvas.drawLine(mappedPoints[2], mappedPoints[3], mappedPoints[4], mappedPoints[5], borderPaint);
            canvas.drawLine(mappedPoints[4], mappedPoints[5], mappedPoints[6], mappedPoints[7], borderPaint);
            canvas.drawLine(mappedPoints[6], mappedPoints[7], mappedPoints[0], mappedPoints[1], borderPaint);
            canvas.drawBitmap(controlBitmap, mappedPoints[4] - controlSize.width(), mappedPoints[5] - controlSize.height(), borderPaint);
            canvas.drawBitmap(deleteBitmap, mappedPoints[0] - controlSize.width(), mappedPoints[1] - controlSize.height(), borderPaint);
            canvas.drawBitmap(rotateBitmap, mappedPoints[10] - controlSize.width(), mappedPoints[11] - controlSize.height(), borderPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes all offered space; with an UNSPECIFIED mode the measured size becomes
        // Integer.MAX_VALUE.
        int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Focusability controls whether handles are drawn, so the view is redrawn.
        super.setFocusable(focusable);

        postInvalidate();
    }

    public void setRemoveCallback(SquareImageView.StickerRemoveCallback removeCallback) {
        this.removeCallback = removeCallback;
    }

    public void setShowDrawController(boolean show) {
        // Redraws only when the value changes.
        if (this.showDrawController != show) {
            this.showDrawController = show;
            invalidate();
        }
    }

    /**
     * The bitmap must be non-null. The matrix and the initialized flag are not reset, so a
     * replacement bitmap keeps the current transform.
     */
    public void setStickerBitmap(Bitmap bitmap) {
        stickerBitmap = bitmap;
        scale = 1f;
        setFocusable(true);

        float width = stickerBitmap.getWidth();
        float height = stickerBitmap.getHeight();

        // Corners (top-left, top-right, bottom-right, bottom-left), center, and the rotate handle anchor (bottom-left).
        boundsPoints = new float[]{0, 0, width, 0, width, height, 0, height, width / 2f, height / 2f, 0, height};
        bitmapRect = new RectF(0, 0, width, height);
    }

    public void setStickerName(String name) {
        this.stickerName = name;
    }
}
