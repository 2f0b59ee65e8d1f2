/*
 * Shows media items as a grid of square, center-cropped Glide thumbnails and reports taps to a
 * GridListener. setThumbSize turns a column count into the cell width, and that width sets both
 * the cell layout params and the Glide decode size, so it needs to run before cells are created.
 * Each load carries a GlideRequestListener that adds items whose thumbnail failed to failedItems.
 * onItemClick reads that set to report such items as deselected instead of selected. setItems
 * copies the new list, redraws, and scrolls back to the top while the adapter is attached.
 */
package app.picker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lannerel.instasizenocrop.R;

import app.ads.ScreenMetrics;
import app.media.MediaItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {

    /**
     * Filled by GlideRequestListener.onLoadFailed and not emptied anywhere in this class, so an
     * item that failed once keeps being reported as deselected, also after setItems; membership
     * follows MediaItem's equals and hashCode.
     */
    private final Set<MediaItem> failedItems;
    private final Context context;
    private boolean selectMode = false;

    private GridListener listener;

    private List items;
    /**
     * Stays 0 until setThumbSize runs; both the cell size and the Glide override read it.
     */
    private int thumbSize;
    /**
     * Set on attach and cleared on detach, so setItems reaches a layout manager only while the
     * adapter is attached.
     */
    private RecyclerView recyclerView;


    public GridAdapter(Context context) {
        this.context = context;
        this.failedItems = new HashSet<>(20);
        this.items = new ArrayList<>(1);
    }

    public void bindItem(GridViewHolder holder, int position) {
        MediaItem item = (MediaItem) items.get(position);
        // Single-argument override asks Glide for a square of thumbSize, matching the square cell;
        // the placeholder shows while loading and the error drawable after a failure.
        Glide.with(context)
                .load(item.getUri())
                .placeholder(R.drawable.shape_gallery_default)
                .error(R.drawable.img_pic_fail)
                .listener(new GlideRequestListener(item))
                .centerCrop()
                .override(thumbSize)
                .into(holder.thumbnail);
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item, parent, false);
        // Width and height are both thumbSize, so, for example, after setThumbSize(3) each cell is
        // as wide as one of three columns and just as tall.
        itemView.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
        itemView.setClickable(true);
        return new GridViewHolder(itemView);
    }

    /**
     * An item in failedItems (its thumbnail failed to load) is reported as deselected, and any
     * other as selected. In select mode the clicked cell is rebound before the listener is told.
     */
    public void onItemClick(int position) {
        if (listener != null) {
            MediaItem item = (MediaItem) items.get(position);
            // The size check only skips the hash lookup while no load has failed; the outcome
            // equals contains alone.
            if (failedItems.size() > 0 && failedItems.contains(item))
                listener.onItemDeselected(item);
            else {
                if (selectMode)
                    notifyItemChanged(position);
                listener.onItemSelected(item);
            }
        }
    }


    public void setItems(List items) {
        // Copied, so later changes to the caller's list do not reach the grid until setItems is
        // called again.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();

        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager != null) {
                // Returns to the first item so a new list is shown from its start rather than at
                // the previous scroll offset.
                layoutManager.scrollToPosition(0);
            }
        }
    }

    public void setListener(GridListener listener) {
        this.listener = listener;
    }

    public void setThumbSize(int columns) {
        // Cells that already exist keep the layout size they were created with; only newly bound
        // loads and new cells use the new value.
        this.thumbSize = ScreenMetrics.getWidthPerColumn(columns);
    }

    public interface GridListener {
        void onItemSelected(MediaItem item);
        void onItemDeselected(MediaItem item);
    }


    public class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView thumbnail;

        public GridViewHolder(RelativeLayout itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbImage);
        }

        @Override
        public void onClick(View v) {
            // A cell whose data is being replaced or removed has no position, and the tap is
            // dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                onItemClick(getAdapterPosition());
            }
        }
    }

    private class GlideRequestListener implements RequestListener<Drawable> {
        private final MediaItem item;

        public GlideRequestListener(MediaItem item) {
            this.item = item;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Recording the item makes a later tap report it as deselected; returning false lets
            // Glide still show the error drawable.
            failedItems.add(item);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Returning false lets Glide put the drawable on the view as usual.
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }


    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
