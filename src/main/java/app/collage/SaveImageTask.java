/*
 * Renders an edited photo on a background thread and writes it to a temporary image file.
 * doInBackground calls renderToFile, which decodes the original at a size limited by preferences
 * and filter limits, optionally runs it through a GPU filter chain, and then draws an output
 * bitmap in this order: fill color, background, pattern, transformed photo, texts, stickers. The
 * fields sourceBitmap and outputBitmap carry images between these steps, so drawBackground and
 * drawPattern rely on renderToFile having set them first. saveTempFile writes the result, with
 * rebuilt EXIF if enabled, and onPostExecute reports the file or the failure to the Callback on
 * the main thread.
 */
package app.collage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.renderscript.RenderScript;

import app.ads.CrashLogger;
import app.ads.DisplayUtils;
import app.ads.ExifHelper;
import app.ads.GpuFilterUtil;
import app.ads.MatrixUtil;
import app.ads.PreferenceHelper;

import app.image.BitmapUtil;

import app.storage.BaseStorage;
import app.storage.StorageManager;

import app.styleables.TextOverlay;

import app.media.ImageEditState;
import app.media.Transform;

import decoder.BitmapDecoder;
import app.options.SaveOptions;
import app.util.RandomUtils;
import app.blur.BlurScript;
import app.exif.ExifData;
import app.filter.FilterOptions;
import app.filter.ImageFilterChain;
import app.render.FilterRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Publishes no progress; the File result is null whenever any step fails, and notifyResult turns
 * that into onFailure.
 */
public class SaveImageTask extends AsyncTask<Void, Integer, File> {

    private final Context context;

    /**
     * Edit state read by every drawing step; renderToFile also releases its frame set once the
     * filter has run.
     */
    private ImageEditState options = null;

    /**
     * Canvas target created in renderToFile; drawPattern reads its size, and saveTempFile and the
     * EXIF thumbnail read its pixels.
     */
    private Bitmap outputBitmap = null;

    /**
     * The decoded photo, replaced by the filtered bitmap when a filter runs; drawBackground may
     * read it, so it must stay unrecycled until the main photo is drawn.
     */
    private Bitmap sourceBitmap = null;

    private final StorageManager storage;

    /**
     * Used only for drawing the main photo; smoothing is enabled once at construction when the
     * export-filter preference is on.
     */
    private final Paint paint = new Paint();

    private final Callback listener;

    /**
     * Set to true only when the temp file was written to external private storage, and passed to
     * onSuccess.
     */
    private boolean wroteExternal = false;

    /**
     * Both methods are called from onPostExecute, so they run on the main thread.
     */
    public interface Callback {

        void onSuccess(File file, boolean wroteExternal);

        void onFailure();

    }

    public SaveImageTask(Context context, ImageEditState options, Callback listener) {
        this.context = context;
        this.listener = listener;
        this.options = options;
        this.storage = StorageManager.getInstance();
        if (PreferenceHelper.isExportFilter()) {
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
        }
    }

    /**
     * Each sticker asset is loaded, fitted centered into a square pad, rotated by its negated
     * angle and scaled about the fitted center, then translated by its preview position after
     * mapping it through the edit transform. setRectToRect replaces the whole matrix, so reusing
     * stickerMatrix does not carry one sticker's transform into the next.
     */
    private void drawStickers(final Canvas canvas, final float scale) {
        final Matrix stickerMatrix = new Matrix();

        final Matrix stickerScaleMatrix = options.getTransform();

        final RectF srcRect = new RectF();

        final RectF padRect = new RectF();

        final List<Transform> stickerOptions = options.getStickers();

        // 60dp in preview pixels divided by scale gives output pixels; for example 180px at
        // density 3 with scale 0.5 becomes a 360px pad.
        final int padSize = (int) (DisplayUtils.dpToPx(context, 60) / scale);

        padRect.set(0, 0, padSize, padSize);

        Bitmap b;

        final Paint paint = new Paint();

        paint.setAntiAlias(true);

        paint.setFilterBitmap(true);

        for (int i = 0, count = stickerOptions.size(); i < count; i++) {
            Transform option = stickerOptions.get(i);

            String stickerName = "stickers/" + option.getStickerName();
            b = BitmapUtil.loadAssetBitmap(context, stickerName);
            if (b != null) {
                srcRect.set(0, 0, b.getWidth(), b.getHeight());
                stickerMatrix.setRectToRect(srcRect, padRect, Matrix.ScaleToFit.CENTER);
                // After mapping, srcRect is the fitted box inside the pad, and its center is the
                // pivot for both the rotation and the scale.
                stickerMatrix.mapRect(srcRect);
                stickerMatrix.postRotate(-option.getRotation(), srcRect.centerX(), srcRect.centerY());
                stickerMatrix.postScale(option.getScale(), option.getScale(), srcRect.centerX(), srcRect.centerY());
                float p[] = option.getTranslation();
                // mapPoints writes the mapped coordinates back into p in place.
                stickerScaleMatrix.mapPoints(p);
                float transX = MatrixUtil.getTranslation(p[0], Matrix.MTRANS_X, stickerMatrix, scale);
                float transY = MatrixUtil.getTranslation(p[1], Matrix.MTRANS_Y, stickerMatrix, scale);
                stickerMatrix.postTranslate(transX, transY);
                canvas.drawBitmap(b, stickerMatrix, paint);
                // Recycled right after drawing because each call loads the asset again.
                BitmapUtil.recycleBitmap(b);
            }
        }
    }

    /**
     * Each text is anchored at its bounds' bottom-left corner, mapped through the edit transform,
     * inset by 10dp, and divided by scale to reach output pixels; for example left 100, padding 30
     * and scale 0.5 give x = (100 + 30) / 0.5 = 260 before the transform.
     */
    private void drawTexts(final Canvas c, final float scale) {
        float padding = DisplayUtils.dpToPx(context, 10);
        final float ct[] = new float[2];
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Matrix txtMat = options.getTransform();
        ArrayList<TextOverlay> texts = options.getTexts();
        for (TextOverlay text : texts) {
            // getTextSize is in preview pixels already, so it is only brought to output pixels.
            float textSize = text.getTextSize() / scale;
            paint.setTextSize(textSize);
            paint.setColor(text.getColor());
            paint.setTypeface(text.getTypeface());
            ct[0] = text.getBounds().left;
            ct[1] = text.getBounds().bottom;
            txtMat.mapPoints(ct);
            c.drawText(text.getText(), (ct[0] + padding) / scale, (ct[1] - padding) / scale, paint);
        }
    }

    /**
     * Chooses the background source: a separate background image from its URI, or else the photo
     * itself, downsized when blur is on. recycle is true only for bitmaps this method created; in
     * the unblurred case sourceBitmap is used directly and left alone because renderToFile still
     * draws it.
     */
    @SuppressLint("NewApi")
    private void drawBackground(final Canvas c) {
        try {
            Bitmap src;

            Uri srcUri;

            Rect srcRect;

            int orientation = 0;

            boolean recycle = false;

            if (options.getBackgroundUri() != null) {
                srcUri = options.getBackgroundUri();
                srcRect = BitmapDecoder.decodeBounds(context, srcUri);
                orientation = ExifHelper.getOrientation(context, srcUri);
                recycle = true;
                // Without blur, the decode is bounded only by the canvas's longer edge.
                if (options.getBlur() == 0) {
                    src = BitmapDecoder.decodeBitmap(context,
                            srcUri,
                            Math.max(c.getWidth(), c.getHeight()),
                            srcRect);
                } else {
                    // Blurred backgrounds are decoded smaller; if getScaleFactor returned 4 for a
                    // 4000px edge, maxEdge would be 1000.
                    int oMaxEdge = Math.max(srcRect.width(),
                            srcRect.height());
                    int maxEdge = (int) (oMaxEdge
                            / RandomUtils.getScaleFactor(oMaxEdge));
                    src = BitmapDecoder.decodeBitmap(context,
                            srcUri,
                            maxEdge,
                            srcRect);
                }
            } else if (options.getBlur() == 0) {
                src = sourceBitmap;
            } else {
                float scale = RandomUtils.getScaleFactor(Math.max(sourceBitmap.getWidth(),
                        sourceBitmap.getHeight()));
                int scaleWidth = (int) (sourceBitmap.getWidth() / scale);

                int scaleHeight = (int) (sourceBitmap.getHeight() / scale);
                // When no shrinking is needed, a copy is taken so the blur step works on a bitmap
                // other than sourceBitmap.
                if (sourceBitmap.getWidth() == scaleWidth && sourceBitmap.getHeight() == scaleHeight) {
                    src = BitmapUtil.copyBitmap(sourceBitmap);
                    recycle = true;
                } else {
                    src = Bitmap.createScaledBitmap(sourceBitmap,
                            scaleWidth, scaleHeight, true);
                    recycle = true;
                }
            }

            if (src == null) {
                return;
            }

            // On API 26 and above, half-float bitmaps are copied to ARGB_8888 before blurring; a
            // null copy ends the method without drawing a background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (options.getBlur() > 0 && src.getConfig() == Bitmap.Config.RGBA_F16) {
                    src = src.copy(Bitmap.Config.ARGB_8888, true);
                    if (src == null) {
                        return;
                    }
                }
            }

            RectF dstRect = new RectF(0, 0, c.getWidth(), c.getHeight());

            RectF inRect = new RectF(0, 0, src.getWidth(), src.getHeight());

            Matrix mat = new Matrix();

            // Fits the source to the canvas taking its EXIF orientation into account, then applies
            // the edit rotation and flips around the canvas center.
            MatrixUtil.setRotatedFit(mat, inRect, dstRect, orientation);

            mat.postRotate(options.getRotation(), dstRect.centerX(), dstRect.centerY());

            MatrixUtil.applyFlip(mat,
                    dstRect,
                    options.getRotation(),
                    options.getFlipHorizontal(),
                    options.getFlipVertical());

            if (options.getBlur() > 0) {
                // A null config means a format outside the public configs, so a mutable ARGB_8888
                // copy is blurred instead.
                if (src.getConfig() == null) {
                    Bitmap b = src.copy(Bitmap.Config.ARGB_8888, true);
                    if (b == null) {
                        return;
                    }
                    src.recycle();
                    src = b;
                }

                // A RenderScript context is created for each blur and destroyed afterwards; a
                // failure while destroying is recorded and logged but does not stop the draw.
                RenderScript rs = RenderScript.create(context);
                BlurScript rsb = new BlurScript(rs);
                rsb.blur(options.getBlur(), src);
                try {
                    rsb.destroy();
                    rs.destroy();
                } catch (Exception exc) {
                    CrashLogger.getInstance().recordException(exc);
                    Log.w("SaveImageTask", "Renderscript destroy failed", exc);
                }
            }

            Paint p = new Paint();

            p.setAntiAlias(true);

            p.setFilterBitmap(true);

            c.drawBitmap(src, mat, p);

            if (recycle) {
                BitmapUtil.recycleBitmap(src);
            }
        } catch (OutOfMemoryError oom) {
            CrashLogger.getInstance().recordException(oom);
            Log.e("SaveImageTask", "Blur:OutOfMemoryError", oom);
        }
    }

    /**
     * Writes to a fixed name in the "temp" folder, preferring external private storage and falling
     * back to internal storage. It returns null if neither is available or the write fails. The
     * gallery copy depends only on internal storage being available, whichever location received
     * the temp file.
     */
    private File saveTempFile(SaveOptions saveOptions) {
        String fileName = "tempPic" + saveOptions.getExtension();
        File tmpFile;
        if (storage.isExternalAvailable()) {
            BaseStorage appStorage = storage.getExternalPrivateStorage();
            tmpFile = appStorage.getOrCreateFile("temp", fileName);
            if (!appStorage.saveBitmap(tmpFile, outputBitmap, saveOptions)) {
                return null;
            }
            wroteExternal = true;
        } else if (storage.isInternalAvailable()) {
            BaseStorage appStorage = storage.getInternalStorage();
            tmpFile = appStorage.getOrCreateFile("temp", fileName);
            if (!appStorage.saveBitmap(tmpFile, outputBitmap, saveOptions)) {
                return null;
            }
        } else {
            return null;
        }
        if (storage.isInternalAvailable()) {
            BitmapUtil.saveImageToGallery(context, tmpFile, saveOptions, storage);
        }

        return tmpFile;
    }

    /**
     * Tiles a pattern asset across the whole canvas. The tile scale is outputWidth / 750, so a
     * 1500px-wide output draws each tile at twice its size. One named asset is instead stretched
     * with FILL to a square whose sides equal the output height. Out-of-memory and
     * IllegalArgumentException leave the canvas as it was.
     */
    private void drawPattern(Canvas c) {
        try {
            Bitmap srcBmp = BitmapUtil.loadAssetBitmap(context, "patterns/" + options.getPattern());
            if (srcBmp != null) {
                BitmapShader shader = new BitmapShader(srcBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Matrix m = new Matrix();
                float scale = 1 / (750.0F / (outputBitmap.getWidth()));
                if (options.getPattern().equalsIgnoreCase("69.jpg")) {
                    m.setRectToRect(new RectF(0, 0, srcBmp.getWidth(), srcBmp.getHeight()),
                            new RectF(0, 0, outputBitmap.getHeight(), outputBitmap.getHeight()),
                            Matrix.ScaleToFit.FILL);
                } else {
                    m.setScale(scale, scale);
                }
                shader.setLocalMatrix(m);

                Paint paint = new Paint();
                paint.setShader(shader);
                paint.setFilterBitmap(true);

                c.drawPaint(paint);
                BitmapUtil.recycleBitmap(srcBmp);
            }
        } catch (final OutOfMemoryError er) {
            CrashLogger.getInstance().recordException(er);
            Log.e("SaveImageTask", "Pattern:OutOfMemoryError", er);
        } catch (final IllegalArgumentException er) {
            CrashLogger.getInstance().recordException(er);
            Log.e("SaveImageTask", "IllegalArgumentException", er);
        }
    }

    /**
     * Returns null as soon as any decode, filter, allocation or save step fails.
     */
    protected File renderToFile(Void... params) {
        if (options == null || options.getOriginalUri() == null || context == null) {
            return null;
        }

        Uri srcUri = options.getOriginalUri();

        // The GPU filter runs only when the frame set is non-empty.
        boolean applyFilter = !options.getFrameSet().isEmpty();

        boolean resize = PreferenceHelper.isPicResizing();

        Rect srcRect = BitmapDecoder.decodeBounds(context, srcUri);
        int maxEdge;
        // The edge limit is the original's longer edge, or 1080 when the resize preference is on.
        if (!resize) {
            maxEdge = Math.max(srcRect.width(), srcRect.height());
        } else {
            maxEdge = 1080;
        }

        if (applyFilter) {
            // Filtered images are kept within the filters' size limit
            // (GpuFilterUtil.getMaxTextureSize).
            maxEdge = Math.min(maxEdge, GpuFilterUtil.getMaxTextureSize(context));
        }

        // With a background or pattern the limit is capped at 1920 before the aspect mode is
        // applied; for example a 4000x3000 original without resizing passes 1920.
        maxEdge = BitmapUtil.calculateMaxSize(srcRect,
                options.hasBackground() || options.getPattern() != null ? Math.min(maxEdge, 1920) : maxEdge,
                options.getAspectMode());
        if (maxEdge <= 0) {
            return null;
        }
        sourceBitmap = BitmapDecoder.decodeBitmap(context, srcUri, maxEdge, srcRect);

        if (sourceBitmap == null
                || sourceBitmap.isRecycled()
                || sourceBitmap.getWidth() <= 0
                || sourceBitmap.getHeight() <= 0) {
            return null;
        }

        // The order matters: filters are set on the chain, the chain on the renderer, then the
        // image, and only then is the result read. After that the frame set, the chain and the
        // renderer are released.
        if (applyFilter) {
            ImageFilterChain filter = new ImageFilterChain(context, new FilterOptions(), true);

            final FilterRenderer render = new FilterRenderer(sourceBitmap.getWidth(), sourceBitmap.getHeight());

            filter.setFilter(options.getFrameSet());

            render.setFilterChain(filter);

            filter.setImage(sourceBitmap, true);

            sourceBitmap = render.getBitmap();

            options.getFrameSet().release();

            filter.destroy();

            render.destroy();
            if (sourceBitmap == null) {
                return null;
            }
        }

        // dstRect is reset to the actual bitmap size so the fit below uses the real output
        // dimensions.
        Rect dstRect = BitmapUtil.getOrientedBounds(sourceBitmap, options);

        outputBitmap = BitmapUtil.createBlankBitmap(dstRect);

        if (outputBitmap == null || outputBitmap.isRecycled()) {
            return null;
        }

        dstRect.set(0, 0, outputBitmap.getWidth(), outputBitmap.getHeight());

        Canvas canvas = new Canvas(outputBitmap);

        // The fill color shows wherever the background, pattern and photo leave gaps.
        canvas.drawColor(PreferenceHelper.getBackgroundColor(context));

        RectF abRect = new RectF();

        RectF inRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

        RectF exRect = new RectF(dstRect);

        // abRect is the source rect rotated by the absolute rotation angle
        Matrix mat = new Matrix();

        // The source is rotated by the absolute angle only to measure its rotated bounding box.
        // That box is fitted centered into the output, and preRotate then turns the image inside
        // it by the signed angle, as the preview and the background do. For example, 4000x3000 at
        // 90 degrees gives a 3000x4000 box to fit.
        mat.setRotate(Math.abs(options.getRotation()), inRect.centerX(), inRect.centerY());

        mat.mapRect(abRect, inRect);

        mat.setRectToRect(abRect, exRect, Matrix.ScaleToFit.CENTER);

        mat.preRotate(options.getRotation(), inRect.centerX(), inRect.centerY());

        // postScale applies the user zoom about the output origin, after the fit.
        mat.postScale(options.getScale(), options.getScale());

        MatrixUtil.applyFlip(mat,
                inRect,
                options.getRotation(),
                options.getFlipHorizontal(),
                options.getFlipVertical());

        // Ratio of preview width to output width, for example 1080 / 2160 = 0.5; it converts
        // preview-space offsets, text sizes and sticker pads to output pixels.
        float scale = options.getPreviewWidth() / (float) outputBitmap.getWidth();

        mat.postTranslate(MatrixUtil.getTranslation(options.getTranslateX(), Matrix.MTRANS_X, mat, scale),
                MatrixUtil.getTranslation(options.getTranslateY(), Matrix.MTRANS_Y, mat, scale));

        // Background and pattern are drawn before the photo so the photo lies on top, and before
        // sourceBitmap is recycled because drawBackground may read it.
        if (options.hasBackground()) {
            drawBackground(canvas);
        }

        if (options.getPattern() != null && !options.getPattern().isEmpty()) {
            drawPattern(canvas);
        }

        canvas.drawBitmap(sourceBitmap, mat, paint);

        // sourceBitmap is unusable from here on; texts and stickers do not need it.
        BitmapUtil.recycleBitmap(sourceBitmap);

        if (options.getTexts() != null && !options.getTexts().isEmpty()) {
            drawTexts(canvas, scale);
        }

        if (options.getStickers() != null && options.getStickers().size() > 0) {
            drawStickers(canvas, scale);
        }

        SaveOptions saveOptions = options.getSaveOptions();

        // EXIF is read from the original, then size, software, description, orientation 0, the
        // current time in the default zone, and a thumbnail of the output replace its values
        // before being attached to the save options.
        if (saveOptions.isExifEnabled()) {
            long ts = new Date().getTime();
            TimeZone tz = TimeZone.getDefault();
            ExifData exif = ExifHelper.readExifData(context, options.getOriginalUri());
            exif.addTag(exif.createTag(ExifData.TAG_IMAGE_WIDTH, outputBitmap.getWidth()));
            exif.addTag(exif.createTag(ExifData.TAG_IMAGE_HEIGHT, outputBitmap.getHeight()));
            String agent = "Square InstaPic (Android)";
            exif.addTag(exif.createTag(ExifData.TAG_SOFTWARE, agent));
            String comment = "Made with Square InstaPic";
            exif.addTag(exif.createTag(ExifData.TAG_IMAGE_DESCRIPTION, comment));
            exif.addTag(exif.createTag(ExifData.TAG_ORIENTATION, 0));
            exif.addTimestamp(ts);
            exif.addDateTimeTag(ExifData.TAG_DATE_TIME_ORIGINAL, ts, tz);
            exif.addDateTimeTag(ExifData.TAG_DATE_TIME, ts, tz);
            exif.addDateTimeTag(ExifData.TAG_DATE_TIME_DIGITIZED, ts, tz);
            ExifHelper.createThumbnail(exif, outputBitmap);
            saveOptions.setExif(exif);

        }

        return saveTempFile(saveOptions);
    }

    /**
     * A null file means failure; with no listener the result is dropped.
     */
    protected void notifyResult(File tmpFile) {
        if (listener != null) {
            if (tmpFile != null) {
                listener.onSuccess(tmpFile, wroteExternal);
            } else {
                listener.onFailure();
            }
        }
    }

    /**
     * Runs the whole render and save off the main thread.
     */
    @Override
    protected File doInBackground(Void... params) {
        return renderToFile(params);
    }

    /**
     * Runs on the main thread with doInBackground's result.
     */
    @Override
    protected void onPostExecute(File tmpFile) {
        notifyResult(tmpFile);
    }
}
