/*
 * Fills a grid with pattern thumbnails read by file name from the app's assets through the
 * Universal Image Loader singleton. Construction runs setupLoader, and so does any later getView
 * that finds the loader uninitialised. setupLoader first tears down whatever configuration the
 * singleton holds, then initialises it with caches sized to 20 dp. The loader is process-wide, so
 * releaseLoader or setupLoader here also affects StickerAdapter, which configures the same
 * singleton with its own settings. getView catches any exception from loading, reports and logs
 * it, and still returns the cell.
 */
package app.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.ads.CrashLogger;
import app.ads.DisplayUtils;

import com.lannerel.instasizenocrop.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.List;

public class PatternAdapter extends BaseAdapter {

    private Context context;
    /**
     * Pattern file names as Strings; getPattern casts each one.
     */
    private List patterns;
    /**
     * Reassigned from ImageLoader.getInstance() before each use, so it is only a cached reference
     * to the shared singleton.
     */
    private ImageLoader imageLoader;
    private LayoutInflater inflater = null;

    public PatternAdapter(Context context, List patterns) {
        this.context = context;
        this.patterns = patterns;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupLoader();
    }



    /**
     * releaseLoader runs first, so clearMemoryCache() and destroy() are called on a loader that
     * isInited() reports as set up before init(config) is applied.
     */
    private void setupLoader() {
        releaseLoader();
        // Defaults for every displayImage call: the album_load drawable while loading, the view
        // reset first so a recycled cell does not keep its old pattern, memory and disc caching,
        // and power-of-two downsampling into ARGB_8888 bitmaps.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.album_load)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // The pixel size DisplayUtils gives for 20 dp; it caps both the bitmaps held in memory and
        // the images written to the disc cache.
        int imageSize = DisplayUtils.dpToPx(context, 20);
        File cacheDir = StorageUtils.getCacheDirectory(context);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .discCacheExtraOptions(imageSize, imageSize, Bitmap.CompressFormat.JPEG, 65, null)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSizePercentage(13)
                .memoryCacheExtraOptions(imageSize, imageSize)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(options)
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Clears the memory cache and shuts the singleton down only if it is initialised; the next
     * getView then sets it up again.
     */
    public void releaseLoader() {
        imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.destroy();
        }
    }

    public String getPattern(int position) {
        return (String) patterns.get(position);
    }

    @Override
    public int getCount() {
        return patterns.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself; getPattern gives the pattern name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PatternViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pattern_grid_item, parent, false);

            holder = new PatternViewHolder();

            holder.thumb = (ImageView) convertView.findViewById(R.id.patternThumb);
            convertView.setTag(holder);
        } else {
            holder = (PatternViewHolder) convertView.getTag();
        }

        try {
            // The loader is fetched again and set up again whenever isInited() is false, since
            // it may have been released after construction.
            imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited()) {
                setupLoader();
            }

            imageLoader.displayImage("assets://patterns/" + getPattern(position), holder.thumb);
        } catch (Exception e) {
            CrashLogger.getInstance().recordException(e);
            // Any Exception is caught here, and the cell is returned without a new image.
            Log.e("PatternAdapter", "IllegalStateException for Pattern thumbnail", e);
        }


        return convertView;
    }

    private static class PatternViewHolder {
        ImageView thumb;
    }


}
