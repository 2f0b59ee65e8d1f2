package app.save;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import app.ads.CrashLogger;
import app.ads.GpuFilterUtil;
import app.exif.ExifData;
import app.frames.FrameSet;
import app.image.BitmapUtil;
import app.options.SaveOptions;
import app.storage.BaseStorage;
import app.storage.StorageManager;

import com.lannerel.instasizenocrop.provider.ImageProvider;

import decoder.BitmapDecoder;

import java.io.File;
import java.util.List;

/**
 * Applies a list of filters to a picture off the main thread and writes the result to
 * temp/filterPic plus the extension, on internal storage or else the external private one. The
 * picture is decoded no larger than GpuFilterUtil.getMaxTextureSize and turned upright by its EXIF
 * orientation, as the screens preview it; the written EXIF therefore says the orientation is
 * normal. The listener gets a content Uri of the file, or null when any step fails.
 */
public class FilterSaveTask extends AsyncTask<Void, Void, Uri> {
    private static final String AUTHORITY = "com.lannerel.instasizenocrop.fileprovider";

    private final Context context;
    private final Uri source;
    private final List filters;
    private final SaveOptions options;
    private final SaveListener listener;

    public interface SaveListener {
        /** Called on the main thread; uri is null when the save failed. */
        void onSaved(Uri uri);
    }

    public FilterSaveTask(Context context, Uri source, List filters, SaveOptions options, SaveListener listener) {
        this.context = context;
        this.source = source;
        this.filters = filters;
        this.options = options;
        this.listener = listener;
    }

    @Override
    protected Uri doInBackground(Void... params) {
        try {
            Bitmap bitmap = BitmapDecoder.decodeUpright(context, source,
                    GpuFilterUtil.getMaxTextureSize(context));
            if (bitmap == null) {
                return null;
            }
            Bitmap filtered = new FrameSet(filters).apply(bitmap);
            BitmapUtil.recycleBitmap(bitmap);
            bitmap = filtered;
            ExifData exif = options.getExifData();
            if (exif != null) {
                exif.addTag(exif.createTag(ExifData.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            }
            File file = writeTempFile(bitmap);
            return file != null ? ImageProvider.getUriForFile(context, AUTHORITY, file) : null;
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            CrashLogger.getInstance().recordException(e);
            Log.e("FilterSaveTask", "Filter save failed", e);
            return null;
        }
    }

    /**
     * Null when neither storage has room or the write fails. saveBitmap recycles the bitmap.
     */
    private File writeTempFile(Bitmap bitmap) {
        StorageManager storage = StorageManager.getInstance();
        BaseStorage target;
        if (storage.isInternalAvailable()) {
            target = storage.getInternalStorage();
        } else if (storage.isExternalAvailable()) {
            target = storage.getExternalPrivateStorage();
        } else {
            BitmapUtil.recycleBitmap(bitmap);
            return null;
        }
        File file = target.getOrCreateFile("temp", "filterPic" + options.getExtension());
        return target.saveBitmap(file, bitmap, options) ? file : null;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        listener.onSaved(uri);
    }
}
