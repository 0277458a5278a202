/*
 * Callback for API requests that receives either the parsed entity or an ApiError, each with the
 * request's query options.
 */
package ch.miveno.api;

import ch.miveno.query.QueryOptions;
import ch.miveno.entities.ApiError;

import net.brineza.util.json.client.ResponseCallback;

public interface ApiResponseListener<T> extends ResponseCallback<QueryOptions,T> {
    void onResponse(int statusCode, T entity, QueryOptions options);

    void onError(ApiError error, QueryOptions options);
}
