/*
 * Turns the selected-filter list carried by an Intent into filter objects for GPU rendering.
 * getFilterList reads the parcelable list from the intent. buildFilters then walks it in order,
 * loading image and pattern filters from asset bitmaps through loadFilter and building
 * colour-adjust filters from stored values. getMaxTextureSize picks a texture limit from the
 * stored "gpuMax" preference.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.filter.ColorAdjustFilter;
import com.lannerel.instasizenocrop.objects.SelectedFilters;
import com.lannerel.instasizenocrop.utility.BaseApp;
import gpu.BitmapGpuFilter;
import app.filter.FilterOptions;
import app.filters.ImageFilter;
import app.filters.PatternFilter;
import transform.FilterMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns the user's selected filters into filter objects.
 */
public abstract class GpuFilterUtil {
    public static ArrayList getFilterList(Intent intent) {
        ArrayList filterList = intent.getParcelableArrayListExtra("com.lannerel.instasizenocrop.FilterArray");
        // When the extra is absent, a new empty list is returned, so callers never receive null.
        if (filterList != null) {
            return filterList;
        }
        return createFilterList();
    }

    public static List buildFilters(Context context, ArrayList selectedFilters) {
        int selectedFiltersCount = selectedFilters.size();
        List filterList = new LinkedList();

        // Output keeps input order. Entries whose bitmap fails to load are dropped, so the result
        // can be shorter than the input.
        for (int i = 0; i < selectedFiltersCount; i++) {
            if (((SelectedFilters) selectedFilters.get(i)).isImageFilter()) {
                // The "69.jpg" entry becomes a PatternFilter configured with FilterMode.NORMAL.
                // Every other image entry becomes an ImageFilter; both take the entry's opacity.
                if (((SelectedFilters) selectedFilters.get(i)).getFileName().equalsIgnoreCase("69.jpg")) {
                    PatternFilter filterOption = new PatternFilter();
                    FilterOptions filter = loadFilter(context, ((SelectedFilters) selectedFilters.get(i)).getFileName(), filterOption);
                    if (filter != null) {
                        filter.setOpacity(((SelectedFilters) selectedFilters.get(i)).getOpacity());
                        ((PatternFilter) filter).configure(FilterMode.NORMAL, false, false);
                        filterList.add(filter);
                    }
                } else {
                    ImageFilter filterOption = new ImageFilter();
                    FilterOptions filter = loadFilter(context, ((SelectedFilters) selectedFilters.get(i)).getFileName(), filterOption);
                    if (filter != null) {
                        filter.setOpacity(((SelectedFilters) selectedFilters.get(i)).getOpacity());
                        filterList.add(filter);
                    }
                }
            } else {
                // Non-image entries always produce a ColorAdjustFilter from the entry's stored
                // values with no asset loading, so they are never dropped.
                ColorAdjustFilter filterOption = new ColorAdjustFilter();
                filterOption.setContrast(((SelectedFilters) selectedFilters.get(i)).getContrast());
                filterOption.setBrightness(((SelectedFilters) selectedFilters.get(i)).getBrightness());
                filterOption.setSaturation(((SelectedFilters) selectedFilters.get(i)).getSaturation());
                filterOption.setExposure(((SelectedFilters) selectedFilters.get(i)).getExposure());
                filterOption.setTemperature(((SelectedFilters) selectedFilters.get(i)).getTemperature());
                filterOption.setVignetteStart(((SelectedFilters) selectedFilters.get(i)).getVignetteStart());
                filterList.add(filterOption);
            }
        }

        return filterList;
    }

    /**
     * Returns the same filterOption object it was given, now holding the decoded bitmap, or null
     * when reading or decoding fails. filterOption must be a BitmapGpuFilter, or the cast below
     * throws ClassCastException.
     */
    public static FilterOptions loadFilter(Context context, String fileName, FilterOptions filterOption) {
        try {
            byte[] bytes;
            // Pattern assets come unchanged from patterns/, while other assets come from files/
            // and pass through BaseApp.decrypt before decoding.
            if (fileName.equalsIgnoreCase("69.jpg")) {
                bytes = BaseApp.readStream(context.getAssets().open("patterns/" + fileName));
            } else {
                bytes = BaseApp.decrypt(BaseApp.readStream(context.getAssets().open("files/" + fileName)));
            }

            if (bytes == null) {
                return null;
            }

            // decodeByteArray returns null for bytes it cannot decode; that case falls through to
            // the final null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                ((BitmapGpuFilter) filterOption).setBitmap(bitmap);
                return filterOption;
            }
        } catch (IOException exception) {
            // An IOException from opening or reading the asset is reported and logged, and the
            // method then returns null.
            CrashLogger.getInstance().recordException(exception);
            Log.w("GPUFilterUtil", "IOException for file: " + fileName, exception);
        }

        return null;
    }

    public static ArrayList createFilterList() {
        return new ArrayList();
    }

    public static int getMaxTextureSize(Context context) {
        int maxTextureSize = PreferenceHelper.getGpuMax(context);
        // A stored 0, which is also the default when unset, gives 1024. Any other value is capped
        // at 4096, so 8192 gives 4096 and 2048 stays 2048.
        if (maxTextureSize == 0) {
            return 1024;
        }
        return Math.min(maxTextureSize, 4096);
    }
}
