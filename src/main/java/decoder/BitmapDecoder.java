/*
 * Decodes images from content Uris in up to three passes: a bounds-only read, a subsampled full
 * decode and an optional rotation. decodeUpright chains them. Each stage returns an empty Rect or
 * null instead of throwing when the stream can't be opened or decoded, so callers check the result
 * at each step.
 */
package decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import app.ads.ExifHelper;
import app.image.BitmapUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads images from Uris. decodeBitmap returns the pixels as stored; decodeUpright turns them by
 * the EXIF orientation.
 */
public abstract class BitmapDecoder {

    /**
     * The image's size as (0, 0, width, height), or an empty Rect when the Uri cannot be read or
     * holds no image.
     */
    public static Rect decodeBounds(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed, so no pixel memory is allocated and decodeStream returns
        // null; the size lands in outWidth and outHeight.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return new Rect();
        }
        // A stream that isn't an image leaves the sizes at zero or below, caught here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Rect();
        }
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * Decodes the image whose full size is bounds, so that its longest side is at most maxSide:
     * subsampled by the largest power of two that keeps it at least maxSide, then scaled down to
     * exactly maxSide. A smaller image keeps its size. Null when the Uri cannot be read or decoded.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, int maxSide, Rect bounds) {
        int longest = Math.max(bounds.width(), bounds.height());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: with longest 4000 and maxSide 1080, 4000/2=2000 passes and 4000/4=1000 fails,
        // so inSampleSize is 2 and the decode is about 2000; the later scale brings it to 1080.
        // Halving stops before the longest side could drop below maxSide.
        while (longest / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }

        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int decodedLongest = Math.max(width, height);
        if (decodedLongest <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / decodedLongest;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        // createScaledBitmap may return the same object when the size doesn't change, so recycling
        // is skipped then to avoid freeing the result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * decodeBitmap of the whole image, turned upright by its EXIF orientation. Null when the Uri
     * cannot be read or decoded, or the turn runs out of memory.
     */
    public static Bitmap decodeUpright(Context context, Uri uri, int maxSide) {
        Rect bounds = decodeBounds(context, uri);
        if (bounds.isEmpty()) {
            return null;
        }
        Bitmap bitmap = decodeBitmap(context, uri, maxSide, bounds);
        int orientation = ExifHelper.getOrientation(context, uri);
        // A failed decode passes null straight through, and an orientation of 0 returns the bitmap
        // unturned.
        if (bitmap == null || orientation == 0) {
            return bitmap;
        }
        Bitmap rotated = BitmapUtil.rotateBitmap(bitmap, orientation);
        if (rotated != bitmap) {
            BitmapUtil.recycleBitmap(bitmap);
        }
        return rotated;
    }
}
