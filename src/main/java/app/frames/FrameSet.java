package app.frames;

import android.graphics.Bitmap;

import app.filter.FilterOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of filters applied one after the other, in list order; the filter history of an image
 * as the editor saves it. A null list is an empty chain, which changes nothing.
 */
public class FrameSet extends FilterOptions {
    private final List<FilterOptions> filters = new ArrayList<>();

    public FrameSet(List filters) {
        if (filters != null) {
            for (Object filter : filters) {
                this.filters.add((FilterOptions) filter);
            }
        }
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    /**
     * Drops the filters, and with them their second images, once the chain has been used.
     */
    public void release() {
        filters.clear();
    }

    @Override
    public Bitmap apply(Bitmap source) {
        Bitmap result = source;
        for (FilterOptions filter : filters) {
            Bitmap next = filter.apply(result);
            if (result != source) {
                result.recycle();
            }
            result = next;
        }
        return result == source ? super.apply(source) : result;
    }
}
