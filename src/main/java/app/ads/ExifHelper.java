/*
 * Reads, builds and rewrites EXIF data for images. readExifData resolves a Uri's MIME type and,
 * only for image/jpeg, opens a stream through the ContentResolver and parses it into an ExifData.
 * Each failure is logged and yields an empty or partly filled ExifData instead of an exception.
 * getOrientation builds on readExifData to turn the orientation tag into degrees.
 * createDefaultExifData makes a fresh tag set with orientation 0, and createThumbnail replaces an
 * existing thumbnail with a scaled copy of a bitmap.
 */
package app.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.image.BitmapUtil;
import app.exif.ExifData;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public abstract class ExifHelper {
    public static ExifData readExifData(Context context, Uri uri) {
        ExifData exif = new ExifData();
        String mimeType = resolveMimeType(context, uri);
        // Any type other than image/jpeg returns the empty ExifData without opening the Uri.
        // resolveMimeType falls back to "image/unsupported" rather than null, so this branch is
        // taken for unknown types too.
        if (mimeType == null || !mimeType.equals("image/jpeg")) {
            return exif;
        }

        InputStream inputStream = null;
        // Every failure below is swallowed so callers always receive an ExifData. IOException is
        // only logged, while the other cases are also passed to CrashLogger.
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                exif.readFromStream(inputStream);
            }
        } catch (SecurityException e) {
            CrashLogger.getInstance().recordException(e);
            Log.w("ExifHelper", "SecurityException for " + uri, e);
        } catch (FileNotFoundException e) {
            CrashLogger.getInstance().recordException(e);
            Log.w("ExifHelper", "Cannot find file: " + uri, e);
        } catch (IOException e) {
            Log.w("ExifHelper", "Cannot read exif for: " + uri, e);
        } catch (NegativeArraySizeException e) {
            CrashLogger.getInstance().recordException(e);
            Log.w("ExifHelper", "NegativeArraySizeException", e);
        } catch (OutOfMemoryError e) {
            CrashLogger.getInstance().recordException(e);
            Log.w("ExifHelper", "OutOfMemoryError", e);
        } catch (IllegalArgumentException e) {
            CrashLogger.getInstance().recordException(e);
            Log.w("ExifHelper", "IllegalArgumentException", e);
        } catch (NullPointerException e) {
            CrashLogger.getInstance().recordException(e);
            Log.w("ExifHelper", "NullPointerException", e);
        } finally {
            // Closing in finally releases the stream whether parsing finished or threw.
            // closeStream accepts the null left when openInputStream failed or returned null.
            closeStream(inputStream);
        }

        return exif;
    }

    public static int getOrientation(Context context, Uri uri) {
        ExifData exifData = readExifData(context, uri);
        Integer orientation = exifData.getTagValue(ExifData.TAG_ORIENTATION);
        // A missing orientation tag yields 0 degrees. Otherwise the tag value is narrowed to short
        // and converted by ExifData.orientationToDegrees.
        return orientation != null ? ExifData.orientationToDegrees(orientation.shortValue()) : 0;
    }

    public static ExifData createDefaultExifData() {
        ExifData exifData = new ExifData();
        exifData.addTag(exifData.createTag(ExifData.TAG_SOFTWARE, "Square InstaPic (Android)"));
        exifData.addTag(exifData.createTag(ExifData.TAG_IMAGE_DESCRIPTION, "Made with Square InstaPic"));
        exifData.addTag(exifData.createTag(ExifData.TAG_ORIENTATION, 0));
        return exifData;
    }

    public static void createThumbnail(ExifData exifData, Bitmap bitmap) {
        Bitmap thumbnail = exifData.getThumbnail();
        // A new thumbnail is made only when the ExifData already holds one with a nonzero side;
        // otherwise the call changes nothing. Width is fixed at 160 and height keeps the source
        // aspect ratio: a 4000×3000 bitmap gives ratio 1.333 and a 160×120 thumbnail.
        if (thumbnail != null && Math.max(thumbnail.getWidth(), thumbnail.getHeight()) != 0) {
            try {
                float ratio = bitmap.getWidth() / (float) bitmap.getHeight();
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 160, (int) (160.0f / ratio), false);
                if (scaled != null && !scaled.isRecycled()) {
                    exifData.setThumbnail(scaled);
                    BitmapUtil.recycleBitmap(scaled);
                }
            } catch (OutOfMemoryError e) {
                CrashLogger.getInstance().recordException(e);
                Log.w("ExifHelper", "Thumbnail OutOfMemoryError", e);
            } catch (NullPointerException e) {
                CrashLogger.getInstance().recordException(e);
                Log.w("ExifHelper", "Thumbnail NullPointerException", e);
            }
        }
    }

    /**
     * A failed close is only logged, so it never replaces the caller's result.
     */
    private static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w("ExifHelper", "fail to close", e);
            }
        }
    }

    /**
     * Resolution order is: the ContentResolver's type, then for file: URIs the path's extension,
     * then the extension found in the whole URI string via MimeTypeMap, and finally
     * "image/unsupported". A non-null path on a file: URI returns that path's result without
     * trying the later steps.
     */
    private static String resolveMimeType(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType != null) {
            return mimeType;
        }

        if ("file".equalsIgnoreCase(uri.getScheme())) {
            String path = uri.getPath();
            if (path != null) {
                return resolveMimeTypeFromPath(path);
            }
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (!TextUtils.isEmpty(extension)) {
            String mappedMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mappedMimeType != null) {
                return mappedMimeType;
            }
        }

        return "image/unsupported";
    }

    /**
     * Only jpeg/jpg, png and gif are recognized here. Any other extension, or a path with none,
     * maps to "image/unsupported".
     */
    private static String resolveMimeTypeFromPath(String path) {
        try {
            // The path is percent-encoded with spaces written as %20 rather than +, so "my
            // photo.jpg" becomes "my%20photo.jpg" and still ends in .jpg. If encoding throws, the
            // raw path is used.
            path = URLEncoder.encode(path, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ignored) {
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase(Locale.US);
        if (extension.isEmpty()) {
            return "image/unsupported";
        }

        if ("jpeg".equalsIgnoreCase(extension) || "jpg".equalsIgnoreCase(extension)) {
            return "image/jpeg";
        }
        if ("png".equalsIgnoreCase(extension)) {
            return "image/png";
        }
        if ("gif".equalsIgnoreCase(extension)) {
            return "image/gif";
        }

        return "image/unsupported";
    }
}
