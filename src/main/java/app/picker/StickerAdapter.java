/*
 * Fills a grid with sticker thumbnails loaded from the app's stickers asset folder through the
 * Universal Image Loader singleton. setupLoader runs at construction, and again from getView
 * whenever the singleton reports it is not initialised. It destroys any existing configuration
 * before initialising the singleton with sticker-sized caches. The singleton is process-wide, so
 * this class and PatternAdapter replace each other's configuration, and releaseLoader in either
 * one shuts down the loader used by both. Exceptions inside getView's loading are caught, reported
 * to CrashLogger and logged, and the cell is still returned.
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

public class StickerAdapter extends BaseAdapter {

    private Context context;
    /**
     * Sticker file names, read as Strings by getSticker.
     */
    private List stickers;
    /**
     * Reassigned from ImageLoader.getInstance() before each use; it is only a cached reference to
     * the shared singleton.
     */
    private ImageLoader imageLoader;
    private LayoutInflater inflater = null;

    public StickerAdapter(Context context, List stickers) {
        this.context = context;
        this.stickers = stickers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupLoader();
    }


    /**
     * releaseLoader runs first, so clearMemoryCache() and destroy() are called on a loader that
     * isInited() reports as set up before init(config) is applied.
     */
    private void setupLoader() {
        releaseLoader();
        // Defaults for every displayImage call: a loading drawable, the view reset so a recycled
        // cell does not keep its old sticker, memory and disc caching, and power-of-two
        // downsampling into ARGB_8888 bitmaps, which keep an alpha channel.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.album_load)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Stickers use 40 dp, and the discCacheExtraOptions call passes PNG at 80 where the pattern grid passes JPEG
        // at 65 with 20 dp.
        int imageSize = DisplayUtils.dpToPx(context, 40);
        File cacheDir = StorageUtils.getCacheDirectory(context);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .discCacheExtraOptions(imageSize, imageSize, Bitmap.CompressFormat.PNG, 80, null)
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
     * Does nothing when the singleton is not initialised; otherwise it empties the memory cache
     * and then destroys the loader.
     */
    public void releaseLoader() {
        imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.destroy();
        }
    }

    public String getSticker(int position) {
        return (String) stickers.get(position);
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself; getSticker gives the sticker name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final StickerViewHolder holder;
        if (convertView == null) {
            // Inflating against the parent without attaching lets the grid's layout params apply;
            // the holder is kept as the tag so recycled cells skip findViewById.
            convertView = inflater.inflate(R.layout.sticker_grid_item, parent, false);

            holder = new StickerViewHolder();

            holder.thumb = (ImageView) convertView.findViewById(R.id.stickerThumb);
            convertView.setTag(holder);
        } else {
            holder = (StickerViewHolder) convertView.getTag();
        }

        try {
            // The loader is fetched again and set up again whenever isInited() is false, since
            // it may have been released after construction.
            imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited()) {
                setupLoader();
            }
            imageLoader.displayImage("assets://stickers/" + getSticker(position), holder.thumb);
        } catch (Exception e) {
            CrashLogger.getInstance().recordException(e);
            // Any Exception is caught here, and the cell is returned without a new image.
            Log.e("StickerAdapter", "IllegalStateException for Sticker thumbnail", e);
        }
        return convertView;
    }

    private static class StickerViewHolder {

        ImageView thumb;
    }

}
