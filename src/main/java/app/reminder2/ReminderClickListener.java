/*
 * Click handler shared by several screens, with the behaviour chosen by mode. Modes 0 and 1 open a
 * 24-hour TimePickerDialog seeded from a shared minutes-of-day value. Through TimeSetListener and
 * TimeFormatLambda, the picked time is written back to that value and to a label. Any other mode
 * switches the active MQTT connection config in MainActivity.
 */
package app.reminder2;

import android.app.TimePickerDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.notifysync.ui.DailyReminderActivity;
import com.example.notifysync.ui.MainActivity;

import app.mqtt.MqttConfigStore;
import app.mqtt.MqttConnectionConfig;
import app.mqtt.MqttManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.io.Serializable;

public final class ReminderClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * The meaning of these fields depends on mode. target is the activity in modes 0 and 1 and the
     * MqttConnectionConfig otherwise. value is the shared IntRef or the selected config id. view
     * is the label TextView or MainActivity.
     */
    public final Object target;
    public final Serializable value;
    public final KeyEvent.Callback view;

    public ReminderClickListener(Object obj, Serializable serializable, KeyEvent.Callback callback, int i) {
        this.mode = i;
        this.target = obj;
        this.value = serializable;
        this.view = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        Serializable value = this.value;
        KeyEvent.Callback callback = this.view;
        Object obj = this.target;
        switch (this.mode) {
            case 0:
                DailyReminderActivity activity = (DailyReminderActivity) obj;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Ref.IntRef current = (Ref.IntRef) value;
                int i2 = current.element;
                TextView textView = (TextView) callback;
                TimeFormatLambda timeFormatLambda = new TimeFormatLambda(current, textView, 0);
                // The stored value is minutes since midnight, split into hour and minute for the
                // picker: 570 gives hour 570 / 60 = 9 and minute 570 % 60 = 30.
                new TimePickerDialog(activity, new TimeSetListener(timeFormatLambda), i2 / 60, i2 % 60, true).show();
                return;
            case 1:
                DailyReminderActivity activity2 = (DailyReminderActivity) obj;
                Intrinsics.checkNotNullParameter(activity2, "this$0");
                Ref.IntRef current2 = (Ref.IntRef) value;
                int i3 = current2.element;
                TextView textView2 = (TextView) callback;
                // Same as mode 0, except for the mode passed to TimeFormatLambda, whose two
                // branches behave alike.
                TimeFormatLambda timeFormatLambda2 = new TimeFormatLambda(current2, textView2, 1);
                new TimePickerDialog(activity2, new TimeSetListener(timeFormatLambda2), i3 / 60, i3 % 60, true).show();
                return;
            default:
                MqttConnectionConfig mqttConnectionConfig = (MqttConnectionConfig) obj;
                MainActivity mainActivity = (MainActivity) callback;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                String selectedId = (String) value;
                // Tapping the config that is already selected changes nothing and only shows a
                // hint toast.
                if (Intrinsics.areEqual(mqttConnectionConfig.id, selectedId)) {
                    Toast.makeText(mainActivity, "长按可编辑", 0).show();
                    return;
                }
                MqttConfigStore.setActiveConfig(mainActivity, mqttConnectionConfig.id);
                mainActivity.refreshMqttSummary();
                MqttManager mqttManager = mainActivity.mqttManager;
                // When the manager is null, the new config is still saved and shown, but no
                // reconnect is requested.
                if (mqttManager != null) {
                    mqttManager.reconnectIfNeeded();
                }
                Toast.makeText(mainActivity, "已切换到 " + mqttConnectionConfig.name + "，长按可编辑", 0).show();
                return;
        }
    }
}
