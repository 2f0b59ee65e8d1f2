/*
 * Supplies font choices to a list widget, one text row per FontItem that shows the font's name
 * drawn in that font's own typeface. getView reuses recycled rows by keeping their text view in a
 * FontViewHolder stored as the row's tag, so findViewById runs only when a row is first inflated.
 */
package app.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannerel.instasizenocrop.R;

import app.styleables.FontItem;

import java.util.List;

public class FontAdapter extends BaseAdapter {


    /**
     * The caller's list, held as given; getView casts each element to FontItem.
     */
    private List fonts;
    private LayoutInflater inflater;

    public FontAdapter(Context context, List fonts) {
        this.fonts = fonts;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return fonts.size();
    }

    @Override
    public Object getItem(int position) {
        return fonts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FontViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.font_list, null);
            holder = new FontViewHolder();
            holder.fontName = (TextView) convertView.findViewById(R.id.fontName);
            convertView.setTag(holder);
        } else {
            // A recycled row carries the holder set in the branch above, so the tag cast matches
            // rows made by this adapter.
            holder = (FontViewHolder) convertView.getTag();
        }


        holder.fontName.setText(((FontItem) fonts.get(position)).getName());
        holder.fontName.setTypeface( ((FontItem) fonts.get(position)).getTypeface());
        return convertView;
    }



    @Override
    public void notifyDataSetChanged() {
        // Only delegates to BaseAdapter; because fonts is the caller's own list, changes made to
        // it appear once this is called.
        super.notifyDataSetChanged();
    }

    static class FontViewHolder {
        TextView fontName;
    }
}
