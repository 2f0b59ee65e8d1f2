/*
 * List base whose final remove(int) and size() route to abstract removeAt and getSize, which
 * subclasses implement instead.
 */
package app.collections;

import java.util.AbstractList;
import java.util.List;

import app.markers.MutableListMarker;

public abstract class ReadOnlyList extends AbstractList implements List, MutableListMarker {
    protected ReadOnlyList() {
    }

    @Override
    public final Object remove(int index) {
        return this.removeAt(index);
    }

    @Override
    public final int size() {
        return this.getSize();
    }

    public abstract int getSize();

    public abstract Object removeAt(int index);
}
