package app.styleables;

import android.graphics.Typeface;

/**
 * One entry of the text tool's font list: a platform font family such as "serif", shown under
 * its own name.
 */
public class FontItem {
    private final String name;
    private final Typeface typeface;

    public FontItem(String family) {
        name = family;
        typeface = Typeface.create(family, Typeface.NORMAL);
    }

    public String getName() {
        return name;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
