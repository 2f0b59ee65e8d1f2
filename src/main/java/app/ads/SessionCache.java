package app.ads;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder. Getters return the live collections, so changes are shared by all callers.
 * The capacities 10 and 6 are initial sizes, not limits.
 */
public class SessionCache {
    private static volatile SessionCache instance;
    private final List history = new ArrayList();
    private final Map byKey = new LinkedHashMap();
    private final List pool = new ArrayList(10);
    private final List recent = new ArrayList(6);

    private SessionCache() {
    }

    public static SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    public List getHistory() {
        return history;
    }

    public Map getByKey() {
        return byKey;
    }

    public List getPool() {
        return pool;
    }

    public List getRecent() {
        return recent;
    }
}
