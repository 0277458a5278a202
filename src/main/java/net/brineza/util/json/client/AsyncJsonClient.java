/*
 * Sends HTTP requests with JSON bodies and wraps each in a JsonResponseHandler, which parses
 * successful responses and reports through a ResponseCallback. Calls that send a body go through
 * postBytes, which sends the encoded payload with the JSON content-type headers. GET and DELETE go
 * through postForm, which sends no body and uses the plain headers. Paths are appended to baseUrl
 * by plain string concatenation. Running the request and choosing the executors belong to
 * AsyncClient's request methods.
 */
package net.brineza.util.json.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brineza.util.json.JsonResponseParser;
import net.brineza.util.json.async.AsyncClient;
import net.brineza.util.json.async.Header;

public abstract class AsyncJsonClient<P extends AsyncClient.Response<P>> extends AsyncClient<P> {

    private final Logger logger = Logger.getLogger("AsyncJsonClient");

    protected final String baseUrl;
    protected final ObjectMapper mapper;
    /**
     * Headers for requests without a body. The set starts empty and, being protected, can be
     * filled by subclasses.
     */
    protected final Header.Headers headers;
    /**
     * postBytes passes only this set, so entries added to headers do not reach requests that carry
     * a body.
     */
    protected final Header.Headers jsonHeaders;

    /**
     * @param baseUrl The url, any call path is appended to this one.
     */
    public AsyncJsonClient(String baseUrl, Executor callbackExecutor, ExecutorService executorService, ObjectMapper mapper) {
        super(callbackExecutor, executorService);
        this.baseUrl = baseUrl;
        // A null mapper is replaced by a default ObjectMapper, so serialization and parsing always
        // have one.
        this.mapper = mapper == null ? new ObjectMapper() : mapper;
        headers = new Header.Headers();
        jsonHeaders = new Header.Headers();
        jsonHeaders.add("Content-Type", "application/json; charset=utf-8");
    }

    /**
     * Logs at INFO and returns null, which callers return in place of a request handle. In that
     * case no request is made and the callback never fires.
     */
    private <T> T logError(String msg, Throwable e) {
        logger.log(Level.INFO, msg, e);
        return null;
    }

    public <T> P post(String path, ObjectNode payload, JsonResponseParser<T> parser, ResponseCallback<P, T> callback) {
        return post(path, payload, parser, callback, null);
    }

    public <T> P post(String path, ObjectNode payload, JsonResponseParser<T> parser, ResponseCallback<P, T> callback, P response) {
        return postJson("POST", path, payload, parser, callback, response);
    }

    public <T> P post(String path, Object payload, JsonResponseParser<T> parser, ResponseCallback<P, T> callback, P response) {
        return postObject("POST", path, payload, parser, callback, response);
    }

    public <T> P postJson(String method, String path, ObjectNode payload, JsonResponseParser<T> responseType, ResponseCallback<P, T> callback, P response) {
        try {
            // A null payload is sent as no body at all rather than as the JSON text null.
            return postBytes(method, path, payload == null ? null : payload.toString().getBytes("utf-8"), responseType, callback, response);
        } catch (UnsupportedEncodingException e) { //impossible
            return logError("encoding unsupported: utf-8", e);
        }
    }

    public <T> P postObject(String method, String path, Object payload, JsonResponseParser<T> responseType, ResponseCallback<P, T> callback, P response) {
        byte[] data = null;
        try {
            // The same mapper is used here as for responses, so its settings apply to request
            // bodies too.
            data = payload == null ? null : mapper.writeValueAsBytes(payload);
            return postBytes(method, path, data, responseType, callback, response);
        } catch (JsonProcessingException e) {
            return logError("could not serialize object of class " + payload.getClass().getSimpleName() + " to JSON", e);
        }
    }

    public <T> P postForm(String method, String path, JsonResponseParser<T> responseType, ResponseCallback<P, T> callback, P response) {
        // The handler is given the path rather than the full URL.
        return request(method, baseUrl + path, headers, createHandler(mapper, path, method, callback, "utf-8", responseType), response);
    }

    public <T> P postBytes(String method, String path, byte[] payload, JsonResponseParser<T> responseType, ResponseCallback<P, T> callback, P response) {
        // The response is always decoded as UTF-8, whatever the server declares.
        return request(method, baseUrl + path, payload, jsonHeaders, createHandler(mapper, path, method, callback, "utf-8", responseType), response);
    }

    public <T> P get(String path, JsonResponseParser<T> responseType, ResponseCallback<P, T> callback) {
        return get(path, responseType, callback, null);
    }

    public <T> P get(String path, JsonResponseParser<T> responseType, ResponseCallback<P, T> callback, P response) {
        // GET reuses postForm, so it goes out with the plain headers and no body.
        return postForm("GET", path, responseType, callback, response);
    }

    /**
     * Subclasses can override this to return their own handler, for example to change how outcomes
     * are delivered.
     */
    protected <T> JsonResponseHandler<P, T> createHandler(ObjectMapper mapper, String path, String method, ResponseCallback<P, T> callback, String charset, JsonResponseParser<T> responseType) {
        return new JsonResponseHandler<P, T>(mapper, path, method, callback, charset, responseType);
    }

    public <T> P put(String path, ObjectNode payload, JsonResponseParser<T> responseType, ResponseCallback<P, T> callback, P response) {
        return postJson("PUT", path, payload, responseType, callback, response);
    }

    public <T> P put(String path, Object payload, JsonResponseParser<T> responseType, ResponseCallback<P, T> callback, P response) {
        return postObject("PUT", path, payload, responseType, callback, response);
    }

    public <T> P delete(String path, JsonResponseParser<T> responseType, ResponseCallback<P, T> callback) {
        return delete(path, responseType, callback, null);
    }

    /**
     * DELETE, like GET, sends no body and uses the plain headers.
     */
    public <T> P delete(String path, JsonResponseParser<T> responseType, ResponseCallback<P, T> callback, P response) {
        return postForm("DELETE", path, responseType, callback, response);
    }
}
