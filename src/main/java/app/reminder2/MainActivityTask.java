/*
 * Kotlin no-argument function whose action depends on kind. Kinds 0 and 1 both join the group
 * whose code is the argument, and do nothing if the activity has no MQTT manager yet. Any other
 * kind treats the argument as a Function0 and schedules it on the main handler through a
 * LambdaRunnable after 500 ms.
 */
package app.reminder2;

import com.example.notifysync.ui.MainActivity;

import app.common.LambdaRunnable;
import app.mqtt.MqttManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MainActivityTask extends Lambda implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final Object argument;

    public MainActivityTask(MainActivity activity, Object argument, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    MqttManager mqttManager = this.activity.mqttManager;
                    if (mqttManager != null) {
                        // The manager is read at call time, so a manager bound after the task was
                        // created is used.
                        mqttManager.joinGroup((String) this.argument);
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    MqttManager mqttManager = this.activity.mqttManager;
                    if (mqttManager != null) {
                        mqttManager.joinGroup((String) this.argument);
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    MainActivity activity = this.activity;
                    activity.mainHandler.postDelayed(new LambdaRunnable(activity, (Function0) this.argument), 500L);
                    return Unit.INSTANCE;
                }
        }
    }
}
