/*
 * Storage area rooted at the app's private internal files directory. StorageManager measures its
 * free space to decide whether internal storage is usable, and the shared save and copy logic
 * comes from BaseStorage.
 */
package app.storage;

import android.content.Context;

import java.io.File;

public class InternalStorage extends BaseStorage
{


    private final Context context;

    public InternalStorage(Context context)
    {
        this.context = context;
    }

    @Override
    protected String getTag()
    {
        return "InternalStorage";
    }

    @Override
    protected String getBaseDir()
    {
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    protected String resolvePath(String path, String fileName)
    {
        return getBaseDir() + File.separator + path + File.separator + fileName;
    }
}
