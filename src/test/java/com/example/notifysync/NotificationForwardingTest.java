/*
 * Tests notification forwarding end to end under Robolectric. The picker screen reads installed
 * packages from the shadow package manager and stores the chosen ones in AppForwardingStore.
 * NotificationCollectorService publishes notifications of picked apps to the group over the local
 * broker, and messages a peer client publishes are logged in DeviceRepository and shown as
 * notifications by the service. joined() is the shared setup, and heardOf, logged and shown poll
 * with waitFor until the expected message, row or notification appears.
 */
package com.example.notifysync;

import static com.example.notifysync.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import app.mqtt.ConnectionState;
import app.mqtt.MqttConfigStore;
import app.mqtt.MqttConnectionConfig;
import app.mqtt.MqttManager;

import com.example.notifysync.data.AppForwardingStore;
import com.example.notifysync.data.DeviceRepository;
import com.example.notifysync.data.NotificationEntity;
import com.example.notifysync.network.GroupMessage;
import com.example.notifysync.network.MessageProtocol;
import com.example.notifysync.network.MessageType;
import com.example.notifysync.network.SecureMessageCodec;
import com.example.notifysync.service.MainForegroundService;
import com.example.notifysync.service.NotificationCollectorService;
import com.example.notifysync.ui.AppForwardSettingsActivity;
import com.example.notifysync.ui.MainActivity;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Forwarding: the app picker, the notification collector and showing what the group's other phones send. */
@RunWith(RobolectricTestRunner.class)
public class NotificationForwardingTest {
    private static final String CHAT = "com.example.chat";
    /**
     * Notifications of this package travel as PHONE_CALL messages instead of NOTIFICATION.
     */
    private static final String PHONE = "com.android.phone";
    private final Application app = RuntimeEnvironment.getApplication();
    private final String code = "fw-" + UUID.randomUUID().toString().substring(0, 8);
    /** What the other phone heard on the notification topic. */
    private final List<GroupMessage> heard = new CopyOnWriteArrayList<>();
    /**
     * Every screen opened through start() is recorded, so tearDown can take each one through
     * pause, stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final DeviceRepository repo = DeviceRepository.Companion.getInstance(app);
    private ServiceController<MainForegroundService> service;
    private Mqtt3AsyncClient peer;

    @After
    public void tearDown() {
        for (ActivityController<?> s : screens) s.pause().stop().destroy();
        if (service != null) service.destroy();
        if (peer != null) peer.disconnect();
    }

    @Test
    public void pickerListsInstalledAppsSortedAndSavesTheChoice() {
        // Labels are installed out of order and in mixed case. The picker lists alpha, Beta, Zeta,
        // so the sort ignores case.
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "alpha");
        install("com.example.beta", "Beta");
        // Only beta gets a custom icon, so the row's drawable can be checked by identity against
        // what the package manager returns.
        ColorDrawable icon = new ColorDrawable(0xff00ff00);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.beta", icon);
        MainActivity main = start(MainActivity.class, null);
        View notice = main.findViewById(R.id.tv_forward_app_notice);
        // The notice is visible while nothing is picked. Clicking it starts the picker, whose
        // Intent is taken from the shadow activity and passed to start().
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();
        AppForwardSettingsActivity picker = start(AppForwardSettingsActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("alpha|com.example.alpha|false", "Beta|com.example.beta|false", "Zeta|com.example.zeta|false"), rows(picker));
        View beta = row(picker, 1);
        assertSame(icon, ((ImageView) beta.findViewById(R.id.fw_appIcon)).getDrawable());
        // Clicking a row stores its package straight away and updates the count text, with no save
        // step.
        beta.performClick();
        assertEquals(new HashSet<>(Arrays.asList("com.example.beta")), AppForwardingStore.INSTANCE.getSelectedPackages(app));
        assertEquals("已选择 1 个应用，勾选的应用通知会转发到组内设备", picker.tvSelectedCount.getText().toString());
        // Pausing and resuming the main screen makes it read the selection again and hide the
        // notice.
        screens.get(0).pause().resume();
        assertEquals(View.GONE, notice.getVisibility());
        main.findViewById(R.id.btn_forward_apps).performClick();
        AppForwardSettingsActivity again = start(AppForwardSettingsActivity.class, shadowOf(main).getNextStartedActivity());
        // When reopened, picked apps come first, ahead of the alphabetical rest.
        assertEquals(Arrays.asList("Beta|com.example.beta|true", "alpha|com.example.alpha|false", "Zeta|com.example.zeta|false"), rows(again));
    }

    @Test
    public void collectorLogsAndForwardsAPickedAppsNotification() throws Exception {
        MqttManager m = joined(CHAT);
        // The collector is built apart from the running service and handed a StatusBarNotification
        // directly. The group code in the title keeps the message unique across runs.
        collector().onNotificationPosted(sbn(CHAT, "Alice " + code, "See you at 8"));
        GroupMessage sent = heardOf(MessageType.NOTIFICATION, "Alice " + code);
        assertEquals(Arrays.asList(m.deviceId, "Pixel", CHAT, "See you at 8"), Arrays.asList(sent.getFromDeviceId(),
                sent.getFromDeviceName(), sent.getPayload().get("packageName"), sent.getPayload().get("content")));
        // The same notification is stored as a local row with isRemote false and this device's id.
        NotificationEntity row = logged(repo.getLocalNotifications(), "Alice " + code);
        assertEquals(Arrays.asList(m.deviceId, CHAT, "See you at 8", false), Arrays.asList(row.getDeviceId(), row.getPackageName(), row.getContent(), row.isRemote()));
    }

    @Test
    public void unpickedAppsAndThisAppsOwnAreNotForwarded() throws Exception {
        // This app's own package is picked as well, yet its notification is still not forwarded.
        joined(CHAT, app.getPackageName());
        NotificationCollectorService c = collector();
        c.onNotificationPosted(sbn("com.example.other", "other " + code, "x"));
        c.onNotificationPosted(sbn(app.getPackageName(), "own " + code, "x"));
        c.onNotificationPosted(sbn(CHAT, "picked " + code, "x"));
        // The picked notification is posted last. Once it has been heard and logged, heard and the
        // log must each hold exactly one entry with this code.
        heardOf(MessageType.NOTIFICATION, "picked " + code);
        logged(repo.getLocalNotifications(), "picked " + code);
        assertEquals(1, heard.size());
        assertEquals(1, repo.getLocalNotifications().getValue().stream().filter(e -> e.getTitle().contains(code)).count());
    }

    @Test
    public void remoteNotificationsAreLoggedShownAndOpenTheirDetail() throws Exception {
        joined(CHAT);
        // The peer sends as peer-1 named Tablet. The logged row keeps the sender's id and name and
        // is marked remote.
        send(MessageProtocol.INSTANCE.createNotification("peer-1", "Tablet", code, true, CHAT, "Bob " + code, "Lunch?", 1_700_000_000_000L, false));
        NotificationEntity row = logged(repo.getRemoteNotifications(), "Bob " + code);
        assertEquals(Arrays.asList("peer-1", "Tablet", CHAT, "Lunch?", true), Arrays.asList(row.getDeviceId(),
                row.getSourceDeviceName(), row.getPackageName(), row.getContent(), row.isRemote()));
        // The shown text joins title and content with a full-width colon, and the notification
        // title is the sending device's name.
        Notification shown = shown("Bob " + code + "：Lunch?");
        assertEquals("Tablet", shown.extras.getString(Notification.EXTRA_TITLE));
        // tap() opens MainActivity from the notification's content intent. The dialog message
        // begins with the device name and the joined title and content, and ends with a line whose
        // value is not checked.
        AlertDialog detail = tap(shown);
        assertEquals("通知详情", shadowOf(detail).getTitle().toString());
        assertTrue(shadowOf(detail).getMessage().toString().startsWith("来源：Tablet\n\n详情：Bob " + code + "：Lunch?\n\n时间："));

        // Low-battery messages arriving on the same topic are shown too, with the level worked
        // into the text.
        send(MessageProtocol.INSTANCE.createLowBatteryNotification("peer-1", "Tablet", code, true, 9, System.currentTimeMillis()));
        assertEquals("Tablet", shown("低电量提醒：Tablet 当前电量 9%，请及时充电").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void phoneAppsTravelAsCallsAndCallsShowAsCalls() throws Exception {
        joined(PHONE);
        // Picking the phone package makes its notification go out as PHONE_CALL. An incoming
        // message whose last argument is true is shown with a different title and opens a
        // different detail dialog.
        collector().onNotificationPosted(sbn(PHONE, "Mum " + code, "Incoming call"));
        assertEquals(PHONE, heardOf(MessageType.PHONE_CALL, "Mum " + code).getPayload().get("packageName"));

        send(MessageProtocol.INSTANCE.createNotification("peer-1", "Tablet", code, true, PHONE, "Dad " + code, "Incoming call", 1L, true));
        Notification call = shown("Dad " + code + "：Incoming call");
        assertEquals("来电 · Tablet", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("来电详情", shadowOf(tap(call)).getTitle().toString());
    }

    @Test
    public void theReceiveBoxesDecideForEachScreenState() throws Exception {
        // Eight cases: every combination of the two checkboxes, each tried with the screen on and
        // off. A notification must be shown exactly when the box for the current screen state is
        // checked, while every case is still logged.
        MqttManager m = joined(CHAT);
        MainActivity main = start(MainActivity.class, null);
        // Waits until the screen holds the service's manager, so the checkbox changes act on m.
        waitFor("screen bound", 5000, () -> main.mqttManager == m);
        PowerManager power = app.getSystemService(PowerManager.class);
        int n = 0;
        for (boolean boxOn : new boolean[]{true, false}) {
            for (boolean boxOff : new boolean[]{true, false}) {
                main.cbReceiveScreenOn.setChecked(boxOn);
                main.cbReceiveScreenOff.setChecked(boxOff);
                for (boolean screenOn : new boolean[]{true, false}) {
                    shadowOf(power).turnScreenOn(screenOn);
                    // turnScreenOn changes the shadow PowerManager. The wait makes sure the
                    // manager has seen the change before the message arrives.
                    waitFor("screen " + screenOn, 5000, () -> m.screenOn == screenOn);
                    String title = "case " + (n++) + " " + code;
                    send(MessageProtocol.INSTANCE.createNotification("peer-1", "Tablet", code, true, CHAT, title, "x", 1L, false));
                    // Waiting for the logged row first means the message was handled, so a null
                    // find afterwards shows it was not displayed rather than not yet delivered.
                    logged(repo.getRemoteNotifications(), title);
                    String label = "on=" + boxOn + " off=" + boxOff + " screen=" + screenOn;
                    if (screenOn ? boxOn : boxOff) {
                        shown(title + "：x");
                    } else {
                        assertNull(label, find(title + "：x"));
                    }
                }
            }
        }
    }

    // ---- helpers ----

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        // nonLocalizedLabel gives the package a display label without any string resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Starts a screen, with the collector enabled so the main screen asks for nothing. */
    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationCollectorService.class).flattenToString());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the screen can be clicked on return.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static View row(AppForwardSettingsActivity picker, int i) {
        RecyclerView list = picker.findViewById(R.id.rv_forward_apps);
        // Laying out at 1080x1920 makes the RecyclerView attach its rows. Past the last attached
        // row, getChildAt returns null, which ends the loop in rows().
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    /** label|package|checked of each row on screen. */
    private static List<String> rows(AppForwardSettingsActivity picker) {
        List<String> out = new ArrayList<>();
        // row() lays the list out again on each call. Only rows that fit in 1920 pixels are read.
        for (int i = 0; row(picker, i) != null; i++) {
            View r = row(picker, i);
            out.add(((TextView) r.findViewById(R.id.fw_appLabel)).getText() + "|" + ((TextView) r.findViewById(R.id.fw_appPackage)).getText()
                    + "|" + ((CheckBox) r.findViewById(R.id.fw_appCheck)).isChecked());
        }
        return out;
    }

    /** The phone in a group on the local broker, the given apps picked, and another phone listening. */
    private MqttManager joined(String... picked) throws Exception {
        AppForwardingStore.INSTANCE.saveSelectedPackages(app, new HashSet<>(Arrays.asList(picked)));
        MqttConnectionConfig config = MqttConfigStore.normalize(new MqttConnectionConfig("local", "mqtt", "127.0.0.1", 1883, "", "user", "secret"));
        MqttConfigStore.saveConfigs(app, Arrays.asList(config), config.id);
        app.getSharedPreferences("notifysync", 0).edit().putString("device_name", "Pixel").putString("group_code", code).commit();
        peer = MqttClient.builder().useMqttVersion3().identifier("test-" + UUID.randomUUID()).serverHost("127.0.0.1").serverPort(1883).buildAsync();
        peer.connect().join();
        // The peer listens only on the notification topic, so heard never holds heartbeats.
        // Whatever decodeForGroup returns, null included, is added.
        peer.subscribeWith().topicFilter("notifysync/" + code + "/notification").callback(p -> heard.add(
                SecureMessageCodec.INSTANCE.decodeForGroup(new String(p.getPayloadAsBytes(), StandardCharsets.UTF_8), code))).send().join();
        service = Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        MqttManager m = service.get().getMqttManager();
        // Returns only once the manager is both CONNECTED and in the group, waiting up to 15 s.
        waitFor("joined", 15000, () -> m.connectionState.getValue() == ConnectionState.CONNECTED && m.joinedGroup);
        return m;
    }

    private NotificationCollectorService collector() {
        return Robolectric.buildService(NotificationCollectorService.class).create().get();
    }

    private static StatusBarNotification sbn(String pkg, String title, String text) {
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        // The notification carries only title and text extras. Id, uid and post time are fixed and
        // the tag is null.
        return new StatusBarNotification(pkg, pkg, 7, null, 10001, 0, 0, n, Process.myUserHandle(), 1_700_000_000_000L);
    }

    private GroupMessage heardOf(MessageType type, String title) throws Exception {
        // Matches on type and the payload's title, skipping null entries left by undecodable
        // payloads.
        Predicate<GroupMessage> match = g -> g != null && g.getType() == type && title.equals(g.getPayload().get("title"));
        waitFor(type + " " + title, 10000, () -> heard.stream().anyMatch(match));
        return heard.stream().filter(match).findFirst().get();
    }

    private void send(GroupMessage message) {
        peer.publishWith().topic("notifysync/" + code + "/notification").qos(MqttQos.AT_LEAST_ONCE)
                .payload(SecureMessageCodec.INSTANCE.encodeForGroup(message, code).getBytes(StandardCharsets.UTF_8)).send().join();
    }

    private static NotificationEntity logged(LiveData<List<NotificationEntity>> live, String title) throws Exception {
        // An empty observer keeps the LiveData active, so its value is loaded and refreshed while
        // the wait polls it.
        live.observeForever(v -> { });
        waitFor("row " + title, 10000, () -> live.getValue() != null && live.getValue().stream().anyMatch(e -> e.getTitle().equals(title)));
        return live.getValue().stream().filter(e -> e.getTitle().equals(title)).findFirst().get();
    }

    private Notification find(String text) {
        // Searches every notification the service's NotificationManager holds and returns null
        // when no text matches.
        return shadowOf(service.get().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().orElse(null);
    }

    private Notification shown(String text) throws Exception {
        waitFor("notification " + text, 10000, () -> find(text) != null);
        return find(text);
    }

    /** Taps the notification and returns the dialog of the screen it opens. */
    private AlertDialog tap(Notification n) throws Exception {
        // The shadow PendingIntent keeps the Intent it was built from. Starting MainActivity with
        // it plays the tap, and the latest AlertDialog is then the detail dialog it opened.
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        start(MainActivity.class, opened);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
