package net.brineza.util;

/**
 * A consumer of values of a type.
 *
 * @param <T> The type of the value to consume.
 */
public interface ValueConsumer<T> {
    /**
     * Consume the specified value.
     *
     * @param value The value to consume.
     */
    public void consume(final T value);
}
