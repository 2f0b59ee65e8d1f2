/*
 * Remembers the one selected CategoryButton in its row, so that choosing another clears the old
 * selection.
 */
package com.lannerel.instasizenocrop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A horizontal row of filter buttons (CategoryButtons) in which one at a time is selected.
 */
public class FilterScrollView extends HorizontalScrollView {
    private CategoryButton selected;

    public FilterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Deselects the button selected before, unless it is the same one; the caller selects the new
     * one.
     */
    public void selectFilter(View button) {
        if (selected != null && selected != button) {
            selected.deselect();
        }
        // The cast throws ClassCastException if a view that isn't a CategoryButton is passed;
        // re-selecting the same button leaves it selected.
        selected = (CategoryButton) button;
    }
}
