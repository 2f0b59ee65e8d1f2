/*
 * Bitmap helpers for sizing images against free memory, creating, copying and rotating bitmaps,
 * resolving MIME types, and copying a finished file into the shared pictures collection.
 * calculateMaxSize builds its memory estimate on getBitmapByteCount, copyBitmap goes through
 * copyWithConfig, and getMimeType falls back to getMimeTypeFromPath for file URIs. Several
 * allocating methods catch OutOfMemoryError or IllegalArgumentException, report it to CrashLogger
 * and the log, and return null instead of throwing. The class holds no state, so its static
 * methods can be called in any order.
 */
package app.image;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.ads.CrashLogger;
import app.ads.MemoryInfo;

import app.storage.ExternalStorage;
import app.storage.StorageManager;

import app.media.ImageEditState;

import app.options.SaveOptions;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BitmapUtil {
   /**
    * Four bytes per pixel, as for ARGB_8888; e.g. 2000x1500 gives 12,000,000.
    */
   public static long getBitmapByteCount(int width, int height) {
      return width * height * 4;
   }

   /**
    * Null is accepted, and a failing close is only logged as a warning, so it can sit in a finally
    * block without replacing the method's own result.
    */
   private static void closeQuietly(Closeable closeable) {
      if (closeable != null) {
         try {
            closeable.close();
         } catch (IOException e) {
            Log.w("BitmapUtil", "fail to close", e);
         }
      }

   }

   /**
    * Fits the request inside maxSize with its aspect ratio kept, then shrinks the width in 50 px
    * steps until the memory estimate fits. Returns the longer side, or zero or less when no width
    * fits. E.g. 4000x3000 with maxSize 2000 starts at 2000x1500.
    */
   public static int calculateMaxSize(Rect requestSize, int maxSize, int method) {
      int width = requestSize.width();
      int height = requestSize.height();
      // Height per unit of width, kept so each 50 px width step below preserves the image's shape.
      float aspectRatio = (float)height / width;
      int desiredWidth;
      int desiredHeight;
      // A request already inside maxSize is kept; otherwise the longer side becomes maxSize, e.g.
      // 3000x4000 with maxSize 2000 gives 1500x2000.
      if (width <= maxSize && height <= maxSize) {
         desiredWidth = width;
         desiredHeight = height;
      } else if (width > height) {
         desiredWidth = maxSize;
         desiredHeight = (int)(height * ((float)maxSize / width));
      } else {
         desiredWidth = (int)(width * ((float)maxSize / height));
         desiredHeight = maxSize;
      }

      long availableMemory = MemoryInfo.getAvailableMemory();

      // Shrink until the bitmap, its working copy and 5 MB of headroom fit into the available memory
      long estimatedMemory;
      do {
         // Method 0 budgets the second buffer as a square of the longer side, e.g. 2000x1500 needs
         // 2000*2000*4 = 16,000,000 bytes; any other method budgets a same-size copy, 12,000,000
         // bytes.
         if (method == 0) {
            estimatedMemory = (long)Math.pow(Math.max(desiredWidth, desiredHeight), 2.0) * 4L;
         } else {
            estimatedMemory = getBitmapByteCount(desiredWidth, desiredHeight);
         }

         // A non-positive availableMemory ends the loop at once, so the fitted size is returned
         // without shrinking.
         if (getBitmapByteCount(desiredWidth, desiredHeight) + estimatedMemory + 5242880L < availableMemory || availableMemory <= 0L) {
            break;
         }

         desiredWidth -= 50;
         // Height is rederived from the new width, e.g. ratio 0.75 and width 1950 give 1462.
         desiredHeight = (int)(desiredWidth * aspectRatio);
      } while(desiredWidth > 0);

      return Math.max(desiredWidth, desiredHeight);
   }

   public static Bitmap copyWithConfig(Bitmap bitmap, Bitmap.Config config) {
      return bitmap.copy(config, true);
   }

   public static Bitmap createBlankBitmap(Rect outputSize) {
      // Non-positive sizes throw here, unlike the allocation failures below, which retry or return
      // null.
      if (outputSize.width() > 0 && outputSize.height() > 0) {
         int width = outputSize.width();
         int height = outputSize.height();
         float aspectRatio = (float)height / width;
         boolean retry = true;
         Bitmap bitmap = null;

         // Each OutOfMemoryError drops the width by 50 and rederives the height; once a side
         // reaches zero or less, createBitmap throws IllegalArgumentException and the method
         // returns null, so the loop always ends with a bitmap or null.
         while(retry) {
            try {
               bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
               retry = false;
            } catch (OutOfMemoryError e) {
               width -= 50;
               height = (int)(width * aspectRatio);
               Log.w("BitmapUtil", "OutOfMemoryError, Try new bitmap size: " + width + "x" + height);
            } catch (IllegalArgumentException e) {
               CrashLogger.getInstance().recordException(e);
               Log.e("BitmapUtil", "IllegalArgumentException", e);
               return null;
            }
         }

         return bitmap;
      } else {
         throw new IllegalArgumentException("width and height must be > 0");
      }
   }

   public static float getRotatedAspectRatio(int width, int height, float rotation) {
      // An odd quarter turn swaps the sides: 90 gives 1.0 and 270 gives 1.0 after mod 2, so
      // height/width; 0, 180 and non-multiples of 90 such as 45 keep width/height.
      return (rotation / 90.0F) % 2.0F == 1.0F ? (float)height / width : (float)width / height;
   }

   /**
    * Returns null when the asset cannot be opened; the stream is closed on both paths.
    */
   public static Bitmap loadAssetBitmap(Context context, String assetPath) {
      InputStream inputStream = null;

      try {
         AssetManager assetManager = context.getAssets();
         inputStream = assetManager.open(assetPath);
         return BitmapFactory.decodeStream(inputStream);
      } catch (IOException e) {
         return null;
      } finally {
         closeQuietly(inputStream);
      }
   }

   /**
    * Aspect mode 0 makes a square of the longer side, e.g. 1200x800 gives 1200x1200; otherwise a
    * 90 or 270 rotation swaps width and height.
    */
   public static Rect getOrientedBounds(Bitmap inputBitmap, ImageEditState editState) {
      int orientedWidth = inputBitmap.getWidth();
      int orientedHeight = inputBitmap.getHeight();
      if (editState.getAspectMode() == 0) {
         orientedWidth = Math.max(inputBitmap.getWidth(), inputBitmap.getHeight());
         orientedHeight = orientedWidth;
      } else if ((editState.getRotation() / 90) % 2 == 1) {
         int temp = orientedWidth;
         orientedWidth = orientedHeight;
         orientedHeight = temp;
      }

      return new Rect(0, 0, orientedWidth, orientedHeight);
   }

   /**
    * Tries the content resolver, then for file URIs the path extension, then the URL extension,
    * and ends with the "image/unsupported" marker; a file URI with a path never reaches the
    * general extension lookup.
    */
   public static String getMimeType(Context context, Uri imageUri) {
      String mimeType = context.getContentResolver().getType(imageUri);
      if (mimeType != null) {
         return mimeType;
      }
      if ("file".equalsIgnoreCase(imageUri.getScheme())) {
         String path = imageUri.getPath();
         if (path != null) {
            return getMimeTypeFromPath(path);
         }
      }

      String extension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
      if (!TextUtils.isEmpty(extension)) {
         mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
         if (mimeType != null) {
            return mimeType;
         }
      }

      return "image/unsupported";
   }

   public static String getMimeTypeFromPath(String path) {
      try {
         // Encoding with spaces as %20 lets names with spaces or similar characters still yield an
         // extension; if encoding fails the raw path is used.
         path = URLEncoder.encode(path, "UTF-8").replace("+", "%20");
      } catch (UnsupportedEncodingException e) {
      }

      String extension = MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase(Locale.US);
      String mimeType = "image/unsupported";
      if (extension.isEmpty()) {
         return "image/unsupported";
      } else {
         // Only jpeg, jpg, png and gif are recognised, case-insensitively; e.g. "photo.JPG" gives
         // "image/jpeg" and a webp file gives "image/unsupported".
         if (!"jpeg".equalsIgnoreCase(extension) && !"jpg".equalsIgnoreCase(extension)) {
            if ("png".equalsIgnoreCase(extension)) {
               mimeType = "image/png";
            } else if ("gif".equalsIgnoreCase(extension)) {
               mimeType = "image/gif";
            }
         } else {
            mimeType = "image/jpeg";
         }

         return mimeType;
      }
   }

   public static Bitmap drawableToBitmap(Drawable drawable) {
      try {
         // A drawable with no intrinsic size reports -1, which makes createBitmap throw
         // IllegalArgumentException and the method return null.
         Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bitmap);
         drawable.draw(canvas);
         return bitmap;
      } catch (OutOfMemoryError e) {
         CrashLogger.getInstance().recordException(e);
         Log.e("BitmapUtil", "GetPreview", e);
         return null;
      } catch (IllegalArgumentException e) {
         CrashLogger.getInstance().recordException(e);
         Log.e("BitmapUtil", "GetPreview", e);
         return null;
      }
   }

   public static Bitmap copyBitmap(Bitmap bitmap) {
      Bitmap.Config config = Bitmap.Config.ARGB_8888;
      // getConfig can return null, so ARGB_8888 stands in; the copy is always mutable.
      if (bitmap.getConfig() != null) {
         config = bitmap.getConfig();
      }

      return copyWithConfig(bitmap, config);
   }

   public static Bitmap rotateBitmap(Bitmap bitmap, float rotation) {
      Matrix matrix = new Matrix();
      matrix.postRotate(rotation);

      try {
         // Filtering smooths the rotated pixels; the input bitmap is left untouched, so the caller
         // still owns both.
         return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      } catch (OutOfMemoryError e) {
         CrashLogger.getInstance().recordException(e);
         Log.e("BitmapUtil", "BitmapRotationOutOfMemoryError", e);
         return null;
      }
   }

   public static void recycleBitmap(Bitmap bitmap) {
      // Skipping null and recycled bitmaps lets callers release the same bitmap more than once.
      if (bitmap != null && !bitmap.isRecycled()) {
         bitmap.recycle();
      }

   }

   public static void saveImageToGallery(Context context, File file, SaveOptions options, StorageManager storageManager) {
      ExternalStorage externalStorage = storageManager.getExternalStorage();
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
      // Names carry a timestamp to the second, so two saves within the same second get the same
      // display name.
      String date = simpleDateFormat.format(new Date());
      String fileName = "SI_" + date + options.getExtension();
      ContentResolver contentResolver = context.getContentResolver();
      String mimeType = options.isJpeg() ? "image/jpeg" : "image/png";
      String DIRECTORY_NAME = "Square InPic";
      // Android 10 and later write through MediaStore under Pictures; older versions copy into the
      // public pictures directory themselves.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
         values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
         long timestamp = System.currentTimeMillis();
         // DATE_ADDED and DATE_MODIFIED are in seconds, DATE_TAKEN in milliseconds.
         values.put(MediaStore.MediaColumns.DATE_ADDED, timestamp / 1000L);
         values.put(MediaStore.MediaColumns.DATE_MODIFIED, timestamp / 1000L);
         values.put(MediaStore.MediaColumns.DATE_TAKEN, timestamp);
         values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + DIRECTORY_NAME);
         // IS_PENDING keeps the new entry hidden from other apps until the bytes are written and
         // the update below clears it.
         values.put(MediaStore.MediaColumns.IS_PENDING, true);
         Uri insert = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
         // A null insert means nothing is saved and nothing is logged.
         if (insert != null) {
            try {
               OutputStream stream = contentResolver.openOutputStream(insert);
               externalStorage.copyFileToStream(file, stream);
               values.put(MediaStore.MediaColumns.IS_PENDING, false);
               contentResolver.update(insert, values, null, null);
               stream.flush();
               stream.close();
            } catch (FileNotFoundException e) {
               CrashLogger.getInstance().recordException(e);
               Log.e("BitmapUtil", "FileNotFoundException", e);
            } catch (IOException e) {
               CrashLogger.getInstance().recordException(e);
               Log.e("BitmapUtil", "IOException", e);
            }
         }
      } else {
         File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
         // An existing legacy folder is reused if present; otherwise the same folder name as on
         // newer versions is used.
         String dirName = (new File(picturesDir, "Square InstaPic")).exists() ? "Square InstaPic" : DIRECTORY_NAME;
         File destinationFile = externalStorage.getFile(dirName, fileName);
         if (externalStorage.copyFile(file, destinationFile)) {
            ContentValues values = new ContentValues();
            // Registers the copied file by absolute path, then asks the media scanner to index it;
            // the scan result is ignored.
            values.put(MediaStore.MediaColumns.DATA, destinationFile.getAbsolutePath());
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            MediaScannerConnection.scanFile(context, new String[]{destinationFile.getAbsolutePath()}, new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
               @Override
               public void onScanCompleted(String path, Uri uri) {
               }
            });
         }
      }

   }
}
