/*
 * Loads every qualifying image from the device media store on a background thread and groups the
 * images into albums, then hands the album list to a listener on the main thread. The query runs
 * in queryAlbums, which buckets rows by bucket display name into an insertion-ordered map, with an
 * all-images album first and a Camera album second. The albums list and albumMap come from
 * SessionCache and are cleared and refilled in place on each run. Each album is a FolderInfo whose
 * thumbnail is its first, most recently modified, image.
 */
package app.collage;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Log;

import app.ads.SessionCache;

import app.media.FolderInfo;
import app.media.MediaItem;

import androidx.core.content.ContentResolverCompat;

import com.lannerel.instasizenocrop.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Task to load all image albums from the media store.
 */
public class FolderListTask extends AsyncTask<Void, Void, List> {
	/**
	 * Only _ID, BUCKET_DISPLAY_NAME and DATE_ADDED are read from the cursor below; the other
	 * columns are fetched but unused here.
	 */
	private final static String[] PROJECTION = new String[] {
		MediaStore.MediaColumns._ID,
		MediaStore.MediaColumns.DATA,
		MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
		MediaStore.MediaColumns.DATE_ADDED,
		MediaStore.MediaColumns.SIZE,
		MediaStore.MediaColumns.WIDTH,
		MediaStore.MediaColumns.HEIGHT
	};
	
	/**
	 * Localized key of the album that holds every image; it is inserted into the map first, so it
	 * is always the first album when any image exists.
	 */
	private final String allLabel;
	private Context context;
	private AlbumListener listener;
	
	/**
	 * albums keeps display order and albumMap indexes the same FolderInfo objects by bucket name;
	 * both are taken from SessionCache at construction.
	 */
	private final List albums;
	private final Map albumMap;

	public interface AlbumListener {
		void onAlbumsLoaded(List albums);
	}
	
	public FolderListTask(Context context, AlbumListener listener) {
		this.context = context;
		this.listener = listener;
		this.allLabel = context.getString(R.string.gallery_album_all);
		this.albums = SessionCache.getInstance().getAlbums();
		this.albumMap = SessionCache.getInstance().getAlbumsByName();
	}
	
	/**
	 * Null-safe, and swallows any Throwable from close so a close failure cannot replace the query
	 * result or its exception.
	 */
	private void closeQuietly(Cursor cursor) {
	    try {
	        if (cursor != null) {
	            cursor.close();
	        }
	    } catch(Throwable t) {
	        Log.w("FolderListTask", "fail to close", t);
	    }
	}
	
	protected List queryAlbums(Void ... params) {
		final CancellationSignal cancelSignal = new CancellationSignal();
		Cursor cursor = null;
		Uri uri;
		Uri thumb = null;
		String label = null;
		long id = 0;
		long dateAdded = 0;
		String filter = null;
		
		// Clearing before the query means an empty cursor or an exception leaves both collections
		// empty rather than holding results from an earlier run.
		albumMap.clear();
		albums.clear();
		try {
			// Both filters keep only the five listed MIME types and drop any path containing "/."
			// (hidden files or files in hidden folders); on Q and later, zero-byte rows are also
			// excluded.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
				filter = "(mime_type LIKE 'image/bmp' OR mime_type LIKE 'image/gif' OR mime_type LIKE 'image/jpeg' OR " + 
						"mime_type LIKE 'image/png' OR mime_type LIKE 'image/webp') AND " + "_data NOT LIKE '%/.%'" +
						" AND _size > 0";
			} else {
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				filter = "(mime_type LIKE 'image/bmp' OR mime_type LIKE 'image/gif' OR mime_type LIKE 'image/jpeg' OR " + 
						"mime_type LIKE 'image/png' OR mime_type LIKE 'image/webp') AND " + "_data NOT LIKE '%/.%'";
			}
			// Sorted by modification date, newest first, so each album list starts with its newest
			// image, which becomes the album thumbnail below.
			cursor = ContentResolverCompat.query(context.getContentResolver(), uri, PROJECTION,
					filter, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC", cancelSignal);

			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
				final List all = new ArrayList(cursor.getCount());
				// LinkedHashMap keeps insertion order: the all-images album, then Camera, then
				// other buckets in the order their newest image appears.
				final Map<String, List> itemsByAlbum = new LinkedHashMap<String, List>(50);
				itemsByAlbum.put(allLabel, all);
				// Keep Camera right after the all-images album
				itemsByAlbum.put("Camera", new ArrayList());
				while (cursor.moveToNext()) {
					label = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
					dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));

					// A row with a null bucket name gets a list under the null key, since
					// LinkedHashMap allows null keys.
					List dataItems = itemsByAlbum.get(label);
					if (dataItems == null) {
						dataItems = new ArrayList();
						itemsByAlbum.put(label, dataItems);
					}
					
					// The item URI is always built on EXTERNAL_CONTENT_URI, whichever URI was
					// queried above.
					thumb = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
					MediaItem item = new MediaItem(id, thumb, label, dateAdded, 0);
					dataItems.add(item);
		            // The same MediaItem object is shared by its bucket's list and the all-images
		            // list.
		            all.add(item);
				}
				
				for (Map.Entry<String, List> entry : itemsByAlbum.entrySet()) {
					label = entry.getKey();
					final List items = entry.getValue();
					// Empty lists are skipped, so the reserved Camera slot only becomes an album
					// when at least one Camera image exists.
					if (items.size() > 0) {
						thumb = ((MediaItem) items.get(0)).getUri();
						FolderInfo folder = new FolderInfo(label, thumb, items);
						albums.add(folder);
						albumMap.put(label, folder);
					}
				}
			}
			closeQuietly(cursor);
		} catch (final Exception e) {
			// Any query failure is only logged; the method still returns whatever albums holds,
			// usually an empty list.
			Log.w("FolderListTask", "Exception", e);
		} finally {
			closeQuietly(cursor);
		}
		return albums;
	}
	
	protected void deliverAlbums(List albums) {
		// Passes the shared albums field, which is the same list queryAlbums returned.
		listener.onAlbumsLoaded(this.albums);
	}
	
	@Override
	protected List doInBackground(Void ... params) {
		return queryAlbums(params);
	}
	
	@Override
	protected void onPostExecute(List result) {
		deliverAlbums(result);
	}
}
