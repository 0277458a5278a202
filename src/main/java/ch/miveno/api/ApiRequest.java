/*
 * JSON response handler that turns every failed request into an ApiError and passes it to an
 * ApiResponseListener. On failure, onComplete parses the error body as an ApiError. If there is no
 * body, it builds one from the status code and the exception. deliver then calls onResponse with
 * the parsed result, or onError with the ApiError.
 */
package ch.miveno.api;

import ch.miveno.query.QueryOptions;
import ch.miveno.entities.ApiError;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import net.brineza.util.json.JsonResponseParser;
import net.brineza.util.json.async.AsyncClient;
import net.brineza.util.json.client.JsonResponseHandler;

/**
 * Response handler that creates an ApiError on failure.
 */
public class ApiRequest<T> extends JsonResponseHandler<QueryOptions,T> {
    private ApiResponseListener<T> listener;
    private ApiError apiError;


    public ApiRequest(ObjectMapper mapper, String url, String method, ApiResponseListener<T> listener, String encoding, JsonResponseParser<T> parser) {
        super(mapper, url, method, listener, encoding, parser);
        this.listener = listener;
    }


    @Override
    protected void onComplete() {
        if ( success ) {
            super.onComplete();
        }

        else {
            // The raw error body is decoded with the response charset.
            String content = body == null ? null : new String(body, charset);
            try {
                // Example: a cancelled request with no body gives an ApiError with code -3 and the
                // exception's text.
                apiError = content == null
                        ? new ApiError(statusCode, mapErrorCode(), error == null ? "" : error.toString()).setThrowable(error)
                        : mapper.readValue(content, ApiError.class);
            }
            catch (IOException ex) {
                // If the body is not a valid ApiError, the code -1 is used instead.
                fail(statusCode, content, error);
            }
        }
    }


    @Override
    protected void fail(int statusCode, String body, Throwable error) {
        success = false;
        // Code -1 is what ResponseErrorHandler reports as a JSON deserialize problem.
        apiError = new ApiError(statusCode, -1, "could not deserialize JSON response from server for content: " + body).setThrowable(error);
    }


    @Override
    public void deliver() {
        if ( listener != null ) {
            if ( success ) {
                listener.onResponse(statusCode, result, response);
            }
            else {
                logger.info("API error [" + apiError.getErrorCode() + "]: " + apiError.getMessage());
                listener.onError(apiError, response);
            }
        }
    }


    /**
     * Cancelled requests map to -3 and requests with no connection map to -2. Every other status,
     * HTTP errors included, maps to 0.
     */
    public int mapErrorCode() {
        switch ( statusCode ) {
            case AsyncClient.STATUS_CANCELLED:
                return -3;  // request cancelled
            case AsyncClient.STATUS_NO_CONNECTION:
                return -2;  // no connection to server possible
            default:
                return 0;
        }
    }
}
