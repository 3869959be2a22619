/*
 * Turns a FlowableWithSingle into a plain Flowable. On subscription it hands itself to
 * source.subscribeBoth, so it receives both the stream and the single result. Stream items go
 * straight to the downstream subscriber, while the single result goes into a pending future.
 * onSingle completes that future, onError fails it, and onComplete fails it with
 * NoSuchElementException. Each path takes the future with getAndSet(null), so it is settled at
 * most once. The subscription field holds the upstream subscription; storing this object there
 * marks the bridge as cancelled.
 */
package app.belvaren;

import com.hivemq.client.rx.FlowableWithSingle;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleToFlowable<T> extends Flowable<T> implements BridgeSubscriber<T>, Subscription {

    public final FlowableWithSingle<T, T> source;

    public Subscriber<? super T> downstream;
    public final AtomicReference<Subscription> subscription = new AtomicReference<>();
    /**
     * Starts out holding a SubscriberFuture tied to this bridge, so cancelling that future also
     * cancels the bridge.
     */
    public final AtomicReference<CompletableFuture<T>> pendingFuture = new AtomicReference<>(new SubscriberFuture<>(this));

    public SingleToFlowable(FlowableWithSingle<T, T> source) {
        this.source = source;
    }

    @Override
    public void subscribeActual(Subscriber<? super T> s) {
        // Set before subscribeBoth, because the source may call onSubscribe, and then onNext, on
        // this thread before subscribeBoth returns.
        downstream = s;
        source.subscribeBoth(this);
    }

    @Override
    public void onSubscribe(@NonNull Subscription s) {
        // If the swap fails because a subscription is already stored (including this object, left
        // by an earlier cancel), the new subscription is cancelled and any pending future is
        // cancelled.
        while (!subscription.compareAndSet(null, s)) {
            if (subscription.get() != null) {
                s.cancel();
                CompletableFuture<T> pending = pendingFuture.getAndSet(null);
                if (pending != null) pending.cancel(false);
                break;
            }
        }
        downstream.onSubscribe(this);
    }

    @Override
    public void onSingle(@NonNull T t) {
        CompletableFuture<T> pending = pendingFuture.getAndSet(null);
        if (pending != null) pending.complete(t);
    }

    @Override
    public void onNext(@NonNull T t) {
        downstream.onNext(t);
    }

    @Override
    public void onError(@NonNull Throwable e) {
        CompletableFuture<T> pending = pendingFuture.getAndSet(null);
        if (pending != null) pending.completeExceptionally(e);
        downstream.onError(e);
    }

    @Override
    public void onComplete() {
        CompletableFuture<T> pending = pendingFuture.getAndSet(null);
        if (pending != null) pending.completeExceptionally(new NoSuchElementException());
        downstream.onComplete();
    }

    @Override
    public void request(long n) {
        Subscription actual = subscription.get();
        // After cancel the field holds this object, so later requests are dropped instead of
        // calling request on itself again.
        if (actual != this) {
            actual.request(n);
        }
    }

    @Override
    public void cancel() {
        // Swapping in this object marks the bridge as cancelled. Only the first caller gets the
        // real upstream subscription back, so upstream is cancelled once.
        Subscription actual = subscription.getAndSet(this);
        if (actual != null && actual != this) {
            actual.cancel();
            CompletableFuture<T> pending = pendingFuture.getAndSet(null);
            if (pending != null) pending.cancel(false);
        }
    }
}
