/*
 * Decodes a list of image URIs, in order, into bitmaps of a requested size on a background thread,
 * and passes the list to a listener on the main thread. The result is all or nothing: a null URI,
 * an unreadable image, a failed decode or cancellation empties the list and stops the loop. An
 * empty list is therefore the failure signal the listener must check for.
 */
package app.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;

import decoder.BitmapDecoder;

import java.util.ArrayList;
import java.util.List;

public class LoadBitmapsTask extends AsyncTask<Void, Void, List> {
	private Context context = null;
	private BitmapsListener listener;
	private int size;
	private List uris;
	/**
	 * This list object itself is returned and delivered, so it holds either one bitmap per URI, in
	 * URI order, or nothing.
	 */
	private List bitmaps = new ArrayList();

	public interface BitmapsListener {
		void onBitmapsLoaded(AsyncTask task, final List bitmaps);
	}

	public LoadBitmapsTask(final Context context, List uris, final int size, final BitmapsListener listener) {
		this.context = context;
		this.listener = listener;
		this.size = size;
		this.uris = uris;
	}
	
	protected List loadBitmaps(Void ... params) {
		// Both uris and context are required; the exception is thrown on the background thread.
		if (uris == null || context == null) {
			throw new IllegalArgumentException("bad argument to LoadBitmapsTask");
		}
				
		for (int i=0; i<uris.size(); i++) {
			// Cancellation is checked before each URI, so a cancel ends the loop with an empty
			// result.
			if (!isCancelled() && uris.get(i) != null) {
				Rect rect = BitmapDecoder.decodeBounds(context, ((Uri) uris.get(i)));
				if (rect.width() > 0 && rect.height() > 0) {
					Bitmap bmp = BitmapDecoder.decodeBitmap(context, ((Uri) uris.get(i)), size, rect);
					if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
						bitmaps.add(bmp);
					} else {
						bitmaps.clear();
						return bitmaps;
					}
				} else {
					bitmaps.clear();
					return bitmaps;
				}
			} else {
				bitmaps.clear();
				return bitmaps;
			}
		}
		return bitmaps;
	}

	protected void deliverBitmaps(final List bitmaps) {
		if (isCancelled()) {
			return;
		}
		// The list is delivered even when empty; the callback is skipped only when cancelled or no
		// listener is set.
		if (listener != null) {
				listener.onBitmapsLoaded(this, bitmaps);
		}
	}

	@Override
	protected List doInBackground(Void ... params) {
		return loadBitmaps(params);
	}

	@Override
	protected void onPostExecute(List list) {
		deliverBitmaps(list);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
