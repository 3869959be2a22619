/*
 * Performs a confirmed deletion of one MQTT connection config. It copies the stored configs,
 * compacts the copy in place to drop every entry with the deleted id, and saves only if something
 * was removed, choosing which id stays active. It then rebuilds the service tags and summary. If
 * the deleted config was active when the dialog opened, it also asks the manager to reconnect.
 */
package app.reminder2;

import android.content.DialogInterface;

import app.mqtt.MqttConfigStore;
import app.mqtt.MqttConnectionConfig;
import app.mqtt.MqttManager;

import com.example.notifysync.ui.MainActivity;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ConfigDeleteConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final MqttConnectionConfig config;
    public final String activeConfigId;

    public ConfigDeleteConfirmListener(MqttConnectionConfig config, String activeConfigId, MainActivity activity) {
        this.config = config;
        this.activeConfigId = activeConfigId;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MqttConnectionConfig config = this.config;
        MainActivity activity = this.activity;
        String activeConfigId = this.activeConfigId;
        String configId = config.id;
        // wasActive uses the id captured when the dialog was built, while the saved active id
        // below is read fresh from preferences.
        boolean wasActive = Intrinsics.areEqual(configId, activeConfigId);
        ArrayList list = new ArrayList(MqttConfigStore.loadConfigs(activity));
        // Compact the list in place, keeping every config whose id differs.
        int last = CollectionsKt.getLastIndex(list);
        int hasNext;
        if (last >= 0) {
            // For an empty list hasNext starts false, so the loop is skipped and writeIndex stays
            // 0.
            hasNext = 1;
        } else {
            hasNext = 0;
        }
        int readIndex;
        if (hasNext != 0) {
            readIndex = 0;
        } else {
            readIndex = last;
        }
        int writeIndex = 0;
        while (hasNext != 0) {
            int nextIndex;
            // Reaching last clears hasNext, making this the final pass; otherwise readIndex simply
            // advances.
            if (readIndex == last) {
                if (hasNext == 0) {
                    throw new NoSuchElementException();
                }
                hasNext = 0;
                nextIndex = readIndex;
            } else {
                nextIndex = readIndex + 1;
            }
            Object element;
            Object kept = element = list.get(readIndex);
            MqttConnectionConfig item = (MqttConnectionConfig) element;
            if (!Intrinsics.areEqual(item.id, configId)) {
                // Kept items shift left over removed ones; e.g. for ids [a,b,c] with b deleted, a
                // stays at 0, c moves to 1 and writeIndex ends at 2.
                if (writeIndex != readIndex) {
                    list.set(writeIndex, kept);
                }
                writeIndex++;
            }
            readIndex = nextIndex;
        }
        // writeIndex below the size means at least one entry matched; if none did, nothing is
        // saved.
        if (writeIndex < list.size()) {
            int removeIndex = CollectionsKt.getLastIndex(list);
            if (writeIndex <= removeIndex) {
                // Removes the tail from the end down to writeIndex, so no remaining element shifts
                // during removal.
                while (true) {
                    list.remove(removeIndex);
                    if (removeIndex == writeIndex) {
                        break;
                    }
                    removeIndex--;
                }
            }
            boolean empty = list.isEmpty();
            String activeId = null;
            if (!empty) {
                // If the stored active id was the deleted one, the first remaining config becomes
                // active; otherwise the stored id is kept, and an empty list saves a null active
                // id.
                if (Intrinsics.areEqual(activity.getSharedPreferences("notifysync", 0).getString("mqtt_active_config_id", null), configId)) {
                    if (list.isEmpty()) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    activeId = ((MqttConnectionConfig) list.get(0)).id;
                } else {
                    activeId = activity.getSharedPreferences("notifysync", 0).getString("mqtt_active_config_id", null);
                }
            }
            MqttConfigStore.saveConfigs(activity, list, activeId);
        }
        activity.rebuildMqttServiceTags(); activity.refreshMqttSummary();
        if (wasActive) {
            MqttManager manager = activity.mqttManager;
            if (manager != null) {
                manager.reconnect();
            }
        }
    }
}
