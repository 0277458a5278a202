package net.brineza.util.json.async;

/**
 * Stores the outcome of a request and delivers it. There are no means to cancel the execution.
 */
public abstract class ResponseHandler<P extends AsyncClient.Response<P>> {

    /**
     * All fields are written by complete and read later by deliver, so complete must run first.
     */
    protected boolean success;
    protected int statusCode;
    protected Header.Headers headers;
    protected byte[] body;
    protected Throwable error;
    protected P response;

    /** Called once the outcome has been stored; subclasses may do work like deserialization of JSON here. */
    protected void onComplete() {
        //by default do nothing
    }

    /**
     * Final so every subclass stores the outcome before its onComplete runs.
     */
    public final void complete(boolean success, int statusCode, Header.Headers headers, byte[] body, Throwable error, P response) {
        this.success = success;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.error = error;
        this.response = response;
        onComplete();
    }

    public abstract void deliver();
}
