/*
 * Shows picked pictures and an add button in one grid of square cells, choosing each cell's look
 * from PickerItem.getType(). A PICTURE cell loads its image with Glide and shows a delete button,
 * while an ADD_BUTTON cell shows only the add label. A tap on the delete button runs onItemClick
 * and then the listener's onDeleteItem with the position. A tap on the add label runs
 * triggerAddPicture and then onAddPicture. The adapter changes its list only in setItems, and
 * setThumbSize, which sets cell and decode size, needs to run before cells are created.
 */
package app.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lannerel.instasizenocrop.R;

import app.ads.ScreenMetrics;
import app.media.PickerItem;

import java.util.ArrayList;
import java.util.List;

public class SelectedPictureAdapter extends RecyclerView.Adapter<SelectedPictureAdapter.SelectedPictureViewHolder> {

    private final Context context;
    private SelectedPictureListener listener;

    /**
     * Owned by the adapter: setItems clears and refills this list, so the caller's list is copied
     * into it, not kept.
     */
    private List items;
    /**
     * 0 until setThumbSize runs.
     */
    private int thumbSize;

    public SelectedPictureAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>(6);
    }

    public void triggerAddPicture() {
        if (listener != null) {
            listener.onAddPicture();
        }
    }

    public void bindItem(SelectedPictureViewHolder holder, int position) {
        PickerItem item = (PickerItem) items.get(position);
        // Each branch sets the visibility of all three views because a recycled cell may last have
        // shown the other type.
        switch (item.getType()) {
            case PICTURE:
                // INVISIBLE keeps the hidden views' space, so the cell layout does not shift
                // between types.
                holder.addLabel.setVisibility(View.INVISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.thumbnail.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(item.getUri())
                        .placeholder(R.drawable.shape_gallery_default)
                        .error(R.drawable.img_pic_fail)
                        .override(thumbSize)
                        .into(holder.thumbnail);
                break;
            case ADD_BUTTON:
                holder.addLabel.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.INVISIBLE);
                holder.thumbnail.setVisibility(View.INVISIBLE);
                break;
        }

    }

    @Override
    public SelectedPictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ConstraintLayout itemView = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selected_picture_item, parent, false);

        // For example, after setThumbSize(4) each cell is as wide as one of four columns and just
        // as tall.
        itemView.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
        return new SelectedPictureViewHolder(itemView);
    }


    public void onItemClick(int position) {
        // getAdapterPosition() returns NO_POSITION while the cell's data is being changed, and
        // such taps are dropped.
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onDeleteItem(position);
        }
    }

    public interface SelectedPictureListener {
        void onAddPicture();

        void onDeleteItem(int position);
    }


    public class SelectedPictureViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnail;
        private final TextView addLabel;
        private final ImageView deleteButton;

        public SelectedPictureViewHolder(ConstraintLayout itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(R.id.thumbnail);
            addLabel = itemView.findViewById(R.id.add_picture_text_label);
            deleteButton = itemView.findViewById(R.id.item_delete);
            // The delete button reports the cell's position, while the add label needs no
            // position.
            deleteButton.setOnClickListener(this::onDeleteButtonClicked);
            addLabel.setOnClickListener(this::onAddLabelClicked);
        }

        private void onDeleteButtonClicked(View view) {
            onItemClick(getAdapterPosition());
        }

        private void onAddLabelClicked(View view) {
            triggerAddPicture();
        }
    }


    @Override
    public void onBindViewHolder(SelectedPictureViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public void setListener(SelectedPictureListener listener) {
        this.listener = listener;
    }

    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Takes a column count; the stored value is the per-column width.
     */
    public void setThumbSize(int columns) {
        this.thumbSize = ScreenMetrics.getWidthPerColumn(columns);
    }
}
