/*
 * Entry for the picker grid. The Uri constructor makes it a PICTURE; the no-argument constructor
 * makes it the ADD_BUTTON entry, with a null Uri.
 */
package app.media;

import android.net.Uri;

public class DefaultPickerItem implements PickerItem  {
    private final Uri uri;
    private final ItemType type;

    public DefaultPickerItem() {

        super();
        this.uri = null;
        type = ItemType.ADD_BUTTON;
    }



    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public ItemType getType() {
        return type;
    }

    public DefaultPickerItem(Uri uri) {
        super();
        this.uri = uri;
        this.type = ItemType.PICTURE;
    }

}
