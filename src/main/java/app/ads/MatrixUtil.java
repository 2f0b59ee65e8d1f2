/*
 * Builds and reads android.graphics.Matrix transforms that place an image in a view with rotation
 * and flips. The placing methods scale uniformly so the image covers the whole view, centre it,
 * and rotate about the view centre. The getters read scale, rotation and translation back out of a
 * matrix. All getters fill one shared static buffer that each call overwrites.
 */
package app.ads;

import android.graphics.Matrix;
import android.graphics.RectF;

public abstract class MatrixUtil {
    /**
     * Scratch buffer for Matrix.getValues, used by getMatrixValue and getTranslation.
     */
    private static float[] values = new float[9];

    public static void fitRotatedImage(int viewWidth, int viewHeight, int imageWidth, int imageHeight, float rotation, Matrix matrix, boolean flip) {
        RectF imageRect = new RectF(0.0f, 0.0f, imageWidth, imageHeight);
        RectF viewRect = new RectF(0.0f, 0.0f, viewWidth, viewHeight);
        fitCenterMatrix(imageRect, viewRect, rotation, matrix, flip);
    }

    public static void fitCenterMatrix(RectF imageRect, RectF viewRect, float rotation, Matrix matrix, boolean flip) {
        float scale;
        float viewHeightByImageWidth = viewRect.height() * imageRect.width();
        float imageHeightByViewWidth = imageRect.height() * viewRect.width();
        float offsetX = 0.0f;
        float offsetY = 0.0f;

        // Cross products compare aspect ratios without dividing: the test holds when the image is
        // wider than the view. In that case height sets the scale and the overflow is centred
        // horizontally. Example: image 200×100 in view 400×400 gives 80000 > 40000, scale 4, width
        // 800, offsetX (400−800)·0.5 = −200.
        if (viewHeightByImageWidth > imageHeightByViewWidth) {
            scale = viewRect.height() / imageRect.height();
            offsetX = (viewRect.width() - imageRect.width() * scale) * 0.5f;
        } else {
            scale = viewRect.width() / imageRect.width();
            offsetY = (viewRect.height() - imageRect.height() * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // With flip set, the centring translation is skipped and only the rotation about the view
        // centre is appended.
        if (!flip) {
            matrix.postTranslate(offsetX, offsetY);
            matrix.postRotate(rotation, viewRect.centerX(), viewRect.centerY());
        } else {
            matrix.postRotate(rotation, viewRect.centerX(), viewRect.centerY());
        }
    }

    public static void setFitScale(RectF imageRect, RectF viewRect, Matrix matrix) {
        float viewHeightByImageWidth = viewRect.height() * imageRect.width();
        float imageHeightByViewWidth = imageRect.height() * viewRect.width();
        // Uses the same test as fitCenterMatrix, so the scale covers the view, and it replaces any
        // previous matrix content.
        float scale = viewHeightByImageWidth > imageHeightByViewWidth
                ? viewRect.height() / imageRect.height()
                : viewRect.width() / imageRect.width();
        matrix.setScale(scale, scale);
    }

    /**
     * Scale is the length of the first column (MSCALE_X, MSKEW_Y), which survives rotation. A 2×
     * scale rotated 90° has MSCALE_X 0 and MSKEW_Y 2, giving 2.
     */
    public static float getScale(Matrix matrix) {
        return (float) Math.sqrt(
                Math.pow(getMatrixValue(matrix, Matrix.MSCALE_X), 2.0)
                        + Math.pow(getMatrixValue(matrix, Matrix.MSKEW_Y), 2.0)
        );
    }

    public static float getTranslation(float coordinateValue, int translateIndex, Matrix matrix, float scale) {
        matrix.getValues(values);
        // Divides by scale, then subtracts the translation at translateIndex. Example: value 300,
        // scale 2, translation 50 gives 100.
        return coordinateValue / scale - values[translateIndex];
    }

    public static void applyFlip(Matrix matrix, RectF viewRect, int rotation, boolean flipHorizontal, boolean flipVertical) {
        // At 90° or 270° the image axes are swapped against the view, so a horizontal flip mirrors
        // y and a vertical flip mirrors x.
        if ((rotation / 90) % 2 == 1) {
            if (flipHorizontal) {
                matrix.postScale(1.0f, -1.0f, viewRect.centerX(), viewRect.centerY());
            }
            if (flipVertical) {
                matrix.postScale(-1.0f, 1.0f, viewRect.centerX(), viewRect.centerY());
            }
        } else {
            if (flipHorizontal) {
                matrix.postScale(-1.0f, 1.0f, viewRect.centerX(), viewRect.centerY());
            }
            if (flipVertical) {
                matrix.postScale(1.0f, -1.0f, viewRect.centerX(), viewRect.centerY());
            }
        }
    }

    public static float getRotation(Matrix matrix) {
        // atan2(MSKEW_X, MSCALE_X) in degrees, rounded, within −180..180. MSKEW_X holds −sin, so a
        // matrix built with setRotate(90) reads as −90 here.
        return (float) Math.round(Math.atan2(
                getMatrixValue(matrix, Matrix.MSKEW_X),
                getMatrixValue(matrix, Matrix.MSCALE_X)
        ) * 57.29577951308232d);
    }

    public static float getRotationDegrees(Matrix matrix) {
        // Same angle, shifted into 0..359 by adding 360 and taking the remainder: −90 becomes 270,
        // and 180 stays 180.
        return (float) ((Math.round(Math.atan2(
                getMatrixValue(matrix, Matrix.MSKEW_X),
                getMatrixValue(matrix, Matrix.MSCALE_X)
        ) / 0.017453292519943295d) + 360L) % 360L);
    }

    public static float getMatrixValue(Matrix matrix, int index) {
        matrix.getValues(values);
        return values[index];
    }

    public static void setRotatedFit(Matrix matrix, RectF source, RectF target, int rotation) {
        RectF rotatedRect = new RectF();

        // Rotates source about its centre to measure the rotated bounds, then scales those bounds
        // to cover target. setFitScale replaces the rotation, so it is re-applied before the
        // scale. The last step translates so the mapped source centre lands on the target centre.
        matrix.setRotate(rotation, source.centerX(), source.centerY());
        matrix.mapRect(rotatedRect, source);

        setFitScale(rotatedRect, target, matrix);

        matrix.preRotate(rotation, source.centerX(), source.centerY());
        matrix.mapRect(rotatedRect, source);
        matrix.postTranslate(target.centerX() - rotatedRect.centerX(), target.centerY() - rotatedRect.centerY());
    }
}
