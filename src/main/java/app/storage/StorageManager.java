/*
 * Process-wide holder of the four storage areas, built once from a Context by initialize and then
 * returned by getInstance, which throws until initialize has run. It also judges availability.
 * External storage counts only when it is mounted, has a private files directory and has more than
 * 20 MB free. Internal storage counts when it has more than 20 MB free, and getStorageState folds
 * both checks into one code.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import app.units.SizeUnit;

import java.io.File;

public class StorageManager
{

    private static StorageManager instance;
    private final InternalStorage internalStorage;
    private final ExternalStorage externalStorage;
    private final InternalCacheStorage internalCacheStorage;
    private final ExternalPrivateStorage externalPrivateStorage;

    private StorageManager(Context context)
    {

        internalStorage = new InternalStorage(context);
        externalStorage = new ExternalStorage();
        internalCacheStorage = new InternalCacheStorage(context);
        externalPrivateStorage = new ExternalPrivateStorage(context);

    }

    public static synchronized StorageManager getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException("StorageManager is not initialized");
        }
        return instance;
    }

    /**
     * A second call throws instead of replacing the instance, so the storage objects keep the
     * Context they were first given.
     */
    public static synchronized void initialize(Context context)
    {
        if (instance != null)
        {
            throw new IllegalStateException("Extra call to initialize StorageManager");
        }

        instance = new StorageManager(context);
    }

    public boolean isExternalAvailable()
    {
        boolean externalMounted = isExternalMounted();
        if (externalMounted)
        {
            long spaceMb = getExternalPrivateStorage().getFreeSpace(SizeUnit.MB);
            // The limit is strict, so exactly 20 MB counts as unavailable.
            externalMounted = spaceMb > 20;
        }
        return externalMounted;
    }

    public boolean isInternalAvailable()
    {
        long spaceMb = getInternalStorage().getFreeSpace(SizeUnit.MB);
        return spaceMb > 20;
    }

    public ExternalPrivateStorage getExternalPrivateStorage()
    {
        return externalPrivateStorage;
    }

    public ExternalStorage getExternalStorage()
    {
        return externalStorage;
    }

    public InternalStorage getInternalStorage()
    {
        return internalStorage;
    }

    // 0: internal and external usable, 1: internal only, 2: neither
    public int getStorageState()
    {
        // Availability is measured again on each call, so the result can change between the two
        // branches. For example, 50 MB internal with external unmounted gives 1, while usable
        // external with only 10 MB internal gives 2.
        if (isInternalAvailable() && isExternalAvailable())
        {
            return 0;
        }
        else if (isInternalAvailable() && !isExternalAvailable())
        {
            return 1;
        }
        else
        {
            return 2;
        }
    }

    public Uri getFileUri(File file)
    {
        return Uri.parse("file://" + file.getPath());
    }

    public boolean isExternalMounted()
    {
        String state = "";
        try
        {
            state = Environment.getExternalStorageState();
        }
        catch (NullPointerException | IncompatibleClassChangeError e)
        {
            state = "";
        }
        // If reading the state threw, the state never matches MEDIA_MOUNTED, so the method reports
        // the storage as not mounted.
        return Environment.MEDIA_MOUNTED.equals(state) && (externalPrivateStorage.getExternalFilesDir() != null);
    }

}
