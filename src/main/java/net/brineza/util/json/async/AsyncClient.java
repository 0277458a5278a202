package net.brineza.util.json.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import net.brineza.util.Utils;

/**
 * Runs HTTP requests through HttpURLConnection on the worker executor, so the installed
 * CookieHandler and ResponseCache act on them, and delivers each outcome on the callback executor
 * (or the one the response names). The status is -1 when no connection could be made and -2 when
 * the request was cancelled.
 */
public abstract class AsyncClient<P extends AsyncClient.Response<P>> {

    public static final int STATUS_NO_CONNECTION = -1;
    public static final int STATUS_CANCELLED = -2;

    protected final Executor callbackExecutor;
    protected final ExecutorService executorService;
    /** How often a request that could not connect is tried again before its failure is delivered. */
    private volatile int retryCount;

    public AsyncClient(Executor callbackExecutor, ExecutorService executorService) {
        this.callbackExecutor = callbackExecutor;
        this.executorService = executorService;
    }

    /**
     * The handle of one request. It keeps what was sent, so the request can be cancelled or sent
     * again.
     */
    public static class Response<P extends Response<P>> {
        /** How often retryRequest has sent this request again. */
        public int retries;
        Executor executor;
        HttpRequest request;
        ResponseHandler<P> handler;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        @SuppressWarnings("unchecked")
        public P withExecutor(Executor executor) {
            this.executor = executor;
            return (P) this;
        }
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /** Builds the handle of a request made without one. */
    protected Response createResponse() {
        return new Response();
    }

    protected void onRequestStarted(Response response) {
    }

    protected void onRequestFinished(Response response) {
    }

    protected P request(String method, String url, Header.Headers headers, ResponseHandler<P> handler, P response) {
        return request(method, url, null, headers, handler, response);
    }

    @SuppressWarnings("unchecked")
    protected P request(String method, String url, byte[] body, Header.Headers headers, ResponseHandler<P> handler, P response) {
        P result = response != null ? response : (P) createResponse();
        result.request = new HttpRequest(method, url, body, headers);
        result.handler = handler;
        execute(result);
        return result;
    }

    /** Sends the bytes to an absolute url. */
    public P postBytes(String method, String url, byte[] body, HttpRequest.Headers headers, ResponseHandler<P> handler, P response) {
        return request(method, url, body, headers, handler, response);
    }

    /** Stops the request; its handler gets the status -2. */
    public void cancelRequest(P response) {
        if (response == null) return;
        response.cancelled = true;
        HttpURLConnection connection = response.connection;
        if (connection != null) connection.disconnect();
    }

    /** Sends the request again, as it was first sent, and counts the retry. */
    public void retryRequest(P response) {
        if (response == null || response.request == null) return;
        response.retries++;
        execute(response);
    }

    public String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) { // UTF-8 is always there
            throw new IllegalStateException(e);
        }
    }

    private void execute(final P response) {
        response.cancelled = false;
        // The start is reported on the executor that later reports the finish, never inside the caller's call.
        (response.executor != null ? response.executor : callbackExecutor).execute(new Runnable() {
            @Override
            public void run() {
                onRequestStarted(response);
            }
        });
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                exchange(response);
            }
        });
    }

    private void exchange(final P response) {
        HttpRequest request = response.request;
        int status = STATUS_NO_CONNECTION;
        Header.Headers headers = null;
        byte[] body = null;
        Throwable error = null;
        for (int attempt = 0; !response.cancelled; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                response.connection = connection;
                connection.setRequestMethod(request.method);
                if (request.headers != null) {
                    for (Header header : request.headers) {
                        connection.addRequestProperty(header.getName(), header.getValue());
                    }
                }
                if (request.body != null) {
                    connection.setDoOutput(true);
                    Utils.writeAll(request.body, connection.getOutputStream());
                }
                status = connection.getResponseCode();
                headers = Utils.headersOf(connection);
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                body = in == null ? null : Utils.readAll(in);
                error = null;
                break;
            } catch (IOException e) {
                status = STATUS_NO_CONNECTION;
                error = e;
                if (attempt >= retryCount) break;
            } finally {
                response.connection = null;
            }
        }
        if (response.cancelled) {
            status = STATUS_CANCELLED;
            body = null;
            error = new CancellationException("request cancelled");
        }
        final ResponseHandler<P> handler = response.handler;
        handler.complete(status >= 200 && status < 300, status, headers, body, error, response);
        Executor executor = response.executor != null ? response.executor : callbackExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                onRequestFinished(response);
                handler.deliver();
            }
        });
    }
}
