/*
 * Runs once per pixel from FilterOptions.apply, with the seven settings held as plain fields read
 * on every pixel, so changing one between renders takes effect on the next. All stages work on the
 * same rgb array in place.
 */
package app.filter;

/**
 * The adjust screen's filter: seven stages, applied in this order to each channel c (0..1), each
 * result clamped to 0..1 before the next stage:
 * <ul>
 * <li>contrast k: (c - 0.5) * k + 0.5</li>
 * <li>brightness b: c + b</li>
 * <li>saturation s: L + (c - L) * s, with L = 0.2125 r + 0.7154 g + 0.0721 b</li>
 * <li>exposure e: c * 2^e</li>
 * <li>temperature T (kelvin): c + (w(c) - c) * t, where w is the overlay of c with the warm colour
 * (0.93, 0.54, 0.0), c < 0.5 ? 2 * c * warm : 1 - 2 * (1 - c) * (1 - warm), and
 * t = 0.0004 * (T - 5000) below 5000, else 0.00006 * (T - 5000); so 4000 gives -0.4 (cooler) and
 * 6000 gives 0.06 (warmer)</li>
 * <li>vignette start: c * (1 - smoothstep(start, 0.75, d)), d being the distance of the pixel's
 * centre from the image centre, in units of the image's width and height</li>
 * <li>gamma g: c^g</li>
 * </ul>
 * The defaults change nothing (contrast 1, brightness 0, saturation 1, exposure 0, temperature
 * 5000, vignette start 0.7, which darkens only the very corners, gamma 1).
 */
public class ColorAdjustFilter extends FilterOptions {
    private static final float VIGNETTE_END = 0.75f;
    private static final float[] WARM = {0.93f, 0.54f, 0.0f};

    private float contrast = 1.0f;
    private float brightness = 0.0f;
    private float saturation = 1.0f;
    private float exposure = 0.0f;
    private float temperature = 5000.0f;
    private float vignetteStart = 0.7f;
    private float gamma = 1.0f;

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setVignetteStart(float vignetteStart) {
        this.vignetteStart = vignetteStart;
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    @Override
    protected void filterPixel(float[] rgb, int x, int y, int width, int height) {
        for (int c = 0; c < 3; c++) {
            // Contrast 1.5 turns 0.8 into 0.3 * 1.5 + 0.5 = 0.95.
            rgb[c] = clamp((rgb[c] - 0.5f) * contrast + 0.5f);
        }
        for (int c = 0; c < 3; c++) {
            rgb[c] = clamp(rgb[c] + brightness);
        }
        // Computed once from the brightened colour before any channel moves, so all three channels
        // pull towards the same grey.
        float luminance = 0.2125f * rgb[0] + 0.7154f * rgb[1] + 0.0721f * rgb[2];
        for (int c = 0; c < 3; c++) {
            rgb[c] = clamp(luminance + (rgb[c] - luminance) * saturation);
        }
        // Exposure 1 doubles every channel: 0.4 becomes 0.8, and 0.6 clips to 1.
        float exposureFactor = (float) Math.pow(2.0, exposure);
        for (int c = 0; c < 3; c++) {
            rgb[c] = clamp(rgb[c] * exposureFactor);
        }
        // At exactly 5000 the warmth is 0 and the stage leaves the colour unchanged; red 0.8 at
        // 6000 overlays to 1 - 2 * 0.2 * 0.07 = 0.972 and becomes 0.8 + 0.172 * 0.06, about 0.81.
        float warmth = temperature < 5000f ? 0.0004f * (temperature - 5000f) : 0.00006f * (temperature - 5000f);
        for (int c = 0; c < 3; c++) {
            float v = rgb[c];
            float warm = v < 0.5f ? 2f * v * WARM[c] : 1f - 2f * (1f - v) * (1f - WARM[c]);
            rgb[c] = clamp(v + (warm - v) * warmth);
        }
        float dx = (x + 0.5f) / width - 0.5f;
        float dy = (y + 0.5f) / height - 0.5f;
        // A corner pixel lies about 0.707 from the centre, so with start 0.7 t is about 0.14 and
        // smoothstep gives about 0.05, darkening it by 5 percent; most of the image lies below the
        // start and stays as it is.
        float t = clamp(((float) Math.sqrt(dx * dx + dy * dy) - vignetteStart) / (VIGNETTE_END - vignetteStart));
        float darkening = t * t * (3f - 2f * t);
        for (int c = 0; c < 3; c++) {
            // Vignette and gamma share one loop: the darkened value is raised to gamma before the
            // final clamp.
            rgb[c] = clamp((float) Math.pow(rgb[c] * (1f - darkening), gamma));
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
