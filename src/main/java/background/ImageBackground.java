package background;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.ads.MatrixUtil;
import app.blur.BlurScript;
import app.image.BitmapUtil;
import app.util.RandomUtils;

/**
 * A photo as the background of the crop: scaled to cover the crop, turned and mirrored like the
 * photo in front of it, and blurred on request (SaveImageTask.drawBackground draws the same on
 * save).
 */
public class ImageBackground {
    private final Bitmap bitmap;
    private Bitmap blurred;
    private float blur;
    private final RectF cropRect = new RectF();
    private int rotation;
    private boolean flippedHorizontally;
    private boolean flippedVertically;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private ImageBackground(ImageBackgroundBuilder builder) {
        bitmap = builder.bitmap;
        update(builder.cropRect, builder.rotation, builder.flippedHorizontally,
                builder.flippedVertically);
    }

    public void update(RectF crop, int rotation, boolean flippedHorizontally,
            boolean flippedVertically) {
        cropRect.set(crop);
        this.rotation = rotation;
        this.flippedHorizontally = flippedHorizontally;
        this.flippedVertically = flippedVertically;
    }

    public void draw(Canvas canvas) {
        Bitmap shown = blurred != null ? blurred : bitmap;
        MatrixUtil.setRotatedFit(matrix, new RectF(0, 0, shown.getWidth(), shown.getHeight()),
                cropRect, rotation);
        MatrixUtil.applyFlip(matrix, cropRect, rotation, flippedHorizontally, flippedVertically);
        canvas.drawBitmap(shown, matrix, paint);
    }

    /**
     * Blurs a copy shrunk by RandomUtils.getScaleFactor, as the save does; radius 0 shows the
     * photo unblurred.
     */
    public void applyBlur(BlurScript script, float radius) {
        blur = radius;
        BitmapUtil.recycleBitmap(blurred);
        blurred = null;
        if (radius <= 0) {
            return;
        }
        float factor = RandomUtils.getScaleFactor(Math.max(bitmap.getWidth(), bitmap.getHeight()));
        blurred = Bitmap.createBitmap(Math.max(1, (int) (bitmap.getWidth() / factor)),
                Math.max(1, (int) (bitmap.getHeight() / factor)), Bitmap.Config.ARGB_8888);
        new Canvas(blurred).drawBitmap(bitmap, null,
                new Rect(0, 0, blurred.getWidth(), blurred.getHeight()), paint);
        script.blur(radius, blurred);
    }

    public float getBlur() {
        return blur;
    }

    /**
     * Frees the blurred copy; the photo itself belongs to the caller.
     */
    public void release() {
        BitmapUtil.recycleBitmap(blurred);
        blurred = null;
    }

    public static class ImageBackgroundBuilder {
        private Bitmap bitmap;
        private final RectF cropRect = new RectF();
        private int rotation;
        private boolean flippedHorizontally;
        private boolean flippedVertically;

        public ImageBackgroundBuilder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public ImageBackgroundBuilder setCropRect(RectF cropRect) {
            this.cropRect.set(cropRect);
            return this;
        }

        public ImageBackgroundBuilder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public ImageBackgroundBuilder setFlippedHorizontally(boolean flipped) {
            flippedHorizontally = flipped;
            return this;
        }

        public ImageBackgroundBuilder setFlippedVertically(boolean flipped) {
            flippedVertically = flipped;
            return this;
        }

        /**
         * What kind of photo it is, the caller's code; every kind is drawn the same way.
         */
        public ImageBackgroundBuilder setType(int type) {
            return this;
        }

        public ImageBackground build() {
            return new ImageBackground(this);
        }
    }
}
