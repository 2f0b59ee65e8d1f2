/*
 * Writes a 1000x500 PNG into the app's files folder and reads back its bounds. It then decodes the
 * file under two size limits: one smaller than the longest side, which must shrink it keeping the
 * ratio, and one larger, which must leave it at its own size.
 */
package com.lannerel.instasizenocrop;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import decoder.BitmapDecoder;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes compress and decode work on real pixels, so the decoder reads a true
 * 1000x500 PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDecoderTest extends AppTestBase {

    @Test
    public void longestSideIsBoundedAndNeverEnlarged() throws Exception {
        File file = new File(app().getFilesDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        Rect bounds = BitmapDecoder.decodeBounds(app(), uri);
        assertEquals(new Rect(0, 0, 1000, 500), bounds);

        // Subsampled by 2 to 500x250, then scaled to the bound.
        Bitmap bounded = BitmapDecoder.decodeBitmap(app(), uri, 300, bounds);
        // The ratio holds: 300 for the longer side gives 500 x 300 / 1000 = 150 for the shorter.
        assertEquals(300, bounded.getWidth());
        assertEquals(150, bounded.getHeight());

        // A limit of 2000 is above the longest side of 1000, so the image comes back at 1000x500,
        // not enlarged.
        Bitmap whole = BitmapDecoder.decodeBitmap(app(), uri, 2000, bounds);
        assertEquals(1000, whole.getWidth());
        assertEquals(500, whole.getHeight());
    }
}
