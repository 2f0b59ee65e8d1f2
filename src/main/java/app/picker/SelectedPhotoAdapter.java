/*
 * Shows the selected photos as fixed-size square thumbnails, each with a delete icon. A tap on
 * that icon goes through the holder's onClick to onItemClick, which passes the position to the
 * listener's onItemRemoved. The adapter never changes the list itself, so removing the item and
 * notifying the adapter are left to the listener or whoever owns the list. The list is the
 * caller's own object, held by reference.
 */
package app.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lannerel.instasizenocrop.R;

import app.ads.ScreenMetrics;
import app.media.MediaItem;

import java.util.List;

public class SelectedPhotoAdapter extends RecyclerView.Adapter<SelectedPhotoAdapter.SelectedPhotoViewHolder> {

    /**
     * The same list object given to the constructor; getItemCount reads its current size, so the
     * owner's changes show once this adapter is notified.
     */
    private final List items;
    private final Context context;

    private final int thumbSize;

    private SelectedPhotoListener listener;

    public SelectedPhotoAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;

        // Converted once at construction and used for both the cell size and the Glide decode
        // size.
        this.thumbSize = ScreenMetrics.dpToPx(74);
    }

    public void bindItem(SelectedPhotoViewHolder holder, int position) {
        MediaItem item = (MediaItem) items.get(position);

        // Glide resizes the image to the thumbnail size
        Glide.with(context)
                .load(item.getUri())
                .placeholder(R.drawable.shape_gallery_default)
                .error(R.drawable.img_pic_fail)
                .override(thumbSize, thumbSize)
                .into(holder.thumbnail);
    }

    @Override
    public SelectedPhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_selected_item_view, parent, false);
        // Both dimensions are thumbSize, so every cell is a square whatever sizes the inflated
        // layout declares.
        view.setLayoutParams(new RecyclerView.LayoutParams(thumbSize, thumbSize));
        return new SelectedPhotoViewHolder(view);
    }




    public void onItemClick(int position) {
        // onClick passes getAdapterPosition() unchecked, so this test drops taps on a cell whose
        // data is being changed.
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onItemRemoved(position);
        }
    }

    public interface SelectedPhotoListener {
        void onItemRemoved(int position);
    }


    public class SelectedPhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView thumbnail;

        public SelectedPhotoViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.bg_icon_image);
            ImageView icon = (ImageView) itemView.findViewById(R.id.item_delete);
            // Only the delete icon listens for clicks; a tap elsewhere on the cell does nothing
            // here.
            icon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            onItemClick(getAdapterPosition());
        }
    }


    @Override
    public void onBindViewHolder(SelectedPhotoViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }



    public void setListener(SelectedPhotoListener listener) {
        this.listener = listener;
    }
}
