/*
 * Collects EXIF attributes as name-to-text pairs: readFromStream copies the listed photo tags that
 * the source has, the tag methods add or replace entries, and write stamps all of them into a
 * freshly compressed JPEG. Tag ids from the constants index NAMES, so an id outside 0 to 7 throws.
 * Insertion order is kept, and writing sets the entries in that order.
 */
package app.exif;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import com.lannerel.instasizenocrop.utility.BaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The EXIF block of one JPEG: the photo's own tags read from a stream, changed by tag id, and
 * written around a newly compressed bitmap. Reading and writing go through androidx's
 * ExifInterface, which cannot embed a thumbnail, so written files carry none.
 */
public class ExifData {
    public static final int TAG_ORIENTATION = 0;
    public static final int TAG_SOFTWARE = 1;
    public static final int TAG_IMAGE_DESCRIPTION = 2;
    public static final int TAG_IMAGE_WIDTH = 3;
    public static final int TAG_IMAGE_HEIGHT = 4;
    public static final int TAG_DATE_TIME = 5;
    public static final int TAG_DATE_TIME_ORIGINAL = 6;
    public static final int TAG_DATE_TIME_DIGITIZED = 7;

    /** ExifInterface names of the ids above, by id. */
    private static final String[] NAMES = {
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_SOFTWARE, ExifInterface.TAG_IMAGE_DESCRIPTION,
            ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED};

    /** The tags about the photo that are kept from the source: camera, exposure, place and time. */
    private static final String[] PHOTO_TAGS = {
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_SOFTWARE, ExifInterface.TAG_IMAGE_DESCRIPTION};

    private final Map<String, String> attributes = new LinkedHashMap<>();
    private Bitmap thumbnail;

    /**
     * One tag ready to be added: its ExifInterface name and its value as text.
     */
    public static class Tag {
        private final String name;
        private final String value;

        private Tag(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public void readFromStream(InputStream inputStream) throws IOException {
        // Only the PHOTO_TAGS the source actually holds are copied; entries already in the map
        // stay, and a tag read again replaces its old text.
        ExifInterface exif = new ExifInterface(inputStream);
        for (String name : PHOTO_TAGS) {
            String value = exif.getAttribute(name);
            if (value != null) {
                attributes.put(name, value);
            }
        }
        // Null when the source has no thumbnail.
        thumbnail = exif.getThumbnailBitmap();
    }

    /**
     * Null when the tag is absent or not a whole number.
     */
    public Integer getTagValue(int tagId) {
        String value = attributes.get(NAMES[tagId]);
        if (value == null) {
            return null;
        }
        try {
            // Trimmed first, so 6 with surrounding spaces gives 6; a rational such as 72/1 gives
            // null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * EXIF orientation values 1, 6, 3 and 8 are upright, 90, 180 and 270 degrees clockwise; any
     * other value, mirrored ones included, counts as upright.
     */
    public static int orientationToDegrees(short orientation) {
        // The ExifInterface constants are ints that fit a short, so they serve as case labels
        // here.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public Tag createTag(int tagId, Object value) {
        // The value is stored as its text: createTag(TAG_ORIENTATION, 6) gives the orientation tag
        // with text 6, which write later sets as it is.
        return new Tag(NAMES[tagId], String.valueOf(value));
    }

    public void addTag(Tag tag) {
        // Replaces any earlier value under the same name, keeping that name's original place in
        // the order.
        attributes.put(tag.name, tag.value);
    }

    /**
     * Stamps the GPS date and time tags with the given moment in UTC, as EXIF defines them.
     */
    public void addTimestamp(long timestamp) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Both come from the same timestamp, so the date and time always describe one moment.
        attributes.put(ExifInterface.TAG_GPS_DATESTAMP, format("yyyy:MM:dd", timestamp, utc));
        attributes.put(ExifInterface.TAG_GPS_TIMESTAMP, format("HH:mm:ss", timestamp, utc));
    }

    public void addDateTimeTag(int tagId, long timestamp, TimeZone timeZone) {
        // The same kind of text, but in the caller's zone, as the EXIF date tags carry local time
        // without an offset.
        attributes.put(NAMES[tagId], format("yyyy:MM:dd HH:mm:ss", timestamp, timeZone));
    }

    private static String format(String pattern, long timestamp, TimeZone timeZone) {
        // A new formatter per call, since SimpleDateFormat keeps state and is not thread-safe;
        // Locale.US keeps the digits ASCII whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(new Date(timestamp));
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Keeps a copy, as the caller may recycle its bitmap right away.
     */
    public void setThumbnail(Bitmap bitmap) {
        // ARGB_8888 and immutable; the copy is owned here.
        thumbnail = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Compresses the bitmap as JPEG into a temporary file, writes these tags into it and copies the
     * result to the stream. Nothing reaches the stream when a step before the copy fails.
     */
    public void write(Bitmap bitmap, int quality, OutputStream outputStream) throws IOException {
        // ExifInterface saves attributes only into a file it has opened, hence the temporary file
        // in the default temp directory.
        File tempFile = File.createTempFile("exif", ".jpg");
        try {
            // Closed before ExifInterface opens the file, so it parses the complete JPEG.
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            }
            ExifInterface exif = new ExifInterface(tempFile);
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                exif.setAttribute(entry.getKey(), entry.getValue());
            }
            // Rewrites the temporary file with the new EXIF block around the compressed image
            // data.
            exif.saveAttributes();
            // The whole file is read into memory and written in one call.
            outputStream.write(BaseApp.readStream(new FileInputStream(tempFile)));
        } finally {
            // Runs on success and failure alike, so no temporary file is left behind.
            tempFile.delete();
        }
    }
}
