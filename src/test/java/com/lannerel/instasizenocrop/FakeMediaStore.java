/*
 * Stands in for the media store in tests: install registers it under MediaStore.AUTHORITY,
 * addImage writes a real PNG and a matching row, and the provider answers queries and file opens
 * from those rows. The table lives in an in-memory database made in onCreate, so install must run
 * before addImage, and each installed instance starts empty. Inserts, deletes and updates through
 * a ContentResolver are accepted and ignored, so rows only ever come from addImage.
 */
package com.lannerel.instasizenocrop;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Robolectric has no media store: this provider, under the "media" authority, keeps image rows in
 * an SQLite table, so queries run with their real selection and sort order, and it serves each
 * row's file for the thumbnails.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Created in onCreate with no path, so it is in memory and its rows vanish with the provider.
     */
    private SQLiteDatabase db;

    static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** A small PNG of the colour in the folder, with its row (modified at the given time); its Uri. */
    Uri addImage(File folder, String bucket, long modified, int color) throws IOException {
        folder.mkdirs();
        // The file name depends only on modified, so two images with the same time share one file
        // and the later write replaces the earlier picture.
        File file = new File(folder, "img" + modified + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        // These keys are the MediaStore column constants and must match the column names declared
        // in onCreate for the row to be stored.
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        row.put(MediaStore.MediaColumns.DATE_ADDED, modified);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        // The auto-assigned _id becomes the last path segment of the returned Uri, which openFile
        // parses back out.
        long id = db.insert("images", null, row);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // width and height are declared but addImage never fills them, so they read as null.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT,"
                + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, _size INTEGER, width INTEGER,"
                + " height INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Thumbnail look-ups (Glide's) find none, as on a device that has made none yet.
        if (!uri.getPath().endsWith("/images/media")) {
            // The empty cursor still carries the requested columns, so a caller that looks a
            // column up by name finds it.
            return new MatrixCursor(projection);
        }
        // Projection, selection, arguments and sort order are handed unchanged to SQLite.
        return db.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The id at the end of the Uri picks the row whose _data path is the file to serve.
        try (Cursor row = db.query("images", new String[]{"_data"}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            row.moveToFirst();
            // The file is opened read-only whatever mode the caller asks for.
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // addImage only ever writes PNGs, so one type answers for every Uri.
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Null tells the caller nothing was inserted.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
