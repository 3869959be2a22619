package app.belvaren;

import com.hivemq.client.rx.FlowableWithSingleSubscriber;

import app.callback.SingleResultCallback;

// Receives a single result as well as stream signals.
public interface BridgeSubscriber<T> extends SingleResultCallback<T>, FlowableWithSingleSubscriber<T, T> {
}
