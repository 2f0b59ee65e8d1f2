package app.styleables;

import com.lannerel.instasizenocrop.R;

/**
 * Attribute sets the custom buttons read from their layouts. obtainStyledAttributes needs the ids
 * in ascending order, which is the index order the buttons read them in.
 */
public final class StyleableIds {
    /** 0: android:textSize, 1: android:src, 2: android:text. */
    public static final int[] toolButtonAttrs = {
            android.R.attr.textSize, android.R.attr.src, android.R.attr.text};

    /** As toolButtonAttrs, and 3: app:filterSource, the asset the button's filter is read from. */
    public static final int[] categoryButtonAttrs = {
            android.R.attr.textSize, android.R.attr.src, android.R.attr.text, R.attr.filterSource};

    private StyleableIds() {
    }
}
