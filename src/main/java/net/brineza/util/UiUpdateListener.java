package net.brineza.util;

/**
 * An upadate/toast/whatever has happened that is relevant to the listener.
 */
public interface UiUpdateListener {

    /**
     *
     * @param msgType What happened. For example if you want to show a specific toast.
     * @param args Can be used if the calling activity is not yours and you don't know how this listener works.
     */
    void updateUi(final int msgType, final Object... args);
}
