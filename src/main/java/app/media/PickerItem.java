/*
 * Picker entry contract: a Uri plus a PICTURE or ADD_BUTTON type.
 */
package app.media;

import android.net.Uri;

public interface PickerItem {
    enum ItemType{
        PICTURE,
        ADD_BUTTON
    }
    Uri getUri();

    ItemType getType();
}
