package net.brineza.util;

/**
 * Adapts a void-style consumer to the raw ThrowingFunction shape, so apply always yields null.
 */
public abstract class ConsumerFunction<T, E extends Throwable> implements ThrowingFunction {

    /**
     * Just override the simpler method, so you don't have to return anything yourself.
     */
    public abstract void accept(T t) throws E;

    /**
     * Gives accept a return value so it can serve as a function; the result is always null.
     */
    public Void invoke(T t) throws E {
        accept(t);
        return null;
    }

    @Override
    public Object apply(Object o) throws Throwable {
        // The cast is unchecked, so an argument of the wrong type is not caught here.
        return invoke((T) o);
    }
}
