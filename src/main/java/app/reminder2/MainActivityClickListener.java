/*
 * Serves many MainActivity buttons from one click listener class, with an integer kind choosing
 * the action. The actions switch tab pages and log tabs, and save the group code and device name
 * to the notifysync shared preferences. Others leave the MQTT group, walk the user through missing
 * permissions, clear the current log list, or open other screens and dialogs. Each branch reads or
 * writes fields of the activity, such as its edit texts, mqttManager, repository and
 * notificationAdapter. Several branches push changes straight into the MqttManager.
 */
package app.reminder2;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.notifysync.data.DeviceRepository;
import com.example.notifysync.ui.AppForwardSettingsActivity;
import com.example.notifysync.ui.MainActivity;
import com.example.notifysync.ui.ToolEntryActivity;

import java.util.ArrayList;
import java.util.List;

import app.mqtt.ConnectionState;
import app.mqtt.MqttConfigStore;
import app.mqtt.MqttManager;
import app.notify.util.NotifyUtils;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Pair;

public final class MainActivityClickListener implements View.OnClickListener {
    /**
     * Set at construction. Values 0 to 15 each have their own branch, and any other value shows
     * tab page 1.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // One empty list is reused as the replacement content by both the leave-group branch and
        // the clear-log branch.
        List systemStatus = CollectionsKt.emptyList();
        DeviceRepository repo;

        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Kinds 0, 1 and 13 open tab pages 2, 3 and 0, and the default branch opens page
                // 1.
                mainActivity.showTabPage(2);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.showTabPage(3);
                return;
            case 2:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Kinds 2 to 4 choose which log source is shown. Kind 8 later clears the list
                // according to this same choice.
                mainActivity.switchLogTab(ConnectionSource.LOCAL);
                return;
            case 3:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.switchLogTab(ConnectionSource.REMOTE);
                return;
            case 4:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.switchLogTab(ConnectionSource.CONNECTION);
                return;
            case 5:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                EditText editText = mainActivity.etGroupCode;
                if (editText == null) {
                    // etGroupCode must be initialised before this button can be clicked. Otherwise
                    // the click throws UninitializedPropertyAccessException.
                    Intrinsics.throwUninitializedPropertyAccessException("etGroupCode");
                    throw null;
                }
                // Surrounding whitespace is removed, so "  ab12 " is stored as "ab12". A blank or
                // all-space input puts an error on the field and stops here.
                String code = StringsKt.trim(editText.getText().toString()).toString();
                if (StringsKt.isBlank(code)) {
                    TextView textView = mainActivity.etGroupCode;
                    if (textView != null) {
                        textView.setError("请输入组队码");
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("etGroupCode");
                        throw null;
                    }
                }
                // The code is saved before the MQTT configuration is checked, so it stays stored
                // even when the config dialog opens instead of a join.
                mainActivity.getSharedPreferences("notifysync", 0).edit().putString("group_code", code).apply();
                // Without a stored MQTT config, the code is kept in pendingGroupCode and the
                // service dialog opens. With a config, the join runs as a MainActivityTask once
                // the collector is confirmed to be running.
                if (!MqttConfigStore.hasConfig(mainActivity)) {
                    mainActivity.pendingGroupCode = code;
                    mainActivity.showMqttServiceDialog(true, null);
                    return;
                } else {
                    mainActivity.ensureCollectorRunning(new MainActivityTask(mainActivity, code, 1));
                    return;
                }
            case 6:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                MqttManager mqttManager = mainActivity.mqttManager;
                if (mqttManager != null) {
                    Log.d("MqttManager", "离开 MQTT 组队");
                    // Clears the group code and the device map, publishes the empty list to
                    // devicesState, and then disconnects. With no manager, the click does nothing.
                    mqttManager.groupCode = "";
                    mqttManager.deviceStatuses.clear();
                    mqttManager.devicesState.setValue(systemStatus);
                    mqttManager.disconnect();
                    return;
                }
                return;
            case 7:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // The permission rows are refreshed first, so the screen matches the checks that
                // follow.
                mainActivity.refreshPermissionRows();
                if (NotifyUtils.isNotificationListenerEnabled(mainActivity) && NotifyUtils.hasForwardApps(mainActivity) && NotifyUtils.isNotificationListenerEnabled(mainActivity) && NotifyUtils.isBatteryOptimizationIgnored(mainActivity) && NotifyUtils.isBackgroundRunAllowed(mainActivity) && NotifyUtils.isAutoStartEnabled(mainActivity)) {
                    Pair vendor = NotifyUtils.getVendorPermissionGuide();
                    // When every check passes, a toast reports that all permissions are on, but
                    // only if there is no vendor guide or the guide's name contains the fixed
                    // vendor text. Otherwise the flow continues to the steps below.
                    if (vendor == null || StringsKt.contains((CharSequence) vendor.getFirst(), "小米", false)) {
                        Toast.makeText(mainActivity, "所需权限均已开启", 0).show();
                        return;
                    }
                }
                // The checks below run in order, and the first one that fails decides the action:
                // notification listener, then battery optimisation or background run, then
                // auto-start, then the vendor guide, and finally the forward-app list.
                if (!NotifyUtils.isNotificationListenerEnabled(mainActivity)) {
                    mainActivity.showNotificationPermissionDialog();
                    return;
                }
                if (!NotifyUtils.isNotificationListenerEnabled(mainActivity)) {
                    NotifyUtils.openListenerSettings(mainActivity);
                    return;
                }
                if (!NotifyUtils.isBatteryOptimizationIgnored(mainActivity) || !NotifyUtils.isBackgroundRunAllowed(mainActivity)) {
                    NotifyUtils.openBackgroundSettings(mainActivity);
                    return;
                }
                if (!NotifyUtils.isAutoStartEnabled(mainActivity)) {
                    NotifyUtils.openAutoStartSettings(mainActivity);
                    return;
                }
                // A vendor guide whose name lacks the fixed vendor text is opened by passing that
                // name to handlePermissionAction.
                Pair vendor = NotifyUtils.getVendorPermissionGuide();
                if (vendor != null) {
                    String str = (String) vendor.getFirst();
                    if (!StringsKt.contains((CharSequence) str, "小米", false)) {
                        mainActivity.handlePermissionAction(str);
                        return;
                    }
                }
                // With no forward apps chosen, the forward settings screen opens. Otherwise a
                // toast asks the user to check the unfinished items above.
                if (!NotifyUtils.hasForwardApps(mainActivity)) {
                    mainActivity.startActivity(new Intent(mainActivity, AppForwardSettingsActivity.class));
                    return;
                } else {
                    Toast.makeText(mainActivity, "请检查上方未完成的设置项", 0).show();
                    return;
                }
            case 8:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // The log tab's ordinal picks what to delete: 0 deletes local notifications, 1
                // remote notifications and 2 connection logs. A null repository skips the
                // deletion, but the list below is still cleared.
                int ordinal = mainActivity.logTab.ordinal();
                if (ordinal == 0) {
                    repo = mainActivity.repository;
                    if (repo != null) {
                        repo.deleteLocalNotifications();
                    }
                } else if (ordinal == 1) {
                    repo = mainActivity.repository;
                    if (repo != null) {
                        repo.deleteRemoteNotifications();
                    }
                } else if (ordinal == 2) {
                    repo = mainActivity.repository;
                    if (repo != null) {
                        repo.deleteConnectionLogs();
                    }
                }
                NotificationAdapter notificationAdapter = mainActivity.notificationAdapter;
                if (notificationAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("notificationAdapter");
                    throw null;
                }
                // The adapter's backing list is emptied in place and redrawn, and then
                // renderNotificationList receives the same empty list.
                ArrayList arrayList = notificationAdapter.items;
                arrayList.clear();
                arrayList.addAll(systemStatus);
                notificationAdapter.notifyDataSetChanged();
                mainActivity.renderNotificationList(systemStatus);
                return;
            case 9:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Kinds 9 and 10 both open the forward-app settings screen, and kind 11 opens the
                // tool entry screen.
                mainActivity.startActivity(new Intent(mainActivity, AppForwardSettingsActivity.class));
                return;
            case 10:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.startActivity(new Intent(mainActivity, AppForwardSettingsActivity.class));
                return;
            case 11:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.startActivity(new Intent(mainActivity, ToolEntryActivity.class));
                return;
            case 12:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.showUpdateDialog(false);
                return;
            case 13:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.showTabPage(0);
                return;
            case 14:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.showMqttServiceDialog(false, null);
                return;
            case 15:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                EditText editText2 = mainActivity.etDeviceName;
                if (editText2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("etDeviceName");
                    throw null;
                }
                // The name is trimmed the same way as the group code. A blank name puts an error
                // on the field, and nothing is saved or sent.
                String name = StringsKt.trim(editText2.getText().toString()).toString();
                if (StringsKt.isBlank(name)) {
                    TextView textView2 = mainActivity.etDeviceName;
                    if (textView2 != null) {
                        textView2.setError("设备名不能为空");
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("etDeviceName");
                        throw null;
                    }
                }
                // The name is stored under device_name and then copied into the live manager.
                mainActivity.getSharedPreferences("notifysync", 0).edit().putString("device_name", name).apply();
                MqttManager mqttManager2 = mainActivity.mqttManager;
                if (mqttManager2 != null) {
                    mqttManager2.deviceName = name;
                    // A heartbeat is sent right away only while the group is active and the
                    // connection state is CONNECTED. With no manager, only the preference changes.
                    if (mqttManager2.groupActive && mqttManager2.connectionState.getValue() == ConnectionState.CONNECTED) {
                        mqttManager2.sendHeartbeat();
                    }
                }
                TextView textView3 = mainActivity.etDeviceName;
                if (textView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("etDeviceName");
                    throw null;
                }
                // The field is rewritten with the trimmed text, so " Phone " shows as "Phone"
                // after saving.
                textView3.setText(name);
                Toast.makeText(mainActivity, "设备名已保存: " + name, 0).show();
                return;
            default:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.showTabPage(1);
                return;
        }
    }
}
