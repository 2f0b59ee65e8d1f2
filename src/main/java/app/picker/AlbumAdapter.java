/*
 * Shows media folders in a RecyclerView, one row per FolderInfo, with a Glide-loaded cover image,
 * the folder name and an item-count text. setAlbums swaps in a new list and redraws all rows, and
 * onBindViewHolder hands each row to bindAlbum by position. A tap on a row goes from the view
 * holder's onClick to onAlbumSelected. That method looks up the folder at that position and passes
 * it to the listener given to setListener, and while no listener is set, taps do nothing.
 */
package app.picker;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lannerel.instasizenocrop.R;

import app.media.FolderInfo;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private final Context context;
    /**
     * Starts empty, so getItemCount returns 0 before setAlbums is called; setAlbums then keeps the
     * caller's list object itself rather than a copy.
     */
    private List<FolderInfo> albums;

    private AlbumListener listener;

    public AlbumAdapter(Context context) {
        this.context = context;
        this.albums = new ArrayList<>(1);
    }

    /**
     * The position indexes straight into albums, so it must be below getItemCount(); a recycled
     * row gets its cover, name and count overwritten here.
     */
    public void bindAlbum(AlbumViewHolder holder, int position) {
        FolderInfo folderInfo = albums.get(position);

        Glide.with(context)
                .load(folderInfo.getCoverUri())
                .into(holder.thumbnail);

        holder.albumName.setText(folderInfo.getFolderName());
        holder.albumImageCount.setText(folderInfo.getItemCountText());
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.gallery_album_list_item, parent, false);

        return new AlbumViewHolder(view);
    }

    public void onAlbumSelected(int position) {
        if (listener != null) {
            // The position comes from getAdapterPosition(), so it matches the list as the adapter
            // currently sees it.
            FolderInfo selectedFolder = albums.get(position);
            listener.onAlbumClicked(selectedFolder);
        }
    }

    public void setListener(AlbumListener listener) {
        this.listener = listener;
    }

    /**
     * The list is raw, so its elements are only cast to FolderInfo later, when bindAlbum or
     * onAlbumSelected reads them.
     */
    public void setAlbums(List albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }


    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView thumbnail;
        private final TextView albumName;
        private final TextView albumImageCount;

        AlbumViewHolder(View itemView) {
            super(itemView);

            // One medium-weight sans-serif typeface is created per holder and shared by both text
            // views.
            Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

            this.thumbnail = itemView.findViewById(R.id.image_album_thumbnail);
            albumName = itemView.findViewById(R.id.text_album_name);
            albumImageCount = itemView.findViewById(R.id.text_album_image_count);


            albumImageCount.setTypeface(typeface);
            albumName.setTypeface(typeface);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row whose data is being replaced or removed has no position, and the tap is
            // dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                onAlbumSelected(getAdapterPosition());
            }
        }
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        bindAlbum(holder, position);
    }



    public interface AlbumListener {
        void onAlbumClicked(FolderInfo folderInfo);

    }
}
