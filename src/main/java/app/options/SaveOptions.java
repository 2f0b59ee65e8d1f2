package app.options;

import android.graphics.Bitmap;

import app.ads.PreferenceHelper;
import app.exif.ExifData;

/**
 * How an image is written: format, quality and the EXIF block that goes with a JPEG. A new object
 * writes JPEG at full quality with no EXIF block.
 */
public class SaveOptions {
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private int quality = 100;
    private ExifData exifData;

    public void setFormat(Bitmap.CompressFormat format) {
        this.format = format;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getQuality() {
        return quality;
    }

    public void setExif(ExifData exifData) {
        this.exifData = exifData;
    }

    public ExifData getExifData() {
        return exifData;
    }

    public boolean isJpeg() {
        return format == Bitmap.CompressFormat.JPEG;
    }

    public String getExtension() {
        return isJpeg() ? ".jpg" : ".png";
    }

    /**
     * EXIF is only written into JPEG files, and only while the "exif_info" setting is on.
     */
    public boolean isExifEnabled() {
        return isJpeg() && PreferenceHelper.isExifInfo();
    }
}
