/*
 * An image view that draws one bitmap inside a frame rectangle through a single Matrix, which
 * drags, two-finger pinch and rotate gestures, and the stepwise applyCommand actions all edit.
 * setFrame must run before fitToFrame, setBorderWidth and any gesture, because it sets the frame
 * size, its centre pivot and origin. Alongside the matrix the view keeps a logical rotation angle
 * and flip flags. fitToFrame rebuilds the matrix from them, and getItemData copies them into a
 * CollageItem. exchangeState swaps the images of two views and refits both, and selection toggles
 * a border drawn around the frame.
 */
package touch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.media.FrameData;
import app.listener.TouchListener;
import app.log.Logger;
import model.CollageItem;
import app.ads.DisplayUtils;
import app.ads.MatrixUtil;

public class TouchImageView extends ImageView {
    /**
     * Minimum finger spacing in pixels for a pinch to start or keep scaling.
     */
    private static final int MIN_PINCH_DISTANCE = 80;
    private static final int STATE_DRAG = 1;
    private static final int STATE_ZOOM = 2;
    private static final String TAG = "TouchView";
    /**
     * Maps bitmap pixels to view pixels; every gesture, command and fit edits this one matrix.
     */
    private Matrix matrix;
    /**
     * Logical angle in degrees, which includes the EXIF part. It is applied to the matrix only by
     * fitToFrame mode 1, and gestures add to it when the fingers lift.
     */
    private float rotation;
    /**
     * Matrix scale recorded right after a mode 1 fit, used as the reference that getItemData
     * divides by.
     */
    private float scale;
    private Bitmap image = null;
    private Uri imageUri;
    private Paint imagePaint = new Paint();
    /**
     * 0 means idle; otherwise STATE_DRAG or STATE_ZOOM.
     */
    private int touchState = 0;
    private PointF lastPoint = new PointF();
    /**
     * Finger spacing when the pinch began; the ratio of the current spacing to it gives the zoom
     * factor.
     */
    private float pinchDistance = 1.0f;
    private FrameData frame;

    private TouchListener viewListener;
    private boolean dragging = false;
    private Paint linePaint;

    private int lineWidth = 2;
    private int touchSlop = 1;

    private int originX;
    private int originY;

    private int frameWidth = 0;
    private int frameHeight = 0;

    private float cropLeft = 0.0f;
    private float cropTop = 0.0f;
    private float cropRight = 0.0f;
    private float cropBottom = 0.0f;
    private boolean gridVisible = false;

    public int mode = 0;

    private PaintFlagsDrawFilter drawFilter =
            new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

    /**
     * Snapshot of the matrix at gesture start. Each move rebuilds from it, so deltas are measured
     * from the start and do not compound.
     */
    private Matrix savedMatrix = new Matrix();

    /**
     * Frame centre in view pixels, set by setFrame; the pivot for every rotation and scale.
     */
    private float centerX;
    private float centerY;

    private boolean rotatedOnTouch = false;

    private float startAngle = 0;

    private boolean flippedHorizontally;
    private boolean flippedVertically;

    private int moveStep = 2;
    private float exifRotation = 0;
    private float rotationOffset = 0;
    private int viewId;

    public TouchImageView(Context context, int frameId) {
        super(context);
        this.viewId = frameId;
        setup();
    }

    private void setup() {
        // Step sizes are given in dp and converted to pixels once here.
        moveStep = DisplayUtils.dpToPx(getContext(), moveStep);
        touchSlop = DisplayUtils.dpToPx(getContext(), touchSlop);
        lineWidth = DisplayUtils.dpToPx(getContext(), 3);
        linePaint = new Paint();
        linePaint.setColor(0xffa9ea38);
        linePaint.setStrokeWidth(lineWidth);
        matrix = new Matrix();
        rotation = 0;
    }

    /**
     * With actual false only the logical angle changes. Pointer-up uses this because the matrix
     * was already rotated during the moves.
     */
    private void rotateBy(float rotation, boolean actual) {
        if(actual) {
            matrix.postRotate(rotation, centerX, centerY);
        }

        // A single mirror reverses the visual sense of a turn, so the logical angle moves the
        // other way. With only a horizontal flip, rotateBy(10) subtracts 10, while two flips
        // cancel out.
        if( !flippedHorizontally && !flippedVertically ){
            this.rotation += rotation;
        }else{
            if(flippedHorizontally && flippedVertically){
                this.rotation += rotation;
            }else{
                this.rotation -= rotation;
            }
        }
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from the second pointer to the first; a
     * single pointer gives 0.
     */
    private float angleOf(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            double dx = event.getX(0) - event.getX(1);
            double dy = event.getY(0) - event.getY(1);
            return (float) Math.toDegrees(Math.atan2(dy, dx));
        } else {
            return 0;
        }
    }

    /**
     * A single pointer gives 1 rather than 0, so that later divisions by pinchDistance cannot
     * divide by zero.
     */
    private float distanceOf(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(dx * dx + dy * dy);
        } else {
            return 1;
        }
    }

    /**
     * Each command edits the matrix at once and redraws; an unknown command does nothing.
     * Rotations go through rotateBy, so the flip-dependent sign applies to them too.
     */
    public void applyCommand(int command) {
        switch (command) {
            case 1: // move left
                matrix.postTranslate(-moveStep, 0);
                invalidate();
                break;

            case 2: // move up
                matrix.postTranslate(0, -moveStep);
                invalidate();
                break;

            case 3: // move right
                matrix.postTranslate(moveStep, 0);
                invalidate();
                break;

            case 4: // move down
                matrix.postTranslate(0, moveStep);
                invalidate();
                break;

            case 5: // rotate left
                rotateBy(-10, true);
                invalidate();
                break;

            case 6: // rotate right
                rotateBy(10, true);
                invalidate();
                break;

            case 7: // rotate by 90 degrees
                rotateBy(90f, true);
                invalidate();
                break;

            case 8: // flip horizontally
                // Mirroring about x = 0 followed by a shift of frameWidth maps x to frameWidth -
                // x, so the image stays inside the frame.
                matrix.postScale(-1,1);
                matrix.postTranslate(frameWidth, 0);
                flippedHorizontally = !flippedHorizontally;
                invalidate();
                break;

            case 9: // flip vertically
                matrix.postScale(1,-1);
                matrix.postTranslate(0, frameHeight);
                flippedVertically = !flippedVertically;
                invalidate();
                break;

            case 10: // scale up

                // A 3% step about the frame centre; the scale-down step of 0.97 is not its exact
                // inverse.
                matrix.postScale(1.03f, 1.03f, centerX, centerY);
                invalidate();
                break;

            case 11: // scale down
                matrix.postScale(0.97f, 0.97f, centerX, centerY);
                invalidate();
                break;
        }
    }

    /**
     * Drops the accumulated gesture and command deltas from the logical angle and leaves the
     * matrix unchanged.
     */
    public void restoreExifRotation(){

        rotation = exifRotation;
    }

    public void setImage(Bitmap image, Uri pictureLocation) {
        this.image = image;
        this.imageUri = pictureLocation;
    }

    /**
     * For example, a rotation of 105 over an EXIF of 90 gives 15.
     */
    public float getDeltaRotation(){

        return rotation - exifRotation;
    }

    public float getExifRotation(){

        return exifRotation;
    }

    public Bitmap getImage() {

        return this.image;
    }

    public Uri getImageLocation(){

        return this.imageUri;
    }

    public CollageItem getItemData(){

        CollageItem item = new CollageItem();
        item.setFrameLeft(originX);
        item.setFrameTop(originY);
        item.setCropLeft(cropLeft);
        item.setCropTop(cropTop);
        item.setCropRight(cropRight);
        item.setCropBottom(cropBottom);
        item.setFrameWidth(frameWidth);
        item.setFrameHeight(frameHeight);
        // Reported scale is relative to the fit from fitToFrame mode 1, e.g. a matrix
        // scale of 1.5 over a fitted 0.5 gives 3.
        item.setScale(MatrixUtil.getScale(matrix) / this.scale);
        item.setRotation(rotation);
        item.setFlippedHorizontally(this.flippedHorizontally);
        item.setFlippedVertically(this.flippedVertically);
        // The translation values are read directly from the current matrix, so they include any
        // rotation and zoom applied around the centre.
        item.setTranslateX(MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_X));
        item.setTranslateY(MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_Y));
        item.setViewWidth(getWidth());
        item.setViewHeight(getHeight());
        item.setUri(this.imageUri);
        item.setScaleType(this.mode);

        return item;
    }

    public void exchangeState(TouchImageView secondTouchImage){

        // The other view's values are read before it is overwritten with this view's data.
        Bitmap img = secondTouchImage.getImage();
        Uri pictureLocation = secondTouchImage.getImageLocation();
        float exifRotation = secondTouchImage.getExifRotation();
        float deltaRotation = secondTouchImage.getDeltaRotation();
        secondTouchImage.setSelected(false);
        secondTouchImage.setImage(image, imageUri);
        secondTouchImage.setExifRotation(getExifRotation());
        // setExifRotation resets the angle to the EXIF value and setRotation then adds the delta,
        // so an EXIF of 90 with a delta of 15 becomes 105.
        secondTouchImage.setRotation(getDeltaRotation());
        // Refitting rebuilds each matrix, so pan, zoom and flips are not carried across the swap.
        secondTouchImage.fitToFrame(1);
        secondTouchImage.invalidate();
        this.setImage(img, pictureLocation);
        this.setExifRotation(exifRotation);
        this.setRotation(deltaRotation);
        this.fitToFrame(1);
        this.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) return;

        canvas.save();
        // The image is clipped to the frame minus the border insets from setBorderWidth.
        canvas.clipRect(cropLeft, cropTop, this.frameWidth - cropRight, this.frameHeight - cropBottom, Region.Op.INTERSECT);
        // This filter turns on anti-aliasing and bitmap filtering for the scaled, rotated draw.
        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap(image, matrix, imagePaint);

        // Restoring before drawing the border means the border is not cut by the inset clip.
        canvas.restore();

        if (gridVisible) {
            canvas.save();
            canvas.clipRect(0, 0, this.frameWidth, this.frameHeight);
            // Each border line is offset by half the stroke width, so the whole stroke falls
            // inside the frame.
            canvas.drawLine(0, (float)lineWidth /2, this.frameWidth, (float)lineWidth /2, linePaint);
            canvas.drawLine(0, this.frameHeight - (float)lineWidth /2, this.frameWidth, this.frameHeight - (float)lineWidth /2, linePaint);
            canvas.drawLine((float)lineWidth /2, 0, (float)lineWidth /2, this.frameHeight - (float)lineWidth /2, linePaint);
            canvas.drawLine(this.frameWidth - (float)lineWidth /2, 0, this.frameWidth - (float)lineWidth /2, this.frameHeight, linePaint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "ACTION_DOWN");
                if(viewListener != null) {
                    viewListener.onViewTouched(viewId);
                }
                // A new gesture starts from the current matrix and touch point.
                rotatedOnTouch = false;
                savedMatrix.set(matrix);
                lastPoint.set(event.getX(), event.getY());
                touchState = STATE_DRAG;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                touchState = 0;
                dragging = false;
                break;

            case MotionEvent.ACTION_POINTER_UP:

                // The rotation shown during the moves is folded into the logical angle here
                // without rotating the matrix again.
                if (touchState == STATE_ZOOM) {
                    if (rotatedOnTouch) {
                        Log.d(TAG, "Rotate on Up: " + rotationOffset);
                        rotateBy(rotationOffset, false);
                    }

                    rotatedOnTouch = false;
                    touchState = 0;
                    dragging = false;
                    rotationOffset = 0;
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The pinch spacing is only taken when at most two fingers are down, but
                // startAngle is reset on every new pointer.
                if (event.getPointerCount() <= 2) {
                    pinchDistance = distanceOf(event);

                    // Zoom starts only when the fingers are more than MIN_PINCH_DISTANCE pixels
                    // apart and no drag is running.
                    if (pinchDistance > MIN_PINCH_DISTANCE && !dragging) {
                        savedMatrix.set(matrix);
                        touchState = STATE_ZOOM;
                    }
                }

                startAngle = angleOf(event);

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchState == STATE_DRAG) {
                    // After the slop is first passed, lastPoint moves to the current position so
                    // the image does not jump by the slop distance. Later moves then translate
                    // from savedMatrix by the total offset.
                    if (Math.abs(lastPoint.x - event.getX()) > touchSlop || Math.abs(lastPoint.y - event.getY()) > touchSlop || dragging) {
                        if (!dragging) {
                            dragging = true;
                            lastPoint.set(event.getX(), event.getY());
                        }

                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);

                        invalidate();
                    }
                }
                if (touchState == STATE_ZOOM && !dragging) {
                    float newDistance = distanceOf(event);

                    if (newDistance > MIN_PINCH_DISTANCE) {

                        matrix.set(savedMatrix);
                        // For example, spacing that grows from 100 to 200 scales the snapshot by 2
                        // about the frame centre.
                        float scale = newDistance / pinchDistance;

                        matrix.postScale(scale, scale, centerX, centerY);
                        invalidate();
                    }

                    // Fingers closer than MIN_PINCH_DISTANCE leave the matrix as the last move left
                    // it, since it was not set back to the snapshot above.
                    if (event.getPointerCount() != 2 || newDistance <= MIN_PINCH_DISTANCE) {
                        break;
                    }

                    rotatedOnTouch = true;
                    // The turn since the second finger went down is added after the scale; fingers
                    // moving from 30 to 45 degrees rotate the image 15 degrees.
                    rotationOffset = angleOf(event) - startAngle;
                    matrix.postRotate(rotationOffset, centerX, centerY);
                }

                break;

            default:
                break;
        }

        // Always consuming the event keeps the later move and up events of the gesture coming to
        // this view.
        return true;
    }

    public void setBorderWidth(int offset) {

        // Needs setFrame first, since frame is only assigned there. Float division, so the two
        // insets at a seam add up to the outer border, e.g. 22 px over 3 rows gives 22/3 + 44/3.
        cropLeft = offset / (float) frame.mapIndex(0) * frame.mapIndex(4);
        cropTop = offset / (float) frame.mapIndex(1) * frame.mapIndex(5);
        cropRight = offset / (float) frame.mapIndex(2) * frame.mapIndex(6);
        cropBottom = offset / (float) frame.mapIndex(3) * frame.mapIndex(7);
    }

    /**
     * The angle is cleared first, so afterward it equals the EXIF value and earlier deltas are
     * lost.
     */
    public void setExifRotation(float rotationDegrees) {

        rotation = 0;
        exifRotation = rotationDegrees;
        setRotation(rotationDegrees);
    }

    public void setFrame(FrameData frame) {
        this.frame = frame.copy();
        frameWidth = this.frame.getWidth();
        frameHeight = this.frame.getHeight();
        // Centre in view pixels, used as the pivot rather than the frame origin.
        centerX = this.frame.getWidth() / 2f;
        centerY = this.frame.getHeight() / 2f;

        Logger.debug(TAG, "frameWidth: " + frameWidth + " frameHeight: " + frameHeight);

        this.originX = this.frame.getX();
        this.originY = this.frame.getY();
    }

    public void fitToFrame(int mode) {

        if(image != null) {
            // The matrix is rebuilt below without any mirroring, so the flags go too; otherwise
            // getItemData would report a flip the preview no longer shows.
            flippedHorizontally = false;
            flippedVertically = false;
            boolean sidesSwapped = false;
            int width = image.getWidth();
            int height = image.getHeight();

            // A quarter turn of 90 or 270 degrees swaps the displayed sides, so width and height
            // trade places for the fit.
            if (((this.exifRotation / 90f) % 2) == 1) {
                height = image.getWidth();
                width = image.getHeight();
                sidesSwapped = true;
            }

            float sx = 0;
            float sy = 0;
            float xTran = 0;
            float yTran = 0;

            switch (mode) {
                case 0: {

                    this.mode = 0;
                    RectF bitmapRect = new RectF(0f, 0f, image.getWidth(), image.getHeight());
                    RectF frameRect = new RectF(0f, 0f, frameWidth, frameHeight);
                    // Mode 0 fits the whole unrotated bitmap inside the frame, centred and
                    // letterboxed. It ignores the logical angle and does not update scale.
                    matrix.setRectToRect(bitmapRect, frameRect, Matrix.ScaleToFit.CENTER);

                    break;
                }
                case 1: {

                    this.mode = 1;

                    // Mode 1 covers the frame: the side that is relatively shorter fills it and
                    // the excess is cut off. A 400x200 image in a 100x100 frame gets a scale of
                    // 100/200 = 0.5, and xTran is (100 - 200) * 0.5 = -50.
                    if ((width * frameHeight) > (height * frameWidth)) {
                        sx = sy = frameHeight / (float) height;

                        if (!sidesSwapped) {
                            xTran = (frameWidth - width * sx) * 0.5f;

                        } else {
                            // When the sides are swapped, the offsets centre the unrotated bitmap.
                            // Rotating about the frame centre then keeps it centred.
                            xTran = (frameWidth - height * sy) * 0.5f;
                            yTran = (frameHeight - width * sx) * 0.5f;
                        }
                    } else {

                        sx = sy = frameWidth / (float) width;

                        if (!sidesSwapped) {

                            yTran = (frameHeight - height * sy) * 0.5f;

                        } else {

                            xTran = (frameWidth - height * sy) * 0.5f;
                            yTran = (frameHeight - width * sx) * 0.5f;
                        }
                    }

                    Logger.debug(TAG, "Bitmap dimensions: " + image.getWidth() + "x" + image.getHeight() + ", rotation: " + this.exifRotation);
                    Logger.debug(TAG, "Bitmap dimensions corrected: " + width + "x" + height + ", rotation: " + this.exifRotation);
                    Logger.debug(TAG, "Scale: " + sx + " dx: " + xTran + " dy: " + yTran);

                    matrix.setScale(sx, sx);
                    matrix.postTranslate(xTran, yTran);
                    // The logical angle, which includes the EXIF part, is applied about the frame
                    // centre after scaling and centring.
                    matrix.postRotate(rotation, centerX, centerY);

                    scale = MatrixUtil.getScale(matrix);

                    Logger.debug(TAG, "Matrix: " + matrix.toString());

                    break;
                }
            }
        }
    }

    @Override
    public void setRotation(float rotation) {
        // Overrides the View method without rotating the view or the matrix. It adds to the
        // logical angle, which takes effect at the next mode 1 fit.
        this.rotation += rotation;
    }

    @Override
    public void setSelected(boolean selected) {
        // Only shows or hides the border, without calling the superclass or redrawing, so callers
        // must invalidate.
        this.gridVisible = selected;
    }

    public void setViewOnTouchListener(TouchListener listener) {
        viewListener = listener;
    }
}
