package app.media;

import android.net.Uri;

/**
 * Immutable except for position, and only the uri can be read back.
 */
public class MediaItem {
    private final Uri uri;
    private final String displayName;
    private final long dateTaken;
    private final long id;
    private int position;

    public MediaItem(long id, Uri uri, String displayName, long dateTaken, int position) {
        this.id = id;
        this.uri = uri;
        this.displayName = displayName;
        this.dateTaken = dateTaken;
        this.position = position;
    }

    public Uri getUri() {
        return uri;
    }

}
