/*
 * Tallies colours in a HashMap of boxed colour to count, so iteration order is unspecified.
 */
package app.collection;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Counts how often each colour was added. Iterating visits every distinct colour once.
 */
public class ColorCounter implements Iterable<Integer> {
    private final HashMap<Integer, Integer> counts = new HashMap<>();

    public void add(int color) {
        Integer count = counts.get(color);
        // The first sighting stores 1; later ones replace the count with one more.
        counts.put(color, count == null ? 1 : count + 1);
    }

    /**
     * 0 for a colour that was never added.
     */
    public int getCount(int color) {
        Integer count = counts.get(color);
        return count == null ? 0 : count;
    }

    @Override
    public Iterator<Integer> iterator() {
        return counts.keySet().iterator();
    }
}
