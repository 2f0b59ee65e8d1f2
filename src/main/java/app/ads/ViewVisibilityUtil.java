/*
 * Maps a 0/1 code to a view's visibility and returns whether the code asked for it to be shown.
 */
package app.ads;

import android.view.View;

public abstract class ViewVisibilityUtil {
    public static boolean applyVisibility(View view, int visibility) {
        switch (visibility) {
            case 0:
                // Code 0 hides the view but keeps its layout space (INVISIBLE, not GONE). Codes
                // other than 0 or 1 leave the view untouched and return false.
                view.setVisibility(View.INVISIBLE);
                return false;
            case 1:
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                return true;
            default:
                return false;
        }
    }
}
