/*
 * Drives MainActivity under Robolectric by clicking its views and pressing dialog buttons, then
 * checks toasts, dialog titles, field errors, shared preferences and what MqttConfigStore loads
 * back. Every test gets a fresh activity from start(), which runs the full setup and drains the
 * main looper so that posted work has finished before any assertion. The helpers at the end read
 * the most recent AlertDialog, fill the service dialog's six fields in FIELDS order, and flatten
 * the tag row and the permission rows into lists. Two tests also start MainForegroundService and
 * destroy it in finally. The vendor test restores Build.MANUFACTURER when it ends.
 */
package com.example.notifysync.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.example.notifysync.R;
import com.example.notifysync.TestSupport;
import com.example.notifysync.data.AppForwardingStore;
import com.example.notifysync.receiver.BootReceiver;
import com.example.notifysync.service.MainForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import app.mqtt.MqttConfigStore;
import app.mqtt.MqttConnectionConfig;
import app.mqtt.MqttManager;

/** Home and settings pages of MainActivity, driven through their views. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    /**
     * One message covers every rejected port, whether empty, zero, 65536 or non-numeric, as
     * serviceDialogChecksEachField shows.
     */
    private static final String PORT_ERROR = "端口范围应为 1-65535";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the activity writes to (mode 0 is MODE_PRIVATE). Tests read
     * keys such as device_name and group_code from it and seed the legacy mqtt_ keys into it
     * directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("notifysync", 0);

    @Test
    public void deviceNameIsTrimmedSavedAndShownAgainWhileABlankNameIsRefused() {
        MainActivity a = start();
        EditText name = a.findViewById(R.id.et_device_name);
        // A name made only of spaces is refused with a field error, and no device_name key is
        // written.
        name.setText("   ");
        click(a, R.id.btn_save_device_name);
        assertEquals("设备名不能为空", String.valueOf(name.getError()));
        assertFalse(prefs.contains("device_name"));
        // The surrounding spaces are trimmed before the toast is built and before the value is
        // stored.
        name.setText("  Pixel t6  ");
        click(a, R.id.btn_save_device_name);
        assertEquals("设备名已保存: Pixel t6", ShadowToast.getTextOfLatestToast());
        assertEquals("Pixel t6", prefs.getString("device_name", null));
        // A second start() proves that the field is filled from preferences when the activity is
        // created.
        assertEquals("Pixel t6", ((EditText) start().findViewById(R.id.et_device_name)).getText().toString());
    }

    @Test
    public void mqttServicesAreAddedEditedSwitchedAndDeletedFromTheTagRow() {
        MainActivity a = start();
        // With nothing stored, the summary shows the unconfigured text and the tag row holds only
        // the add tag.
        assertTrue(summary(a).startsWith("尚未配置 MQTT 服务"));
        assertEquals(1, tags(a).size());
        String[] schemes = {"ws", "wss", "mqtt", "mqtts"};
        int[] radios = {R.id.radio_ws, R.id.radio_wss, R.id.radio_mqtt, R.id.radio_mqtts};
        List<String> saved = new ArrayList<>();
        // Each pass adds one service through the add tag with a different scheme radio and port
        // "188"+i (1880 to 1883). Because saved takes configs().get(i), the assertion after the
        // loop also proves that services are stored in the order they were added.
        for (int i = 0; i < 4; i++) {
            tag(a, null).performClick();
            idle();
            assertEquals("新增 MQTT 服务", title());
            save(radios[i], "S-" + schemes[i], "127.0.0.1", "188" + i, "/mqtt", "u", "p");
            saved.add(configs().get(i).protocol);
        }
        assertEquals(Arrays.asList(schemes), saved);
        // The row now holds four service tags plus the add tag.
        assertEquals(5, tags(a).size());
        // The service added last becomes active. Its mqtts line shows no path although "/mqtt" was
        // typed, while the ws line below does show one, so the summary prints a path only for the
        // WebSocket schemes.
        assertTrue(summary(a), summary(a).contains("当前服务：S-mqtts\n连接：mqtts://127.0.0.1:1883\n账号：u"));

        // Clicking the tag that is already active only shows the long-press hint. Clicking another
        // tag switches the active service and refreshes the summary.
        tag(a, "S-mqtts").performClick();
        assertEquals("长按可编辑", ShadowToast.getTextOfLatestToast());
        tag(a, "S-ws").performClick();
        assertEquals("已切换到 S-ws，长按可编辑", ShadowToast.getTextOfLatestToast());
        assertTrue(summary(a).contains("当前服务：S-ws\n连接：ws://127.0.0.1:1880/mqtt"));

        // The id of S-wss is kept so that the edit can be shown to keep both the id and the list
        // position.
        String wssId = configs().get(1).id;
        tag(a, "S-wss").performLongClick();
        idle();
        assertEquals("编辑 MQTT 服务", title());
        assertEquals("S-wss", field(R.id.et_mqtt_name).getText().toString());
        save(R.id.radio_wss, "S-edited", "127.0.0.1", "1881", "/mqtt", "u", "p");
        // The edit replaces the entry in place: the count stays at 4, and index 1 keeps its id
        // while taking the new name.
        assertEquals(Arrays.asList(4, wssId, "S-edited"), Arrays.asList(configs().size(), configs().get(1).id, configs().get(1).name));

        // Deleting the active service asks first, then makes the first remaining one active.
        tag(a, "S-edited").findViewById(R.id.btn_delete_service).performClick();
        // The confirmation dialog's message is the name of the service to be deleted.
        assertEquals("S-edited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // S-ws becomes active only because it is first in the remaining list. The row drops to
        // three services plus the add tag.
        assertEquals(3, configs().size());
        assertEquals("S-ws", MqttConfigStore.getActiveConfig(app).name);
        assertEquals(4, tags(a).size());
    }

    @Test
    public void theLastServiceCannotBeDeletedAndTenIsTheMost() {
        MqttConnectionConfig only = config("only", "h", 1883);
        MqttConfigStore.saveConfigs(app, Collections.singletonList(only), only.id);
        MainActivity a = start();
        // The latest dialog is captured so that an unchanged reference afterwards proves that
        // deleting the only service opened no confirmation.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tag(a, "only").findViewById(R.id.btn_delete_service).performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, configs().size());

        // The ten configs differ only in name. Ten is where the add tag disappears.
        List<MqttConnectionConfig> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) ten.add(config("s" + i, "h", 1883));
        MqttConfigStore.saveConfigs(app, ten, ten.get(0).id);
        a = start();
        assertEquals(10, tags(a).size());
        // At ten services tag(a, null) finds no view that lacks a tv_tag_name label, so the add
        // tag is not shown.
        assertNull(tag(a, null));
        // The add dialog is opened directly because its tag is gone. Saving a valid eleventh
        // service keeps the dialog open and leaves the store at ten.
        a.showMqttServiceDialog(false, null);
        idle();
        assertTrue(save(R.id.radio_mqtt, "eleventh", "h", "1883", "", "u", "p").isShowing());
        assertEquals(10, configs().size());
    }

    @Test
    public void serviceDialogChecksEachField() {
        tag(start(), null).performClick();
        idle();
        // Radio 0 leaves no scheme checked. Every field except the path reports an error; the
        // path's null shows that a blank path is not checked here.
        AlertDialog d = save(0, " ", " ", "", "", " ", "");
        assertEquals(Arrays.asList("服务器名称不能为空", "域名或 IP 不能为空", PORT_ERROR, null, "账号不能为空", "密码不能为空"), errors());
        // The values 0, 65536 and "abc" all fail, so the accepted range is 1 to 65535. save()
        // clears the previous errors first, so only the port error remains.
        for (String port : new String[]{"0", "65536", "abc"}) {
            save(R.id.radio_mqtt, "n", "h", port, "", "u", "p");
            assertEquals(Arrays.asList(null, null, PORT_ERROR, null, null, null), errors());
        }
        // ws and wss both need a path, and a single space counts as blank.
        for (int ws : new int[]{R.id.radio_ws, R.id.radio_wss}) {
            save(ws, "n", "h", "8083", " ", "u", "p");
            assertEquals(Arrays.asList(null, null, null, "WebSocket 协议需要路径", null, null), errors());
        }
        // No failed save closed the dialog or stored anything.
        assertTrue(d.isShowing() && configs().isEmpty());
        // A plain MQTT service needs no path; text fields are trimmed, the password is kept as typed.
        save(R.id.radio_mqtts, "  Name ", " 127.0.0.1 ", "65535", "", " u ", " p w ");
        assertFalse(d.isShowing());
        MqttConnectionConfig c = configs().get(0);
        assertEquals(Arrays.asList("Name", "mqtts", "127.0.0.1", 65535, "/mqtt", "u", " p w "),
                Arrays.asList(c.name, c.protocol, c.host, c.port, c.path, c.username, c.password));
    }

    @Test
    public void groupCodeJoinsAfterTheSetupDialogAndCancellingDropsTheCode() throws Exception {
        // Marks NotificationCollectorService as an enabled notification listener before the
        // activity starts.
        enableListener();
        // The foreground service is created and started before the activity. It is destroyed in
        // finally so that it does not outlive the test.
        ServiceController<MainForegroundService> service = Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        try {
            MainActivity a = start();
            MqttManager manager = a.mqttManager;
            EditText code = a.findViewById(R.id.et_group_code);
            code.setText("  ");
            click(a, R.id.btn_join_group);
            assertEquals("请输入组队码", String.valueOf(code.getError()));

            // The random UUID suffix gives every group code in every run a distinct value.
            code.setText("t6-cancel-" + UUID.randomUUID());
            click(a, R.id.btn_join_group);
            // With no service stored, joining opens the setup dialog and keeps the code in
            // pendingGroupCode. Cancelling clears that field and leaves no group active.
            assertEquals("先配置 MQTT 服务", title());
            assertEquals(code.getText().toString(), a.pendingGroupCode);
            press(AlertDialog.BUTTON_NEGATIVE);
            assertNull(a.pendingGroupCode);
            assertFalse(manager.groupActive);

            String group = "t6-" + UUID.randomUUID();
            code.setText(group);
            click(a, R.id.btn_join_group);
            // Saving a service from that dialog resumes the join with the code that was kept.
            save(R.id.radio_mqtt, "local", "127.0.0.1", "1883", "", "u", "p");
            assertEquals(group, manager.groupCode);
            // joinedGroup is set asynchronously, so TestSupport.waitFor polls it for up to 30000
            // ms.
            TestSupport.waitFor("joined " + group, 30000, () -> manager.joinedGroup);

            // With a service saved, the join runs at once.
            code.setText(group + "-b");
            click(a, R.id.btn_join_group);
            // The join also stores the code under group_code.
            assertEquals(group + "-b", manager.groupCode);
            assertEquals(group + "-b", prefs.getString("group_code", null));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void receiveBoxesAreSavedAndHandedToTheManagerTogether() {
        ServiceController<MainForegroundService> service = Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        try {
            MainActivity a = start();
            MqttManager manager = a.mqttManager;
            CheckBox on = a.findViewById(R.id.cb_receive_screen_on);
            CheckBox off = a.findViewById(R.id.cb_receive_screen_off);
            // By default the screen-on box is checked and the screen-off box is not.
            assertTrue(on.isChecked() && !off.isChecked());
            // Each click writes its own key and hands both flags to the manager together. After
            // the second click the manager therefore holds on=false and off=true, not just the
            // flag that was clicked.
            off.performClick();
            assertTrue(prefs.getBoolean("receive_screen_off", false));
            assertTrue(manager.receiveScreenOn && manager.receiveScreenOff);
            on.performClick();
            assertFalse(prefs.getBoolean("receive_screen_on", true));
            assertTrue(!manager.receiveScreenOn && manager.receiveScreenOff);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void permissionRowsFollowTheGrantsAndTheCheckButtonOpensTheFirstMissingItem() {
        MainActivity a = start();
        // Rows appear in a fixed order. Only the app list counts as granted with no setup, so its
        // action is hidden.
        assertEquals(Arrays.asList("通知监听:未授权:授权", "应用列表:已授权:-", "系统通知:未授权:授权",
                "电话:未授权:授权", "短信:未授权:授权", "电池优化:未授权:设置"), rows(a));
        // Index 4 is the fifth row. Its action opens a screen whose data URI is package:<own
        // package>.
        rowAction(a, 4);
        assertEquals("package:" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing granted, the check button opens a new dialog for the first missing item,
        // the notification listener.
        click(a, R.id.btn_check_permissions);
        assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("需要通知监听权限", title());

        // Once the listener, phone and notification grants are in place, the rows refresh. The SMS
        // row is still not granted, yet the next step is the battery-optimization request, so the
        // check sequence does not stop at it.
        enableListener();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        click(a, R.id.btn_check_permissions);
        assertEquals(Arrays.asList("通知监听:已授权:-", "系统通知:已授权:-", "电话:已授权:-"),
                Arrays.asList(rows(a).get(0), rows(a).get(2), rows(a).get(3)));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());

        // With the battery exemption set and BootReceiver disabled (state 2 is
        // COMPONENT_ENABLED_STATE_DISABLED), the next step is the app details screen.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        app.getPackageManager().setComponentEnabledSetting(boot, 2, 0); // autostart off
        click(a, R.id.btn_check_permissions);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // State 0 (COMPONENT_ENABLED_STATE_DEFAULT) restores the receiver. With no forwarded apps
        // selected, the check then opens AppForwardSettingsActivity.
        app.getPackageManager().setComponentEnabledSetting(boot, 0, 0);
        click(a, R.id.btn_check_permissions);
        assertEquals(AppForwardSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With one package selected nothing is missing, so no activity starts and only the toast
        // appears.
        AppForwardingStore.INSTANCE.saveSelectedPackages(app, Collections.singleton("com.example.chat"));
        click(a, R.id.btn_check_permissions);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("所需权限均已开启", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vendorBuildsGetTheirRowAndTheirSettingsScreen() {
        // MANUFACTURER is a static field shared with later tests, so it is saved here and put back
        // in finally.
        String maker = Build.MANUFACTURER;
        try {
            // The listener and the battery steps are completed so that the vendor step is the
            // first item the check finds missing.
            enableListener();
            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
            String[][] vendors = {{"HUAWEI", "华为后台权限", "com.huawei.systemmanager"},
                    {"OPPO", "OPPO后台权限", "com.coloros.safecenter"}, {"vivo", "VIVO后台权限", "com.vivo.permissionmanager"}};
            for (String[] v : vendors) {
                // Reflection is needed because MANUFACTURER is a static final field.
                ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", v[0]);
                MainActivity a = start();
                // On these builds the vendor row is the seventh row, added after the six standard
                // ones.
                assertEquals(v[1] + ":未授权:设置", rows(a).get(6));
                click(a, R.id.btn_check_permissions); // the vendor step comes before the forwarded apps
                // Each vendor dialog starts a component in that vendor's settings package.
                goToSettings(v[2]);
            }
            // A vendor screen that is not there falls back to the app's details page.
            shadowOf(app).checkActivities(true);
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = "AppDetails";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + app.getPackageName())), info);
            rowAction(start(), 6);
            // The fallback intent has no component, so goToSettings compares its action.
            goToSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            shadowOf(app).checkActivities(false);

            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
            // Other makers get only the six standard rows.
            assertEquals(6, rows(start()).size());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void configStoreMigratesTheLegacyServiceDropsBadEntriesAndFallsBackToTheFirst() {
        // These are legacy single-service keys, with an upper-case protocol and a host padded with
        // spaces.
        prefs.edit().putBoolean("mqtt_configured", true).putString("mqtt_protocol", "WSS").putString("mqtt_host", " 127.0.0.1 ")
                .putInt("mqtt_port", 8084).putString("mqtt_username", "u").putString("mqtt_password", "p").commit();
        MainActivity a = start();
        // The legacy service is migrated under a default name, with a lower-case scheme and a
        // trimmed host. Its id becomes the active id, and the row holds that one service plus the
        // add tag.
        assertTrue(summary(a), summary(a).contains("当前服务：默认服务\n连接：wss://127.0.0.1:8084/mqtt"));
        assertEquals(configs().get(0).id, prefs.getString("mqtt_active_config_id", null));
        assertEquals(2, tags(a).size());

        // A legacy entry without a host is not migrated.
        prefs.edit().clear().putBoolean("mqtt_configured", true).putString("mqtt_protocol", "mqtt").putInt("mqtt_port", 1883).commit();
        assertTrue(configs().isEmpty());
        assertFalse(MqttConfigStore.hasConfig(app));

        MqttConnectionConfig good = config("good", "h", 1), good2 = config("good2", "h", 2);
        // Loading drops entries with a blank name, a blank host or port 0. The active id "unknown"
        // matches nothing, so getActiveConfig falls back to the first valid entry.
        MqttConfigStore.saveConfigs(app, Arrays.asList(config(" ", "h", 1883), good, config("no host", " ", 1883),
                config("no port", "h", 0), good2), "unknown");
        assertEquals(Arrays.asList(good, good2), configs());
        assertEquals(good, MqttConfigStore.getActiveConfig(app));
        // An id that matches no config is not stored, so the previous value remains.
        MqttConfigStore.setActiveConfig(app, "also unknown");
        assertEquals("unknown", prefs.getString("mqtt_active_config_id", null));
        MqttConfigStore.setActiveConfig(app, good2.id);
        assertEquals(good2, MqttConfigStore.getActiveConfig(app));
        // A list that cannot be parsed loads as empty instead of throwing.
        prefs.edit().putString("mqtt_config_list", "{broken").commit();
        assertTrue(configs().isEmpty());
    }

    // ---- helpers ----

    private static final int[] FIELDS = {R.id.et_mqtt_name, R.id.et_mqtt_host, R.id.et_mqtt_port,
            R.id.et_mqtt_path, R.id.et_mqtt_username, R.id.et_mqtt_password};

    /**
     * Runs the tasks queued on the main looper, so that clicks, dialogs and toasts posted by the
     * activity have taken effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        // setup() moves the activity through create, start and resume, so its views and rows are
        // built from the current preferences.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Every config built here uses the mqtt scheme, the /mqtt path and the same credentials. Only
     * the name, host and port vary.
     */
    private static MqttConnectionConfig config(String name, String host, int port) {
        return new MqttConnectionConfig(name, "mqtt", host, port, "/mqtt", "u", "p");
    }

    /**
     * Writes the flattened component name of NotificationCollectorService into
     * enabled_notification_listeners, which is what turns the listener row to granted.
     */
    private void enableListener() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, "com.example.notifysync.service.NotificationCollectorService").flattenToString());
    }

    /**
     * Reads the store back on every call, so assertions see what was persisted after invalid
     * entries have been dropped.
     */
    private List<MqttConnectionConfig> configs() {
        return MqttConfigStore.loadConfigs(app);
    }

    private static String summary(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tv_mqtt_config_summary)).getText().toString();
    }

    private static String title() {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static EditText field(int id) {
        // Always looks in the most recent dialog, so the service dialog must be the last one
        // shown.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    private static List<String> errors() {
        List<String> errors = new ArrayList<>();
        // Gives one entry per FIELDS slot, in order, with null where a field has no error.
        for (int id : FIELDS) errors.add(field(id).getError() == null ? null : field(id).getError().toString());
        return errors;
    }

    /** Fills the latest service dialog (radio 0: no scheme) and presses save. */
    private static AlertDialog save(int radio, String... values) {
        // values must follow FIELDS order: name, host, port, path, username, password. Old errors
        // are cleared first so that errors() shows only what this save produced.
        for (int i = 0; i < FIELDS.length; i++) {
            field(FIELDS[i]).setError(null);
            field(FIELDS[i]).setText(values[i]);
        }
        ((RadioGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rg_scheme)).check(radio == 0 ? -1 : radio);
        return press(AlertDialog.BUTTON_POSITIVE);
    }

    private static AlertDialog press(int button) {
        // The dialog is taken before the click so that the caller still holds it after it is
        // dismissed.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        idle();
        return d;
    }

    private static List<View> children(MainActivity a, int id) {
        ViewGroup group = a.findViewById(id);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
        return views;
    }

    private static List<View> tags(MainActivity a) {
        List<View> tags = children(a, R.id.mqtt_service_tag_container);
        // The flow view inside the container is not a tag, so it is removed. What remains are the
        // service tags and the add tag.
        tags.removeIf(v -> v.getId() == R.id.mqtt_service_tag_flow);
        return tags;
    }

    /** The service tag with this name, or the add tag for null. */
    private static View tag(MainActivity a, String name) {
        for (View v : tags(a)) {
            TextView label = v.findViewById(R.id.tv_tag_name);
            // The add tag is the only tag without a tv_tag_name label. null is returned when
            // nothing matches, as happens for the add tag at ten services.
            if (name == null ? label == null : label != null && label.getText().toString().equals(name)) return v;
        }
        return null;
    }

    /** name:status:action of each permission row, "-" for a hidden action. */
    private static List<String> rows(MainActivity a) {
        List<String> rows = new ArrayList<>();
        // An action that is GONE or INVISIBLE is shown as "-".
        for (View row : children(a, R.id.permission_container)) {
            TextView action = row.findViewById(R.id.btn_permission_action);
            rows.add(((TextView) row.findViewById(R.id.tv_permission_name)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.tv_permission_status)).getText() + ":"
                    + (action.getVisibility() == View.VISIBLE ? action.getText() : "-"));
        }
        return rows;
    }

    private static void rowAction(MainActivity a, int index) {
        // index counts every child of permission_container, so a vendor row is at index 6.
        children(a, R.id.permission_container).get(index).findViewById(R.id.btn_permission_action).performClick();
        idle();
    }

    /** Presses the vendor dialog's 前往设置 and checks the screen it opened (package, or action without component). */
    private void goToSettings(String expected) {
        assertEquals("前往设置", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(app).getNextStartedActivity();
        // An explicit intent is compared by its component's package. An implicit one is compared
        // by its action.
        assertEquals(expected, next.getComponent() != null ? next.getComponent().getPackageName() : next.getAction());
    }
}
