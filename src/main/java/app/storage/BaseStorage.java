/*
 * Saves bitmaps to files, copies files, and measures free space in one storage area. Each subclass
 * supplies that area's log tag, base folder and path layout through the three abstract methods.
 * getOrCreateFile builds the target File from resolvePath, and saveBitmap then writes into it,
 * either as JPEG through writeBitmap or as PNG. saveBitmap always closes the stream and recycles
 * the bitmap afterwards. The save, copy and free-space operations catch their expected failures,
 * report them to the crash logger and the Android log, and signal failure through the return value
 * instead of throwing.
 */
package app.storage;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import app.ads.CrashLogger;
import app.ads.PreferenceHelper;
import app.exif.ExifData;
import app.options.SaveOptions;
import app.units.SizeUnit;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public abstract class BaseStorage
{

    /**
     * Log tag used for every message this class writes.
     */
    protected abstract String getTag();

    /**
     * Absolute path of this storage area's root folder; getFreeSpace measures the filesystem that
     * holds it.
     */
    protected abstract String getBaseDir();

    /**
     * Full file path for a folder and file name inside this storage area; getOrCreateFile turns it
     * into a File.
     */
    protected abstract String resolvePath(String path, String fileName);

    /**
     * Returns a handle for the resolved path but never creates the file itself. When the file is
     * missing, it creates any absent parent folders and puts an empty .nomedia marker in them.
     */
    public File getOrCreateFile(String path, String fileName)
    {
        String filePath = resolvePath(path, fileName);
        File file = new File(filePath);


        if (!file.exists())
        {
            File parent = file.getParentFile();
            // The marker is written only when mkdirs reports that it created the folders just now.
            // An existing folder is left untouched, and a failed mkdirs simply skips the marker.
            if (parent != null && !parent.exists() && parent.mkdirs())
            {
                // Keep media scanners out of newly created folders
                File noMediaFile = new File(parent, ".nomedia");
                if (!noMediaFile.exists())
                {
                    try
                    {
                        noMediaFile.createNewFile();
                    }
                    catch (IOException e)
                    {
                        // A failed marker write is raised as an unchecked exception, so unlike the
                        // other operations this method can throw to its caller.
                        throw new RuntimeException("Failed to create .nomedia file " + e);
                    }
                }
            }
        }

        return file;
    }

    /**
     * Writes the bitmap as JPEG or PNG according to the options and returns true only if no I/O or
     * native-link error was thrown. The bitmap is recycled afterwards whether or not the write
     * succeeded, so the caller must not use it again.
     */
    public boolean saveBitmap(File file, Bitmap bitmap, SaveOptions options)
    {
        FileOutputStream fos = null;
        boolean result = false;

        try
        {

            fos = new FileOutputStream(file);

            if (options.isJpeg())
            {

                writeBitmap(bitmap, fos, options);
            }
            else
            {

                // PNG is lossless, so Android ignores the quality value for this format.
                int quality = options.getQuality();
                compressBitmap(bitmap, fos, Bitmap.CompressFormat.PNG, quality);

            }

            result = true;

        }
        catch (FileNotFoundException e)
        {
            CrashLogger.getInstance().recordException(e);
            Log.e(getTag(), "FileNotFoundException for " + fos, e);
        }
        catch (IOException e)
        {
            CrashLogger.getInstance().recordException(e);
            Log.e(getTag(), "IOException", e);
        }
        catch (UnsatisfiedLinkError e)
        {
            CrashLogger.getInstance().recordException(e);
            Log.e(getTag(), "UnsatisfiedLinkError", e);
        }
        finally
        {
            // Closing in finally releases the file on every path, including when the constructor
            // failed and fos is still null.
            closeQuietly(fos);
        }

        recycleBitmap(bitmap);

        return result;
    }

    /**
     * Uses the EXIF writer or plain JPEG compression depending on the user preference, and passes
     * the same quality from the options to either one.
     */
    private void writeBitmap(Bitmap bitmap, FileOutputStream fos, SaveOptions options)
            throws IOException
    {

        int quality = options.getQuality();
        ExifData exifData = options.getExifData();

        // If the EXIF writer throws, the error is logged, whatever it wrote is cut off, and plain
        // JPEG compression into the same stream is used instead.
        if (PreferenceHelper.isExifInfo())
        {
            try
            {
                exifData.write(bitmap, quality, fos);
            }
            catch (Exception e)
            {
                CrashLogger.getInstance().recordException(e);
                Log.w(getTag(), "Exif exception", e);
                // Truncating also moves the channel position back to the new size when it was
                // beyond it, so the fallback output starts at the beginning of the file.
                fos.getChannel().truncate(0);
                compressBitmap(bitmap, fos, Bitmap.CompressFormat.JPEG, quality);
            }
        }
        else
        {

            compressBitmap(bitmap, fos, Bitmap.CompressFormat.JPEG, quality);

        }

    }

    /**
     * Closes a possibly null stream and logs instead of throwing, so a failed close cannot hide
     * the caller's result or skip the next close.
     */
    private void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                Log.w(getTag(), "Failed to close", e);
            }
        }
    }

    private void compressBitmap(Bitmap bitmap, FileOutputStream fos, Bitmap.CompressFormat format, int quality)
            throws IOException
    {

        bitmap.compress(format, quality, fos);
        fos.flush();

    }

    /**
     * Skips bitmaps that are null or already recycled, so recycle runs at most once.
     */
    private void recycleBitmap(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            if (!bitmap.isRecycled())
            {
                bitmap.recycle();
            }
        }
    }

    /**
     * Copies the whole source over the destination with a single channel transfer, creating or
     * overwriting the destination. Returns true when no exception occurred.
     */
    public boolean copyFile(File from, File to)
    {

        // Returns false here only when the source does not exist at all. An existing directory
        // passes this check and then fails when opened, and the catch turns that into false.
        if (!from.isFile() && !from.exists())
        {
            return false;
        }

        FileInputStream source = null;
        FileOutputStream destination = null;
        boolean result = false;

        try
        {
            source = new FileInputStream(from);
            destination = new FileOutputStream(to);

            FileChannel sourceChannel = source.getChannel();
            FileChannel destinationChannel = destination.getChannel();
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);

            result = true;

        }
        catch (Exception e)
        {
            CrashLogger.getInstance().recordException(e);
            Log.e(getTag(), "Can't copy the file", e);
        }
        finally
        {
            closeQuietly(source);
            closeQuietly(destination);
        }

        return result;
    }

    /**
     * Streams the file into the given output in 4096-byte chunks. The output is closed in finally
     * on success and failure alike, so the caller cannot keep writing to it afterwards.
     */
    public boolean copyFileToStream(File from, OutputStream destination)
    {

        if (!from.isFile() && !from.exists())
        {
            return false;
        }

        boolean result = false;

        FileInputStream source = null;

        try
        {

            byte[] buffer = new byte[4096];
            int length;


            source = new FileInputStream(from);

            while ((length = source.read(buffer)) != -1)
            {
                destination.write(buffer, 0, length);
            }

            result = true;

        }
        catch (Exception e)
        {
            CrashLogger.getInstance().recordException(e);
            Log.e(getTag(), "Can't copy the file", e);
        }
        finally
        {

            closeQuietly(source);
            closeQuietly(destination);

        }

        return result;
    }

    /**
     * Multiplies available blocks by block size, then divides by the unit's factor using integer
     * division, so partial units are dropped. For example, 1000 blocks of 4096 bytes give
     * 4,096,000 bytes before the division.
     */
    public long getFreeSpace(SizeUnit sizeUnit)
    {
        try
        {
            final String baseDir = getBaseDir();
            StatFs stat = new StatFs(baseDir);
            return ((stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) / sizeUnit.getFactor());
        }
        catch (Exception e)
        {
            // Logs the external storage state as extra context before the original error is
            // recorded. This block is guarded separately because getBaseDir may throw again here.
            try
            {

                String externalStorageState = Environment.getExternalStorageState();
                final String baseDir = getBaseDir();
                String externalPathState = Environment.getExternalStorageState(new File(baseDir));
                FirebaseCrashlytics.getInstance().log("External state: " + externalStorageState + " External path state: " + externalPathState);
                CrashLogger.getInstance().recordException(new RuntimeException("getFreeSpace exception"));
            }
            catch (Throwable th)
            {
                Log.e(getTag(), "getFreeSpace exception", th);
            }


            CrashLogger.getInstance().recordException(e);
            Log.e(getTag(), "getFreeSpace exception", e);
            // On any failure the fixed value 8888 is returned in place of a measurement, which
            // passes the greater-than-20 checks in StorageManager.
            return 8888;
        }
    }
}
