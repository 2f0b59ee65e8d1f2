/*
 * Renders a collage onto a fixed 1920x1920 bitmap on a background thread, saves it as a temporary
 * file and reports the outcome to a listener on the main thread. renderCollage fills the
 * background color and an optional tiled pattern, then draws each item with a matrix that converts
 * its layout values to canvas pixels by dividing by size / 1920, clipped to its frame, and finally
 * draws stickers. writeTempFile then saves canvasBitmap and, when external storage is available,
 * also copies it to the gallery. The listener receives the file and whether that copy was made, or
 * onError when any step fails.
 */
package app.collage;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.os.AsyncTask;
import android.view.View;

import app.ads.DisplayUtils;
import app.ads.ExifHelper;
import app.ads.MatrixUtil;
import app.ads.PreferenceHelper;

import app.image.BitmapUtil;

import app.media.Transform;

import app.storage.BaseStorage;
import app.storage.StorageManager;

import decoder.BitmapDecoder;

import app.options.SaveOptions;

import model.CollageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SaveCollageTask extends AsyncTask<Void, Void, File> {
	/**
	 * Used both as the canvas side and as the size passed to the decoder for each item.
	 */
	private static final int MAX_SIZE = 1920;
	
	private final Context context;
	private final StorageManager storage;
	private final ArrayList items;
	private final List stickers;
	private final Listener listener;
	/**
	 * Side length of the collage in the units used by the items' view, frame, crop and translate
	 * values; it fixes the scale between those values and canvas pixels.
	 */
	private final int size;

	private String patternName = "";
	private boolean externalSaved = false;
    /**
     * Written by renderCollage and read by writeTempFile, so rendering must finish before the file
     * is written.
     */
    private Bitmap canvasBitmap = null;
	
    private final SaveOptions saveOptions = new SaveOptions();
	
	public interface Listener {
		void onError();
		void onSaved(File file, boolean updateGallery);
	}
	
	public SaveCollageTask(Context context, ArrayList items, int size, String pattern, CompressFormat format, List stickers, Listener listener) {
		this.context = context;
		this.size = size;
		this.patternName = pattern;
		this.saveOptions.setFormat(format);
		this.saveOptions.setExif(ExifHelper.createDefaultExifData());
		this.saveOptions.setQuality(PreferenceHelper.getQuality(context));
		this.listener = listener;
		this.items = items;
		this.stickers = stickers;
		this.storage = StorageManager.getInstance();
	}
	
    private void drawStickers(Canvas canvas, float ratio) {
    	final Matrix mMatrix = new Matrix();
    	final RectF mBitmapRect = new RectF();
    	final RectF mCanvasRect = new RectF();
    	final RectF mRect = new RectF();
    	// The sticker box is 60dp converted to canvas pixels; e.g. 60dp at density 2 is 120px, and
    	// with ratio 0.5 the box is 240 canvas pixels.
    	final float mStickerMaxSize = DisplayUtils.dpToPx(context, 60.0F) / ratio;
    	Paint paint = new Paint();
    	Bitmap bitmap = null;

    	paint.setAntiAlias(true);
    	paint.setFilterBitmap(true);
    	
    	for (int i=0; i<stickers.size(); i++) {
    		Transform sticker = (Transform) stickers.get(i);
    		bitmap = BitmapUtil.loadAssetBitmap(context, "stickers/" + sticker.getStickerName());
    		// A sticker whose asset fails to load is skipped and the rest are still drawn.
    		if (bitmap == null) continue;
    		mMatrix.reset();
    		mRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    		mBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    		mCanvasRect.set(0, 0, mStickerMaxSize, mStickerMaxSize);
    		
    		// Fits the sticker inside the box with its aspect ratio kept; mapping mRect gives the
    		// fitted rectangle whose center is the pivot for rotation and scale.
    		mMatrix.setRectToRect(mBitmapRect, mCanvasRect, Matrix.ScaleToFit.CENTER);
    		mMatrix.mapRect(mRect);

    		// The stored rotation is applied negated, about the center of the fitted sticker.
    		mMatrix.postRotate(-sticker.getRotation(), mRect.centerX(), mRect.centerY());
    		mMatrix.postScale(sticker.getScale(), sticker.getScale(), mRect.centerX(), mRect.centerY());
    		float[] trans = sticker.getTranslation();
    		float mTranslateX = MatrixUtil.getTranslation(trans[0], Matrix.MTRANS_X, mMatrix, ratio);
    		float mTranslateY = MatrixUtil.getTranslation(trans[1], Matrix.MTRANS_Y, mMatrix, ratio);
    		mMatrix.postTranslate(mTranslateX, mTranslateY);
    		canvas.drawBitmap(bitmap, mMatrix, paint);
    	}
    }
	
    /**
     * Saves to internal storage when available, otherwise to external private storage, and returns
     * null when neither exists or the save fails. The name is the same on every run: tempPic plus
     * the format's extension.
     */
    private File writeTempFile(SaveOptions params) {
		File output = null;
		String mFilename = "tempPic" + params.getExtension();
		if (storage.isInternalAvailable()) {
			BaseStorage mStorage = storage.getInternalStorage();
			output = mStorage.getOrCreateFile("temp", mFilename);
			if (!mStorage.saveBitmap(output, canvasBitmap, params)) {
				return null;
			}
		} else if (storage.isExternalAvailable()) {
			BaseStorage mStorage = storage.getExternalPrivateStorage();
			output = mStorage.getOrCreateFile("temp", mFilename);
			if (!mStorage.saveBitmap(output, canvasBitmap, params)) {
				return null;
			}
		} else return null;
		
		// The gallery copy depends only on external availability, not on where the temp file went;
		// externalSaved is set without checking the copy's outcome.
		if (storage.isExternalAvailable()) {
			BitmapUtil.saveImageToGallery(context, output, params, storage);
			externalSaved = true;
		}
		return output;
    }
	
	protected File renderCollage(Void... params) {
	    Paint paint = new Paint();
	    Matrix matrix = null;
	    RectF src = null;
	    RectF dst = null;
		Bitmap itemBmp = null;
		Rect drawRect = null;
		Bitmap backBmp = null;
		CollageItem item = null;
		int backColor;
		float scale, boxWidth, boxHeight;
		int itemRotation, itemWidth, itemHeight;
		boolean hFlip, vFlip;
		
		if (PreferenceHelper.isExportFilter()) {
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
		}

		// Square canvas; a failed allocation ends the save with a null result and the listener's
		// onError.
		canvasBitmap = BitmapUtil.createBlankBitmap(new Rect(0, 0, MAX_SIZE, MAX_SIZE));
		if (canvasBitmap == null || canvasBitmap.isRecycled()) {
			return null;
		}
		backColor = PreferenceHelper.getCollageBackgroundColor(context);
		
		Canvas canvas = new Canvas(canvasBitmap);
		canvas.drawColor(backColor);
		
		if (patternName != null && !patternName.isEmpty()) {
			backBmp = BitmapUtil.loadAssetBitmap(context, "patterns/" + patternName);
			if (backBmp != null && !backBmp.isRecycled()) {
				final Paint pBackground = new Paint();
				final BitmapShader shader = new BitmapShader(backBmp, TileMode.REPEAT, TileMode.REPEAT);

				final Matrix matrix1 = new Matrix();
				// Scales the pattern by canvasHeight / 1000, so with the 1920 canvas each tile is
				// drawn 1.92 times its asset size.
				final float scale1 = 1.0f / (1000 / (float) canvasBitmap.getHeight());

				matrix1.setScale(scale1, scale1);
				shader.setLocalMatrix(matrix1);

				pBackground.setShader(shader);
				pBackground.setFilterBitmap(true);
				canvas.drawPaint(pBackground);
			}
		}
		
		// Example: size 960 gives scale 0.5, so dividing an item's view values by it doubles them
		// into canvas pixels.
		scale = (float) size / (float) canvasBitmap.getHeight();
		matrix = new Matrix();
		for (int i=0; i<items.size(); i++) {
			item = (CollageItem) items.get(i);
	        drawRect = BitmapDecoder.decodeBounds(context, item.getUri());
	        int orientation = ExifHelper.getOrientation(context, item.getUri());
	        itemBmp = BitmapDecoder.decodeBitmap(context, item.getUri(), MAX_SIZE, drawRect);
			// One image that fails to decode aborts the whole save with a null result.
			if (itemBmp == null || itemBmp.isRecycled()) {
				return null;
			}
			
			boxWidth = item.getViewWidth() / scale;
			boxHeight = item.getViewHeight() / scale;
			
			// Swap the bitmap dimensions when the image is rotated by 90 or 270 degrees
			itemRotation = orientation / 90;
			itemWidth = itemBmp.getWidth();
			itemHeight = itemBmp.getHeight();
			if (itemRotation % 2 == 1) {
				itemWidth = itemBmp.getHeight();
				itemHeight = itemBmp.getWidth();
			}
			
			// Type 0 fits the image inside the box, keeping the centering offset; type 1 scales it
			// to cover the box. Example for type 1: a 2000x1000 image in a 500x500 box gives
			// 2000*500 > 1000*500, so cropScale is 500/1000 = 0.5 and the width overflows to 1000.
			switch (item.getScaleType()) {
				case 0:
					src = new RectF(0, 0, itemWidth, itemHeight);
					dst = new RectF(0, 0, boxWidth, boxHeight);
					matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
					break;
				
				case 1:
					float cropScale = (itemWidth * boxHeight > itemHeight * boxWidth) ? boxHeight / itemHeight : boxWidth / itemWidth;
					matrix.setScale(cropScale, cropScale);
					break;
			}
			
			// The item's own scale, rotation and flips are applied after the base fit, around the
			// origin.
			matrix.postScale(item.getScale(), item.getScale());
			matrix.postRotate(item.getRotation());
			hFlip = item.isFlippedHorizontally();
			vFlip = item.isFlippedVertically();
			if (hFlip) {
				matrix.postScale(-1, 1);
			}
			if (vFlip) {
				matrix.postScale(1, -1);
			}
			
			float translateX = MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_X);
			float translateY = MatrixUtil.getMatrixValue(matrix, Matrix.MTRANS_Y);
			// Subtracting the current translation makes the final offset exactly the item's
			// translate value in canvas units, replacing any offset the fit produced.
			matrix.postTranslate(item.getTranslateX() / scale - translateX, item.getTranslateY() / scale - translateY);
			
			float mFrameWidth = item.getFrameWidth() / scale;
			float mFrameHeight = item.getFrameHeight() / scale;
			float mFrameLeft = item.getFrameLeft() / scale;
			float mFrameTop = item.getFrameTop() / scale;
			
			float mPaddingLeft = item.getCropLeft() / scale;
			float mPaddingTop = item.getCropTop() / scale;
			float mPaddingRight = item.getCropRight() / scale;
			float mPaddingBottom = item.getCropBottom() / scale;
			
			Configuration config = context.getResources().getConfiguration();
			// Mirrors the frame horizontally for right-to-left layouts, e.g. 1920 - 100 - 500 =
			// 1320 for a frame at left 100 with width 500.
			if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				mFrameLeft = canvasBitmap.getWidth() - mFrameLeft - mFrameWidth;
			}

			matrix.postTranslate(mFrameLeft, mFrameTop);
			canvas.save();
			// Clips to the frame minus its crop insets so the image cannot spill into neighbouring
			// cells; save and restore limit the clip to this item.
			canvas.clipRect(mFrameLeft + mPaddingLeft, mFrameTop + mPaddingTop, mFrameLeft + mFrameWidth - mPaddingRight,
					mFrameTop + mFrameHeight - mPaddingBottom);
			canvas.drawBitmap(itemBmp, matrix, paint);
			canvas.restore();
			
			// Recycling each item after drawing means only one decoded item bitmap is held at a
			// time.
			BitmapUtil.recycleBitmap(itemBmp);
		}
		
		if (stickers != null && stickers.size() > 0) {
			canvas.save();
			canvas.clipRect(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
			drawStickers(canvas, scale);
		}

		return writeTempFile(saveOptions);
	}
	
	protected void deliverResult(File file) {
		// A null file, from any failed step, becomes onError; otherwise the listener learns
		// whether a gallery copy was attempted.
		if (listener != null) {
			if (file != null) {
				listener.onSaved(file, externalSaved);
			} else {
				listener.onError();
			}
		}
	}
	
	@Override
	protected File doInBackground(Void ... params) {
		return renderCollage(params);
	}
	
	@Override
	protected void onPostExecute(File result) {
		deliverResult(result);
	}
}
