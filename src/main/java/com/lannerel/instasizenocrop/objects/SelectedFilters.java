/*
 * Immutable record of one filter step that can travel in a Parcel. The two public constructors
 * fill the fields the other kind doesn't use with fixed values, so every instance has all nine
 * fields set. writeToParcel and CREATOR must keep the same nine-field order.
 */
package com.lannerel.instasizenocrop.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of a photo's filter history: either an image filter (its asset name and intensity) or
 * a colour adjustment (its six values).
 */
public class SelectedFilters implements Parcelable {
    /**
     * Tells which set of fields is meaningful: true means fileName and opacity, false means the
     * six adjustment values.
     */
    private final boolean imageFilter;
    private final String fileName;
    private final float opacity;
    private final float contrast;
    private final float brightness;
    private final float saturation;
    private final float exposure;
    private final float temperature;
    private final float vignetteStart;

    public SelectedFilters(String fileName, float intensity) {
        // The adjustment fields get fixed values so the object stays fully set and parcels the
        // same way as an adjustment.
        this(true, fileName, intensity, 1.0f, 0.0f, 1.0f, 0.0f, 5000.0f, 0.7f);
    }

    public SelectedFilters(float contrast, float brightness, float saturation, float exposure, float temperature,
                           float vignetteStart) {
        // Opacity is fixed at 1.0 and fileName is null, which writeString and readString carry
        // through the parcel.
        this(false, null, 1.0f, contrast, brightness, saturation, exposure, temperature, vignetteStart);
    }

    private SelectedFilters(boolean imageFilter, String fileName, float opacity, float contrast, float brightness,
                            float saturation, float exposure, float temperature, float vignetteStart) {
        this.imageFilter = imageFilter;
        this.fileName = fileName;
        this.opacity = opacity;
        this.contrast = contrast;
        this.brightness = brightness;
        this.saturation = saturation;
        this.exposure = exposure;
        this.temperature = temperature;
        this.vignetteStart = vignetteStart;
    }

    public boolean isImageFilter() {
        return imageFilter;
    }

    public String getFileName() {
        return fileName;
    }

    public float getOpacity() {
        return opacity;
    }

    public float getContrast() {
        return contrast;
    }

    public float getBrightness() {
        return brightness;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getExposure() {
        return exposure;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getVignetteStart() {
        return vignetteStart;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes out as an int, 1 or 0, which createFromParcel compares with 1.
        dest.writeInt(imageFilter ? 1 : 0);
        dest.writeString(fileName);
        dest.writeFloat(opacity);
        dest.writeFloat(contrast);
        dest.writeFloat(brightness);
        dest.writeFloat(saturation);
        dest.writeFloat(exposure);
        dest.writeFloat(temperature);
        dest.writeFloat(vignetteStart);
    }

    public static final Parcelable.Creator<SelectedFilters> CREATOR = new Parcelable.Creator<SelectedFilters>() {
        @Override
        public SelectedFilters createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads run in exactly the order
            // writeToParcel wrote: flag, name, opacity, contrast, brightness, saturation,
            // exposure, temperature, vignetteStart. Any change to one side must be made to the
            // other.
            return new SelectedFilters(in.readInt() == 1, in.readString(), in.readFloat(), in.readFloat(),
                    in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
        }

        @Override
        public SelectedFilters[] newArray(int size) {
            return new SelectedFilters[size];
        }
    };
}
