package ch.miveno.api.listener;

import ch.miveno.query.QueryOptions;

import java.lang.ref.WeakReference;

import net.brineza.util.ValueConsumer;

/**
 * Listens on API requests and feeds the result to a weakly referenced consumer.
 * Errors, however, are reported anyway.
 */
public class WeakConsumerListener<T> extends ResponseErrorHandler<T> {
    /**
     * Held weakly, so a pending request does not keep the consumer alive. Once it is collected,
     * results are dropped, but errors still reach the callbacks.
     */
    private final WeakReference<ValueConsumer<T>> consumerRef;


    public WeakConsumerListener(ErrorCallbacks errorCallbacks, ValueConsumer<T> consumer) {
        super(errorCallbacks);
        this.consumerRef = new WeakReference<>(consumer);
    }


    @Override
    public void onResponse(int statusCode, T entity, QueryOptions options) {
        // Called first, so the base handler's behaviour stays in place even when the consumer is
        // gone.
        super.onResponse(statusCode, entity, options);
        ValueConsumer<T> c = consumerRef.get();
        if ( c != null ) {
            c.consume(entity);
        }
    }
}
