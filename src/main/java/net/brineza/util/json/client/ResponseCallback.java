/*
 * Receives a request's outcome: parsed data with the status code, or the cause of failure.
 */
package net.brineza.util.json.client;

import net.brineza.util.json.async.AsyncClient;

public interface ResponseCallback<P extends AsyncClient.Response<P>, T> {

    void onSuccess(int statusCode, T responseData, P response);

    void onFailure(Throwable cause, P response);

}
