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
 * Grid of pattern thumbnails, loaded from assets/patterns by file name.
 */
public class PatternAdapter extends BaseAdapter {

    private Context context;
    private List patterns;
    private x7.d_2 imageLoader;
    private LayoutInflater inflater = null;

    public PatternAdapter(Context context, List patterns) {
        this.context = context;
        this.patterns = patterns;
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

        // Pattern thumbnails are sized from 20 dp; the sticker grid uses 40 dp.
        int imageSize = DisplayUtils.dpToPx(context, 20);
        File cacheDir = f8.d_2.a(context);
        x7.e_2 config = new x7.e_2.b_2(context)
                .z(imageSize, imageSize, Bitmap.CompressFormat.JPEG, 65, null)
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

    public String getPattern(int position) {
        String pattern = (String) patterns.get(position);
        return pattern;
    }

    @Override
    public int getCount() {
        return patterns.size();
    }

    /**
     * Returns the position, not the name; use getPattern for the file name.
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
            // The loader is fetched again and set up again whenever h() is false, since it may
            // have been released after construction.
            imageLoader = x7.d_2.f();
            if (!imageLoader.h()) {
                setupLoader();
            }

            imageLoader.d("assets://patterns/" + ((String) patterns.get(position)), holder.thumb);
        } catch (Exception e) {
            CrashLogger.getInstance().recordException(e);
            Log.e("PatternAdapter", "IllegalStateException for Sticker thumbnail", e);
        }


        return convertView;
    }

    private static class PatternViewHolder {
        ImageView thumb;
    }


}
