/*
 * Storage area rooted at the first external files directory of the app, taken from the given
 * Context. It offers two lookups: getBaseDir throws when no directory is available, while
 * getExternalFilesDir logs the failure and returns null so callers can test availability.
 */
package app.storage;

import android.content.Context;
import android.util.Log;

import app.ads.CrashLogger;

import java.io.File;

public class ExternalPrivateStorage extends BaseStorage
{

    private final Context context;

    public ExternalPrivateStorage(Context context)
    {
        this.context = context;
    }

    @Override
    protected String getTag()
    {
        return "ExternalPrivateStorage";
    }

    @Override
    protected String getBaseDir()
    {
        File externalDir = null;

        File[] dirs = context.getExternalFilesDirs(null);

        if (dirs.length > 0)
        {
            externalDir = dirs[0];
        }

        if (externalDir == null)
        {
            // Reached when the array is empty or its first entry is null, which Android returns
            // when the storage is not usable. getFreeSpace catches this error and falls back.
            throw new NullPointerException("Can't get external path. Check if storage is mounted");
        }

        return externalDir.getAbsolutePath();
    }

    @Override
    protected String resolvePath(String path, String fileName)
    {
        return getBaseDir() + File.separator + path + File.separator + fileName;
    }

    /**
     * Unlike getBaseDir, this returns null on failure instead of throwing;
     * StorageManager.isExternalMounted relies on that null check.
     */
    protected File getExternalFilesDir()
    {
        File externalDir = null;

        try
        {
            File[] dirs = context.getExternalFilesDirs(null);

            if (dirs.length > 0)
            {
                externalDir = dirs[0];
            }
        }
        catch (Exception e)
        {
            CrashLogger.getInstance().recordException(e);
            Log.w(getTag(), "getExternalFilesDir exception", e);
        }

        return externalDir;
    }

}
