package app.belvaren;

import io.reactivex.FlowableSubscriber;

import app.callback.SingleResultCallback;

// Receives a single result as well as stream signals.
public interface BridgeSubscriber<T> extends SingleResultCallback<T>, FlowableSubscriber<T> {
}
