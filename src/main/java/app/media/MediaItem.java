/*
 * Record of one media entry: its id, Uri, bucket name, date added and position, all set in the
 * constructor. Only the Uri can be read back.
 */
package app.media;

import android.net.Uri;

public class MediaItem {
    private final Uri uri;
    private final String bucketName;
    private final long dateAdded;
    private final long id;
    private int position;

    public MediaItem(long id, Uri uri, String bucketName, long dateAdded, int position) {
        this.id = id;
        this.uri = uri;
        this.bucketName = bucketName;
        this.dateAdded = dateAdded;
        this.position = position;
    }

    public Uri getUri() {
        return uri;
    }

}
