/*
 * Kotlin one-argument function whose behaviour is fixed by kind at construction. Kind 0 receives a
 * Boolean and stores it as the manager's screen flag. Only while the manager's group is active
 * does it follow up with a heartbeat and a low-battery check. The value is unboxed directly, so it
 * must not be null.
 */
package app.mqtt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Kind 0: screen state callback for a {@link MqttManager}; any other kind renders
 * an element of the collection held in {@code target}.
 */
public final class ConnectionStateListener extends Lambda implements Function1 {
    public final int kind;
    public final Object target;

    public ConnectionStateListener(int kind, Object target) {
        super(1);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                {
                    Boolean bool = (Boolean) value;
                    boolean screenOn = bool.booleanValue();
                    MqttManager manager = (MqttManager) this.target;
                    manager.screenOn = screenOn;
                    if (manager.groupActive) {
                        manager.sendHeartbeat();
                        MqttManager.maybeSendLowBattery(manager);
                    }
                    return Unit.INSTANCE;
                }
            default:
                // An element that is the target collection itself is rendered as a placeholder
                // instead of being turned into text again.
                return value == this.target ? "(this Collection)" : String.valueOf(value);
        }
    }
}
