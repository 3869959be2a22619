/*
 * Runnable that calls bindActiveManager on the held activity and then invokes the callback only
 * when one was given, so the binding always comes before the callback and a null callback is
 * simply skipped.
 */
package app.common;

import com.example.notifysync.ui.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * Posted by MainActivityTask kind 2, 500 ms after the foreground service is running: binds the
 * activity to the manager, then runs the callback if there is one.
 */
public final class LambdaRunnable implements Runnable {
    public final MainActivity activity;
    public final Function0 callback;

    public LambdaRunnable(MainActivity activity, Function0 callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.activity.bindActiveManager();
        // ensureCollectorRunning(null) passes no callback.
        if (this.callback != null) {
            this.callback.invoke();
        }
    }
}
