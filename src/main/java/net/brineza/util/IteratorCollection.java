package net.brineza.util;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Bridges an Iterator with a Collection: The iterators collection has either zero or one item.
 * Remove may throw UnsupportedOperationException.
 */
public class IteratorCollection<T> extends AbstractCollection<T> {

    private final Iterator<T> source;

    public IteratorCollection(Iterator<T> source) {
        this.source = source;
    }

    @Override
    public boolean isEmpty() {
        // Only peeks through hasNext and consumes nothing.
        return !source.hasNext();
    }

    @Override
    public Iterator<T> iterator() {
        // Every call returns the same source, so the contents can be walked only once.
        return source;
    }

    @Override
    public int size() {
        // Reports at most 1, whatever the source still holds.
        return isEmpty() ? 0 : 1;
    }
}
