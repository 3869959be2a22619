/*
 * Validates and saves the MQTT connection config entered in the edit dialog. Each field is checked
 * in turn, and every failing field gets its own error, so the user sees all problems at once. Only
 * when every check passes is a config built, reusing the edited config's id or a new random UUID.
 * That config is normalized and then either replaces its stored entry or is appended to the list.
 * The saved config becomes active, the manager reconnects and the activity refreshes its views and
 * active manager. The dialog then closes before any pending group join resumes.
 */
package app.reminder2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.mqtt.MqttConfigStore;
import app.mqtt.MqttConnectionConfig;
import app.mqtt.MqttManager;

import com.example.notifysync.ui.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class ConfigSaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MqttConnectionConfig config;
    public final AlertDialog dialog;
    public final EditText hostInput;
    public final EditText nameInput;
    public final RadioGroup modeGroup;
    public final EditText passwordInput;
    public final EditText pathInput;
    public final EditText portInput;
    public final EditText userInput;

    public ConfigSaveClickListener(AlertDialog dialog, EditText nameInput, EditText hostInput, EditText portInput, EditText pathInput, EditText userInput, EditText passwordInput, RadioGroup modeGroup, MainActivity activity, MqttConnectionConfig config) {
        this.nameInput = nameInput;
        this.modeGroup = modeGroup;
        this.hostInput = hostInput;
        this.portInput = portInput;
        this.pathInput = pathInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.activity = activity;
        this.config = config;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        EditText nameInput = this.nameInput;
        String name = StringsKt.trim(nameInput.getText().toString()).toString();
        // The checked radio button id selects one of four scheme strings; an unknown or absent
        // selection leaves the mode empty.
        int checkedId = this.modeGroup.getCheckedRadioButtonId();
        String mode;
        if (checkedId == 2131231131) {
            mode = "ws";
        } else if (checkedId == 2131231132) {
            mode = "wss";
        } else if (checkedId == 2131231129) {
            mode = "mqtt";
        } else if (checkedId == 2131231130) {
            mode = "mqtts";
        } else {
            mode = "";
        }
        EditText hostInput = this.hostInput;
        String host = StringsKt.trim(hostInput.getText().toString()).toString();
        EditText portInput = this.portInput;
        String portText = StringsKt.trim(portInput.getText().toString()).toString();
        EditText pathInput = this.pathInput;
        String path = StringsKt.trim(pathInput.getText().toString()).toString();
        EditText userInput = this.userInput;
        String user = StringsKt.trim(userInput.getText().toString()).toString();
        EditText passwordInput = this.passwordInput;
        // The password is not trimmed, so leading or trailing spaces are kept, though an all-blank
        // value still fails below.
        String password = passwordInput.getText().toString();
        int valid;
        // valid starts from the name check, and each later failure only sets it to 0, so no check
        // is skipped.
        if (StringsKt.isBlank(name)) {
            nameInput.setError("\u670d\u52a1\u5668\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a");
            valid = 0;
        } else {
            valid = 1;
        }
        if (!MqttConfigStore.validSchemes.contains(mode)) {
            Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
            valid = 0;
        }
        if (StringsKt.isBlank(host)) {
            hostInput.setError("\u57df\u540d\u6216 IP \u4e0d\u80fd\u4e3a\u7a7a");
            valid = 0;
        }
        // toIntOrNull gives null for empty, non-numeric or out-of-int text; e.g. "0" and "70000"
        // fail the 1-65535 range and "abc" fails as null, all with the same error.
        Integer port = StringsKt.toIntOrNull(portText);
        if (port != null) {
            IntRange portRange = new IntRange(1, 65535);
            int portValue = port;
            if (1 > portValue || portValue > portRange.getLast()) {
                portInput.setError("\u7aef\u53e3\u8303\u56f4\u5e94\u4e3a 1-65535");
                valid = 0;
            }
        } else {
            portInput.setError("\u7aef\u53e3\u8303\u56f4\u5e94\u4e3a 1-65535");
            valid = 0;
        }
        // Only the WebSocket schemes need a path; mqtt and mqtts accept a blank one.
        if ((mode.equals("ws") || mode.equals("wss")) && StringsKt.isBlank(path)) {
            pathInput.setError("WebSocket \u534f\u8bae\u9700\u8981\u8def\u5f84");
            valid = 0;
        }
        if (StringsKt.isBlank(user)) {
            userInput.setError("\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
            valid = 0;
        }
        if (StringsKt.isBlank(password)) {
            passwordInput.setError("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a");
            valid = 0;
        }
        // The port null test repeats what valid already implies and lets port be unboxed below.
        if (valid != 0 && port != null) {
            MqttConnectionConfig existing = this.config;
            // New configs are limited to 10; editing an existing one is always allowed.
            if (existing != null || MqttConfigStore.loadConfigs(activity).size() < 10) {
                MqttConnectionConfig edited;
                if (existing != null) {
                    int portValue = port;
                    // Keeping the existing id makes the save replace the stored entry rather than
                    // add a copy.
                    String id = existing.id;
                    edited = new MqttConnectionConfig(id, name, mode, host, portValue, path, user, password);
                } else {
                    String id = UUID.randomUUID().toString();
                    int portValue = port;
                    edited = new MqttConnectionConfig(id, name, mode, host, portValue, path, user, password);
                }
                // Later steps use the normalized config's id both for lookup and as the saved
                // active id.
                MqttConnectionConfig normalized = MqttConfigStore.normalize(edited);
                ArrayList list = new ArrayList(MqttConfigStore.loadConfigs(activity));
                Iterator iterator = list.iterator();
                int index = 0;
                String savedId;
                // Linear search for the saved id; index ends at -1 when no stored config has it.
                while (true) {
                    boolean hasNext = iterator.hasNext();
                    savedId = normalized.id;
                    if (!hasNext) {
                        index = -1;
                        break;
                    }
                    if (Intrinsics.areEqual(((MqttConnectionConfig) iterator.next()).id, savedId)) {
                        break;
                    }
                    index++;
                }
                if (index >= 0) {
                    list.set(index, normalized);
                } else {
                    // Re-checks the cap of 10 at insert time, since the count checked above came
                    // from a separate load.
                    if (list.size() >= 10) {
                        throw new IllegalArgumentException("");
                    }
                    list.add(normalized);
                }
                // The saved id is passed as the active id, then set again through setActiveConfig
                // using the id from before normalizing.
                MqttConfigStore.saveConfigs(activity, list, savedId);
                MqttConfigStore.setActiveConfig(activity, edited.id);
                // Reconnect is requested only after the list and active id are saved.
                MqttManager manager = activity.mqttManager;
                if (manager != null) {
                    manager.reconnect();
                }
                activity.rebuildMqttServiceTags(); activity.refreshMqttSummary();
                activity.bindActiveManager();
                Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                this.dialog.dismiss();
                String pendingGroupCode = activity.pendingGroupCode;
                if (pendingGroupCode != null) {
                    // The pending code is cleared first; if the activity still has no config, the
                    // code is restored and the service dialog is reopened with true and no config.
                    activity.pendingGroupCode = null;
                    if (!MqttConfigStore.hasConfig(activity)) {
                        activity.pendingGroupCode = pendingGroupCode;
                        activity.showMqttServiceDialog(true, null);
                        return;
                    }
                    // Otherwise the collector is kept running with a task of kind 1, which joins
                    // the pending group through the manager when one exists.
                    activity.ensureCollectorRunning(new MainActivityTask(activity, pendingGroupCode, 1));
                }
                return;
            }
            // Reached when a new config would exceed the limit of 10; nothing is saved and the
            // dialog stays open.
            Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
        }
    }
}
