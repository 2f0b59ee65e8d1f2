/*
 * Storage area rooted at the device's shared external storage. getFile and getPicturesDir instead
 * place files in a subfolder of the public Pictures directory, not under that root.
 */
package app.storage;

import android.os.Environment;

import java.io.File;

public class ExternalStorage extends BaseStorage
{


    @Override
    protected String getTag()
    {
        return "ExternalStorage";
    }

    @Override
    protected String getBaseDir()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected String resolvePath(String path, String fileName)
    {
        return getBaseDir() + File.separator + path + File.separator + fileName;
    }

    public File getFile(String path, String fileName)
    {
        return new File(getPicturesDir(path), fileName);
    }

    public File getPicturesDir(String path)
    {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), path);
        // Creating the folder here means getFile returns a path whose parent folder has already
        // been requested; folders that already exist are left unchanged.
        file.mkdirs();
        return file;
    }


}
