/*
 * Future owned by a SingleToFlowable. Cancelling it clears the bridge's pending slot first, so the
 * bridge's cancel finds no future to cancel again, then cancels the bridge and finally itself.
 */
package app.belvaren;

import java.util.concurrent.CompletableFuture;

public final class SubscriberFuture<T> extends CompletableFuture<T> {

    public final SingleToFlowable<T> s;

    public SubscriberFuture(SingleToFlowable<T> s) {
        this.s = s;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        s.pendingFuture.set(null);
        s.cancel();
        return super.cancel(mayInterruptIfRunning);
    }
}
