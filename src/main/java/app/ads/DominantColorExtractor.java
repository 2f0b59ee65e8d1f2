/*
 * Builds a histogram of the bitmap row by row, with per-bucket counts and channel sums, then
 * averages the fullest bucket; the colour is fixed once the constructor ends.
 */
package app.ads;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Finds the colour that covers most of a whole bitmap. Every pixel falls into one of 4096 buckets
 * (the top 4 bits of red, green and blue), and the dominant colour is the mean of the pixels in the
 * fullest bucket, opaque. The bitmap is only read.
 */
public class DominantColorExtractor {
    private static final int BUCKETS = 16 * 16 * 16;

    private final int dominantColor;

    public DominantColorExtractor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] counts = new int[BUCKETS];
        long[] reds = new long[BUCKETS];
        long[] greens = new long[BUCKETS];
        long[] blues = new long[BUCKETS];

        // One reused row buffer keeps memory at width ints.
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                // Alpha is ignored. Pixel (200, 100, 50) goes to bucket 12 << 8 | 6 << 4 | 3 =
                // 3171.
                int bucket = (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4);
                counts[bucket]++;
                reds[bucket] += r;
                greens[bucket] += g;
                blues[bucket] += b;
            }
        }

        int best = 0;
        for (int i = 1; i < BUCKETS; i++) {
            // Strict comparison, so ties go to the lowest bucket index.
            if (counts[i] > counts[best]) {
                best = i;
            }
        }
        // With no pixels all counts are 0, best stays 0 and n is 1, giving black.
        int n = Math.max(counts[best], 1);
        dominantColor = Color.rgb((int) (reds[best] / n), (int) (greens[best] / n),
                (int) (blues[best] / n));
    }

    public int getDominantColor() {
        return dominantColor;
    }
}
