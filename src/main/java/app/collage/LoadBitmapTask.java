/*
 * Decodes one image URI to a bitmap at a requested size on a background thread and delivers it to
 * a listener on the main thread. When the caller asks for it and the automatic-background
 * preference is on, it also computes five colors from the bitmap. A cancelled task never calls the
 * listener; a failed decode calls onLoadFailed.
 */
package app.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;

import app.ads.CrashLogger;
import app.ads.DominantColorExtractor;
import app.ads.PaletteExtractor;
import app.ads.PreferenceHelper;
import app.ads.RatingPrompt;

import decoder.BitmapDecoder;

public class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
	private Context context;
	private BitmapListener listener;
	private int size;
	private Uri uri;
	
	/**
	 * Read once from preferences at construction; colors are computed only when this and
	 * computeStats are both true.
	 */
	private boolean analysisEnabled = false;
	/**
	 * Slot 0 holds DominantColorExtractor's color; slots 1 to 4 hold the palette's dominant,
	 * primary, secondary and accent colors. Null means not computed or discarded.
	 */
	private int[] colorStats = null;
	private boolean computeStats;

	public interface BitmapListener {
		void onBitmapLoaded(AsyncTask task, Bitmap bitmap, int[] colorStats);

		void onLoadFailed(AsyncTask task);
	}

	public LoadBitmapTask(Context context, Uri uri, int size, boolean computeStats, BitmapListener listener) {
		this.context = context;
		this.listener = listener;
		this.size = size;
		this.uri = uri;
		this.analysisEnabled = PreferenceHelper.isAutomaticBgFor(context);
		this.computeStats = computeStats;
	}
	
	protected Bitmap loadBitmap(Void... params) {
		final Rect rect = BitmapDecoder.decodeBounds(context, uri);
		// Bounds are decoded first; a zero or negative dimension means the source could not be
		// read, so the task reports failure without a full decode.
		if (rect.width() <= 0 || rect.height() <= 0) {
			return null;
		}
		final Bitmap bitmap = BitmapDecoder.decodeBitmap(context, uri, size, rect);
		if (isCancelled() || bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return null;
		}
		
		try {
			if (computeStats && analysisEnabled) {
				final long start = System.currentTimeMillis();
				DominantColorExtractor dominantExtractor = new DominantColorExtractor(bitmap);
				colorStats = new int[5];
				colorStats[0] = dominantExtractor.getDominantColor();

				// Cancellation is checked again between the two extractors so a cancelled task
				// skips the palette pass.
				if (isCancelled()) {
					return null;
				}

				PaletteExtractor palette = new PaletteExtractor(bitmap);
				colorStats[1] = palette.getDominantColor();
				colorStats[2] = palette.getPrimaryColor();
				colorStats[3] = palette.getSecondaryColor();
				colorStats[4] = palette.getAccentColor();

				final long end = System.currentTimeMillis();
				final long launchCount = PreferenceHelper.getLong(context, "launch_count", 0L);
				// Turn off the automatic background if the first extraction was too slow
				if (end - start > 3000 && launchCount == 0) {
					PreferenceHelper.setAutomaticBg(context, false);
					RatingPrompt.incrementLaunchCount(context);
					colorStats = null;
				}
			}
		} catch (OutOfMemoryError e) {
			CrashLogger.getInstance().recordException(e);
			colorStats = null;
		}
		return bitmap;
	}
	
	protected void deliverBitmap(Bitmap result) {
		// A cancelled task calls neither callback; a null or recycled result goes to onLoadFailed.
		if (isCancelled()) {
			return;
		}
		if (listener != null) {
			if (result != null && !result.isRecycled()) {
				listener.onBitmapLoaded(this, result, colorStats);
			} else {
				listener.onLoadFailed(this);
			}
		}
	}

	@Override
	protected Bitmap doInBackground(Void ... params) {
		return loadBitmap(params);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		deliverBitmap(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
