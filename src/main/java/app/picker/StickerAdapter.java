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

import java.io.File;
import java.util.List;

/**
 * Grid of sticker thumbnails, loaded from assets/stickers by file name.
 */
public class StickerAdapter extends BaseAdapter {

    private Context context;
    private List stickers;
    private x7.d_2 imageLoader;
    private LayoutInflater inflater = null;

    public StickerAdapter(Context context, List stickers) {
        this.context = context;
        this.stickers = stickers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupLoader();
    }


    /**
     * releaseLoader runs first, so b() and c() are called on a loader that h() reports as set up
     * before g(config) is applied.
     */
    private void setupLoader() {
        releaseLoader();
        x7.c_2 options = new x7.c_2.b_2()
                .B(R.drawable.album_load)
                .A(true)
                .v(true)
                .w(true)
                .z(y7.d_2.IN_SAMPLE_POWER_OF_2)
                .t(Bitmap.Config.ARGB_8888)
                .y(new b8.b_2())
                .u();

        // Stickers use 40 dp, and the z call passes PNG at 80 where the pattern grid passes JPEG
        // at 65 with 20 dp.
        int imageSize = DisplayUtils.dpToPx(context, 40);
        File cacheDir = f8.d_2.a(context);
        x7.e_2 config = new x7.e_2.b_2(context)
                .z(imageSize, imageSize, Bitmap.CompressFormat.PNG, 80, null)
                .x()
                .D(13)
                .C(imageSize, imageSize)
                .y(new t7.c_2(cacheDir))
                .A(new a8.a_2(true))
                .w(options)
                .v();
        imageLoader = x7.d_2.f();
        imageLoader.g(config);
    }

    public void releaseLoader() {
        imageLoader = x7.d_2.f();
        if (imageLoader.h()) {
            imageLoader.b();
            imageLoader.c();
        }
    }

    public String getSticker(int position) {
        String sticker = (String) stickers.get(position);
        return sticker;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    /**
     * Returns the position, not the name; use getSticker for the file name.
     */
    @Override
    public Object getItem(int position) {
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
            convertView = inflater.inflate(R.layout.sticker_grid_item, parent, false);

            holder = new StickerViewHolder();

            holder.thumb = (ImageView) convertView.findViewById(R.id.stickerThumb);
            convertView.setTag(holder);
        } else {
            holder = (StickerViewHolder) convertView.getTag();
        }

        try {
            // The loader is fetched again and set up again whenever h() is false, since it may
            // have been released after construction.
            imageLoader = x7.d_2.f();
            if (!imageLoader.h()) {
                setupLoader();
            }
            imageLoader.d("assets://stickers/" + ((String) stickers.get(position)), holder.thumb);
        } catch (Exception e) {
            CrashLogger.getInstance().recordException(e);
            Log.e("StickerAdapter", "IllegalStateException for Sticker thumbnail", e);
        }
        return convertView;
    }

    private static class StickerViewHolder {

        ImageView thumb;
    }

}
