/*
 * Copies the bitmap's pixels into an int buffer, runs three rounds of row passes then column
 * passes through one sliding-window routine, and copies the buffer back; the constructor's
 * RenderScript is not used.
 */
package app.blur;

import android.graphics.Bitmap;

import androidx.renderscript.RenderScript;

import java.nio.IntBuffer;

/**
 * Blurs a bitmap in place on the CPU: three box blurs across and three down, close to a Gaussian
 * blur of the given radius in pixels. A radius below 1 leaves the bitmap as it is. Like
 * RenderScript's copy back, it also writes a decoded (immutable) ARGB_8888 bitmap.
 */
public class BlurScript {
    public BlurScript(RenderScript renderScript) {
    }

    public void blur(float radius, Bitmap bitmap) {
        // The radius is rounded: 2.4 gives a window of 5 pixels, 0.4 returns at once.
        int r = Math.round(radius);
        if (r < 1) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        IntBuffer buffer = IntBuffer.allocate(width * height);
        bitmap.copyPixelsToBuffer(buffer);
        int[] pixels = buffer.array();
        int[] line = new int[Math.max(width, height)];
        for (int pass = 0; pass < 3; pass++) {
            for (int y = 0; y < height; y++) {
                boxBlur(pixels, y * width, 1, width, r, line);
            }
            for (int x = 0; x < width; x++) {
                // A step of width walks down column x.
                boxBlur(pixels, x, width, height, r, line);
            }
        }
        // copyPixelsToBuffer leaves the position at the end; rewinding makes the copy back start
        // at the first pixel.
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
    }

    /**
     * Averages each of count pixels, start + i * step, with its r neighbours on either side; the
     * edge pixels stand in for those beyond the ends.
     */
    private static void boxBlur(int[] pixels, int start, int step, int count, int r, int[] line) {
        for (int i = 0; i < count; i++) {
            // Copied out first because pixels is overwritten in place while the window still needs
            // the old values.
            line[i] = pixels[start + i * step];
        }
        int[] sum = new int[4];
        // Seeds the window one step early; with r = 1 and values 10, 20, 30 the first output is
        // (10 + 10 + 20) / 3 = 13, truncated.
        for (int i = -r - 1; i < r; i++) {
            add(sum, line[Math.max(0, Math.min(count - 1, i))], 1);
        }
        int size = 2 * r + 1;
        for (int i = 0; i < count; i++) {
            add(sum, line[Math.min(count - 1, i + r)], 1);
            add(sum, line[Math.max(0, i - r - 1)], -1);
            pixels[start + i * step] = (sum[0] / size) << 24 | (sum[1] / size) << 16
                    | (sum[2] / size) << 8 | sum[3] / size;
        }
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * (color >> 16 & 0xff);
        sum[2] += sign * (color >> 8 & 0xff);
        sum[3] += sign * (color & 0xff);
    }

    public void destroy() {
    }
}
