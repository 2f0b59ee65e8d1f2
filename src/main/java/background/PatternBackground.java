package background;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * A pattern tiled over the crop, at the scale SaveImageTask.drawPattern uses on save: tiles sized
 * for a crop 750 px wide, and "69.jpg" stretched once over a square of the crop's height.
 */
public class PatternBackground {
    private final String fileName;
    private final BitmapShader shader;
    private final Bitmap bitmap;
    private final RectF cropRect = new RectF();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private PatternBackground(PatternBackgroundBuilder builder) {
        fileName = builder.fileName;
        bitmap = builder.bitmap;
        shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(shader);
        update(builder.cropRect);
    }

    public void update(RectF crop) {
        cropRect.set(crop);
        Matrix m = new Matrix();
        if ("69.jpg".equalsIgnoreCase(fileName)) {
            m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, crop.height(), crop.height()), Matrix.ScaleToFit.FILL);
        } else {
            m.setScale(crop.width() / 750f, crop.width() / 750f);
        }
        m.postTranslate(crop.left, crop.top);
        shader.setLocalMatrix(m);
    }

    public void draw(Canvas canvas) {
        canvas.drawRect(cropRect, paint);
    }

    public String getFileName() {
        return fileName;
    }

    public static class PatternBackgroundBuilder {
        private Bitmap bitmap;
        private String fileName;
        private final RectF cropRect = new RectF();

        public PatternBackgroundBuilder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public PatternBackgroundBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public PatternBackgroundBuilder setCropRect(RectF cropRect) {
            this.cropRect.set(cropRect);
            return this;
        }

        public PatternBackground build() {
            return new PatternBackground(this);
        }
    }
}
