/*
 * Process-wide singleton holding the session's mutable in-memory collections: an album list,
 * albums keyed by name, selected photos and picker items. Each getter returns the live collection,
 * so all callers share and modify the same objects.
 */
package app.ads;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionCache {
    private static volatile SessionCache instance;
    private final List albums = new ArrayList();
    /**
     * LinkedHashMap keeps iteration in insertion order.
     */
    private final Map albumsByName = new LinkedHashMap();
    /**
     * 10 here and 6 below are only initial capacities; both lists grow past them.
     */
    private final List selectedPhotos = new ArrayList(10);
    private final List pickerItems = new ArrayList(6);

    private SessionCache() {
    }

    public static SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    public List getAlbums() {
        return albums;
    }

    public Map getAlbumsByName() {
        return albumsByName;
    }

    public List getSelectedPhotos() {
        return selectedPhotos;
    }

    public List getPickerItems() {
        return pickerItems;
    }
}
