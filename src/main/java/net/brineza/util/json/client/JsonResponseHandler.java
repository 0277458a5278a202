/*
 * Decodes a finished response body with the given charset, parses it into a T on success, and
 * hands the result or an error to a ResponseCallback. onComplete runs when
 * ResponseHandler.complete has stored the outcome. A parse failure there turns the outcome into a
 * failure carrying an HttpException, which deliver later passes to onFailure.
 */
package net.brineza.util.json.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.util.logging.Logger;

import net.brineza.util.json.JsonResponseParser;
import net.brineza.util.json.async.AsyncClient;
import net.brineza.util.json.async.ResponseHandler;

public class JsonResponseHandler<P extends AsyncClient.Response<P>, T> extends ResponseHandler<P> {

    protected T result;
    protected final Logger logger = Logger.getLogger("JsonResponseHandler");
    protected final ObjectMapper mapper;
    private String url;
    private String method;
    protected final ResponseCallback<P, T> callback;
    protected Charset charset;
    private final JsonResponseParser<T> parser;

    public JsonResponseHandler(ObjectMapper mapper, String url, String method, ResponseCallback<P, T> callback, String charset, JsonResponseParser<T> parser) {
        this.mapper = mapper;
        this.url = url;
        this.method = method;
        this.callback = callback;
        this.charset = Charset.forName(charset);
        this.parser = parser;
    }

    @Override
    protected void onComplete() {
        super.onComplete();
        String s;
        if (body == null) {
            s = null;
        } else s = new String(body, charset);
        // Parsing runs only for successful responses with a parser. Otherwise result stays null,
        // so onSuccess then receives null data.
        if (success && parser != null) {
            try {
                result = parser.parse(s, mapper);
            } catch (Exception e) {
                //error parsing json
                fail(statusCode, s, e);
            }
        }
    }

    /**
     * Marks the outcome failed and replaces any earlier error with an HttpException holding the
     * status, the decoded body and the cause.
     */
    protected void fail(int statusCode, String body, Throwable cause) {
        success = false;
        error = new HttpException(statusCode, body, cause);
    }

    @Override
    public void deliver() {
        // Without a callback the outcome is dropped silently.
        if (callback != null) {
            if (success) callback.onSuccess(statusCode, result, response);
            else {
                logger.info("HTTP error: " + error);
                callback.onFailure(error, response);
            }
        }
    }

    public static class HttpException extends Exception {
        private final int statusCode;
        private final String body;

        public HttpException(int status, String s, Throwable cause) {
            super(cause);
            this.statusCode = status;
            this.body = s;
        }
    }
}
