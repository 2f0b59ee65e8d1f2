/*
 * Holds one folder of picked media: its name, a cover image Uri and the item list, with the count
 * taken once when it is built.
 */
package app.media;

import android.net.Uri;

import java.util.List;

public class FolderInfo {
    private final String folderName;
    /**
     * Holds items.size() as it was at construction; adding to or removing from the list later does
     * not change it.
     */
    private final int itemCount;
    private final Uri coverUri;
    private final  List items;
    private  final boolean googlePhotos;

    /**
     * items must be non-null, because it is dereferenced here. folderName is null for images
     * without a bucket name.
     */
    public FolderInfo(String folderName, Uri coverUri, List items) {
        this.folderName = folderName;
        this.coverUri = coverUri;
        this.itemCount = items.size();
        this.items = items;
        // An exact, case-sensitive match. A null folderName gives false because equals is called
        // on the literal.
        this.googlePhotos = "Google Photos".equals(folderName);

    }

    public String getItemCountText() {
        // A folder named exactly Google Photos shows an empty string in place of its count.
        if(googlePhotos) {
            return "";
        }
        return String.valueOf(itemCount);
    }


    public String getFolderName() {
        return folderName;
    }

    public List getItems() {
        return items;
    }

    public Uri getCoverUri() {
        return coverUri;
    }

    @Override
    public String toString() {
        return "FolderName='" + folderName + ", itemCount=" + itemCount +  "'}";
    }
}
