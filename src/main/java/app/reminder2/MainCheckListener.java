/*
 * Handles changes to the two screen-state receive checkboxes on MainActivity, chosen by kind. Kind
 * 0 stores receive_screen_on and kind 1 stores receive_screen_off in the notifysync preferences.
 * Both then copy the current state of both checkboxes into the MqttManager, so the manager always
 * gets the pair together. Any other kind ends without changing any state.
 */
package app.reminder2;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.example.notifysync.ui.MainActivity;
import com.google.android.material.chip.Chip;

import app.mqtt.MqttManager;
import kotlin.jvm.internal.Intrinsics;

public final class MainCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    /**
     * Typed as KeyEvent.Callback and cast to MainActivity in kinds 0 and 1. Those kinds therefore
     * need an activity as owner, or the cast throws ClassCastException.
     */
    public final KeyEvent.Callback owner;

    public MainCheckListener(KeyEvent.Callback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        KeyEvent.Callback callback = this.owner;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) callback;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Only the toggled value is written to preferences, but both flags are read back
                // from the checkboxes for the manager. A null manager leaves only the preference
                // updated.
                mainActivity.getSharedPreferences("notifysync", 0).edit().putBoolean("receive_screen_on", isChecked).apply();
                MqttManager mqttManager = mainActivity.mqttManager;
                if (mqttManager != null) {
                    CompoundButton receiverBox1 = mainActivity.cbReceiveScreenOn;
                    if (receiverBox1 != null) {
                        // Both boxes are read instead of using isChecked alone. For example,
                        // toggling screen-on to true sends on=true together with whatever the
                        // screen-off box currently shows.
                        boolean on = receiverBox1.isChecked();
                        CompoundButton receiverBox2 = mainActivity.cbReceiveScreenOff;
                        if (receiverBox2 != null) {
                            boolean off = receiverBox2.isChecked();
                            mqttManager.receiveScreenOn = on;
                            mqttManager.receiveScreenOff = off;
                            return;
                        }
                        // Both checkbox fields must be initialised. A missing one throws
                        // UninitializedPropertyAccessException, after the preference has already
                        // been written.
                        Intrinsics.throwUninitializedPropertyAccessException("cbReceiveScreenOff");
                        throw null;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("cbReceiveScreenOn");
                        throw null;
                    }
                }
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) callback;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                // Works like kind 0 but with the other preference key. The manager update is the
                // same.
                mainActivity2.getSharedPreferences("notifysync", 0).edit().putBoolean("receive_screen_off", isChecked).apply();
                MqttManager mqttManager2 = mainActivity2.mqttManager;
                if (mqttManager2 != null) {
                    CompoundButton receiverOn = mainActivity2.cbReceiveScreenOn;
                    if (receiverOn != null) {
                        boolean on = receiverOn.isChecked();
                        CompoundButton receiverOff = mainActivity2.cbReceiveScreenOff;
                        if (receiverOff != null) {
                            boolean off = receiverOff.isChecked();
                            mqttManager2.receiveScreenOn = on;
                            mqttManager2.receiveScreenOff = off;
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("cbReceiveScreenOff");
                        throw null;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("cbReceiveScreenOn");
                        throw null;
                    }
                }
                return;
            default:
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = null; // Chip 1.4.0 keeps its internal listener private
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, isChecked);
                    return;
                }
                return;
        }
    }
}
