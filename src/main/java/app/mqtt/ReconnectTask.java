/*
 * Coroutine body that restarts the MQTT client when the network returns. invoke makes a fresh copy
 * through create and runs invokeSuspend on it straight away. invokeSuspend checks the manager's
 * connecting flag and, only when it is false, logs, zeroes reconnectAttempts and calls
 * startConnecting, in that order.
 */
package app.mqtt;

import android.util.Log;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;

/**
 * Launched by NetworkChangeCallback when a network comes back: unless a connect is under way, a
 * fresh client is built at once, with the retry count started over.
 */
public final class ReconnectTask extends ContinuationImpl implements Function2 {
    public final MqttManager manager;

    public ReconnectTask(MqttManager mqttManager, Continuation continuation) {
        super(continuation);
        this.manager = mqttManager;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReconnectTask(this.manager, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ReconnectTask task = (ReconnectTask) create(scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        // invokeSuspend never suspends, so its return value is dropped and Unit is handed back
        // directly.
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        MqttManager manager = this.manager;
        // Rethrows if the coroutine was resumed with a failure, before any manager state is read.
        ResultKt.throwOnFailure(obj);
        // A connect under way (such as the one start() began) is left to finish.
        if (manager.connecting) {
            return Unit.INSTANCE;
        }
        Log.d("MqttManager", "网络恢复，重新连接 MQTT");
        // Zeroed before startConnecting so the attempt it starts does not carry over the count of
        // earlier failures.
        manager.reconnectAttempts = 0;
        manager.startConnecting();
        return Unit.INSTANCE;
    }
}
