/*
 * Callback contract that adds a single-event hook to a single-subscriber stream type.
 */
package app.callback;

import com.hivemq.client.rx.reactivestreams.WithSingleSubscriber;

public interface SingleResultCallback<T> extends WithSingleSubscriber<T, T> {
    void onSingle(T event);
}
