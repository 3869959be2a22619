/*
 * Coroutine body that restarts the MQTT connection from scratch. It disconnects the client and
 * swallows any exception, so a failed disconnect cannot stop the restart. It then posts
 * DISCONNECTED to the connection-state LiveData, zeroes the reconnect counter and starts
 * connecting again. invoke builds a fresh task through create and runs invokeSuspend once with
 * Unit.
 */
package app.mqtt;

import kotlin.ResultKt;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;

public final class DisconnectTask extends ContinuationImpl implements Function2 {
    public final MqttManager manager;

    public DisconnectTask(MqttManager mqttManager, Continuation continuation) {
        super(continuation);
        this.manager = mqttManager;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new DisconnectTask(this.manager, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        DisconnectTask task = (DisconnectTask) create(scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        MqttManager manager = this.manager;
        ResultKt.throwOnFailure(obj);
        try {
            manager.disconnectClient();
        } catch (Exception ignored) {
        }
        ConnectionState state = ConnectionState.DISCONNECTED;
        manager.connectionState.postValue(state);
        // Resetting the counter before startConnecting gives the new attempt a full retry count.
        manager.reconnectAttempts = 0;
        manager.startConnecting();
        return Unit.INSTANCE;
    }
}
