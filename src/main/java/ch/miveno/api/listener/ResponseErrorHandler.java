/*
 * Base listener that routes errors by ApiError code. Cancellations are only logged. Codes 2 and 4
 * go to their own ErrorCallbacks methods. Every other code is logged and passed to
 * onErrorReported. onResponse does nothing here; subclasses override it, and onSuccess forwards to
 * it.
 */
package ch.miveno.api.listener;

import ch.miveno.query.QueryOptions;
import ch.miveno.api.ApiResponseListener;
import ch.miveno.entities.ApiError;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResponseErrorHandler<T> implements ApiResponseListener<T> {
    protected final ErrorCallbacks errorCallbacks;
    protected final Logger logger;


    public ResponseErrorHandler(ErrorCallbacks errorCallbacks) {
        this.errorCallbacks = errorCallbacks;
        // Every instance logs under the same logger name.
        this.logger = Logger.getLogger("GlobalResponseListener");
    }


    @Override
    public void onResponse(int statusCode, T entity, QueryOptions options) {

    }


    @Override
    public void onError(ApiError error, QueryOptions options) {
        // Example: code -1 from ApiRequest.fail is logged as "JSON deserialize problem" and then
        // passed to onErrorReported. Any code above 4 or below -3 falls to the default case.
        switch (error.getErrorCode()) {
            case -3:  // request cancelled
                logger.info("request cancelled: " + options.toString());
                break;

            case -2: // no connection to server possible
                reportError(error, "no connection to server possible", options);
                break;

            case -1:    // serialization mismatch
                reportError(error, "JSON deserialize problem", options);
                break;

            case 0:
                reportError(error, "internal error on API server", options);
                break;

            case 1:
                reportError(error, "malformed API request", options);
                break;

            case 2:
                errorCallbacks.onRequestError(error, options);
                break;

            case 3:
                reportError(error, "malformed API URL / 404 not found", options);
                break;

            case 4:
                errorCallbacks.onRequestRetry(error, options);
                break;

            default:    // not handled
                reportError(error, "API error [" + error.getErrorCode() + "] not handled", options);
        }
    }


    private void reportError(ApiError error, String message, QueryOptions options) {
        // The message carries the HTTP code and the server message, and the throwable is attached
        // to the log record.
        logger.log(Level.INFO, message + " (" + error.getHttpCode() + "): " + error.getMessage(), error.getThrowable());
        errorCallbacks.onErrorReported(error, options);
    }


    /** A success delivered through ResponseCallback goes to onResponse. */
    @Override
    public final void onSuccess(int statusCode, T entity, QueryOptions options) {
        onResponse(statusCode, entity, options);
    }


    /**
     * Final and empty, so failures arriving through this callback are dropped. Errors are handled
     * only through onError.
     */
    @Override
    public final void onFailure(Throwable error, QueryOptions options) {

    }


    /**
     * Receives the errors this handler does not simply log and drop: code 2 goes to
     * onRequestError, code 4 to onRequestRetry, and all other reported codes to onErrorReported.
     */
    public interface ErrorCallbacks {
        void onRequestError(ApiError error, QueryOptions options);

        void onRequestRetry(ApiError error, QueryOptions options);

        void onErrorReported(ApiError error, QueryOptions options);
    }
}
