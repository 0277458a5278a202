/*
 * Wraps another iterator and yields only the items that the subclass's shouldContain accepts,
 * reading one item ahead so hasNext can answer. hasNext pulls from the base iterator until an item
 * is accepted and caches it. next returns that cached item and clears the flag, so the following
 * call reads ahead again.
 */
package net.brineza.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class FilteringIterator<T> implements Iterator<T> {

    protected final Iterator<T> m_baseIterator;

    private T m_current;
    private boolean m_hasCurrent;

    protected FilteringIterator(final Collection<T> collection) {
        this(collection.iterator());
    }

    protected FilteringIterator(final Iterator<T> baseIterator) {
        m_baseIterator = baseIterator;
        m_hasCurrent = false;
    }

    /**
     * Rejected items are skipped. When the base iterator runs out, the flag stays false and
     * hasNext reports the end.
     */
    private T internalNext() {
        if (!m_hasCurrent) {
            T next;
            do {
                if (m_baseIterator.hasNext()) {
                    next = m_baseIterator.next();
                } else {
                    return m_current;
                }
            } while (!shouldContain(next));
            m_hasCurrent = true;
            m_current = next;
        }
        return m_current;
    }

    @Override
    public boolean hasNext() {
        internalNext();
        return m_hasCurrent;
    }

    @Override
    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        m_hasCurrent = false;
        return m_current;
    }

    @Override
    public void remove() {
        m_baseIterator.remove();
    }

    protected abstract boolean shouldContain(final T item);
}
