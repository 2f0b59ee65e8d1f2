/*
 * Storage area rooted at the app's internal cache directory. resolvePath joins the folder and file
 * name under it with the platform separator, and the shared save, copy and free-space logic comes
 * from BaseStorage.
 */
package app.storage;

import android.content.Context;

import java.io.File;

public class InternalCacheStorage extends BaseStorage
{


    private final Context context;

    public InternalCacheStorage(Context context)
    {
        this.context = context;
    }

    @Override
    protected String getTag()
    {
        return "InternalCacheStorage";
    }

    @Override
    protected String getBaseDir()
    {
        return context.getCacheDir().getAbsolutePath();
    }

    @Override
    protected String resolvePath(String path, String fileName)
    {
        return getBaseDir() + File.separator + path + File.separator + fileName;
    }
}
