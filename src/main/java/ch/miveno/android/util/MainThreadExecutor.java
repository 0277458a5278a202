/*
 * Runs each command later on the handler's thread by posting it, in posting order.
 */
package ch.miveno.android.util;

import android.os.Handler;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
    private final Handler handler;

    public MainThreadExecutor() {
        // A Handler created without a Looper uses the calling thread's Looper, so this constructor
        // must run on the main thread for commands to run there.
        this(new Handler());
    }

    public MainThreadExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
