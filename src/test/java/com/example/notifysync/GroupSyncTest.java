package com.example.notifysync;

import static com.example.notifysync.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.mqtt.*;

import com.example.notifysync.data.DeviceRepository;
import com.example.notifysync.data.NotificationEntity;
import com.example.notifysync.network.*;
import com.example.notifysync.service.MainForegroundService;
import com.example.notifysync.ui.MainActivity;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Ref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

/** Group sync against the mosquitto on 127.0.0.1; a second MQTT client plays the group's other phone. */
@RunWith(RobolectricTestRunner.class)
public class GroupSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The random suffix keeps each test's topics apart on the shared broker. The same string is
     * the key that SecureMessageCodec encodes and decodes group messages with.
     */
    private final String code = "gs-" + UUID.randomUUID().toString().substring(0, 8);
    /** What the other phone heard: topic, decoded message, payload size. */
    private final List<Object[]> heard = new CopyOnWriteArrayList<>();
    private ServiceController<MainForegroundService> service;
    private ActivityController<MainActivity> screen;
    private Mqtt3AsyncClient peer;

    /**
     * Each step is guarded because a test may create only some of the three. The screen is paused
     * and stopped before destroy to follow the activity lifecycle order.
     */
    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        if (peer != null) peer.disconnect();
    }

    /**
     * For each scheme, saves a config with its port as the active one and starts a fresh service.
     * It checks that the manager connects with exactly that config, writes one connected log row
     * whose content starts with the display URL and a newline, and lists only this device in the
     * ongoing notification. The service is destroyed at the end of each round, so every scheme
     * starts with a new MqttManager.
     */
    @Test
    public void connectsWithEachSchemeAndRetriesAnAbsentBroker() throws Exception {
        prefs(code);
        AtomicReference<List<NotificationEntity>> logs = new AtomicReference<>(Collections.emptyList());
        // observeForever keeps the LiveData active without a lifecycle owner, so logs holds the
        // latest list of connection log rows while the loop polls it.
        DeviceRepository.Companion.getInstance(app).getConnectionLogs().observeForever(logs::set);
        String[][] schemes = {{"mqtt", "1883"}, {"ws", "8083"}, {"mqtts", "8883"}, {"wss", "8084"}};
        for (String[] s : schemes) {
            MqttConnectionConfig config = save(s[0], Integer.parseInt(s[1]));
            MqttManager m = startService();
            connected(m);
            assertEquals(config, m.activeConfig);
            waitFor("log of " + s[0], 5000, () -> count(logs, m, "MQTT 已连接", config.getDisplayUrl() + "\n") == 1);
            waitFor("notification of " + s[0], 5000, () -> serviceText().equals("Pixel(?%)"));
            service.destroy();
        }
        // Port 1 has no listener, so every attempt fails. The wait needs reconnectAttempts at 1
        // and the manager's disconnect log line seen twice (the first try and one retry) before
        // the failure row and the drop notice are checked.
        MqttConnectionConfig absent = save("mqtt", 1);
        MqttManager m = startService();
        waitFor("a second failed attempt", 10000, () -> m.reconnectAttempts == 1 && logged("MQTT 底层已断开") == 2);
        waitFor("failure log", 5000, () -> count(logs, m, "MQTT 连接失败", absent.getDisplayUrl()) == 1);
        assertEquals(ConnectionState.DISCONNECTED, m.connectionState.getValue());
        // Id 1002 is the separate notice raised on the drop, while 1001 is the service's ongoing
        // notification that serviceText reads. After the drop its text falls back to a fixed
        // message.
        waitFor("drop notice", 5000, () -> count(logs, m, "MQTT 已中断", "") == 1 && notification(1002) != null);
        assertEquals("MQTT 已中断", notification(1002).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("暂无在线设备", serviceText());
    }

    @Test
    public void rejoinsOnStartLeavesAndJoinsByCode() throws Exception {
        // The service starts before any group code is stored, so it does not join. Storing the
        // code and then opening the screen is what brings the group up, which the connected wait
        // confirms.
        save("mqtt", 1883);
        MqttManager m = startService();
        assertFalse(m.groupActive);
        prefs(code);
        MainActivity a = startScreen();
        connected(m);
        // The device tab has to be opened first, because rows() returns an empty string while the
        // member list is hidden.
        a.findViewById(R.id.tv_tab_device).performClick();
        waitFor("own row", 5000, () -> rows(a).contains("Pixel (本机)|亮屏|远程|最近连接："));
        assertEquals("MQTT 已连接", a.tvHeaderSubtitle.getText().toString());
        // Leaving clears groupActive and joinedGroup, hides the member list and removes the stored
        // group code, all checked below.
        a.btnLeaveGroup.performClick();
        waitFor("left", 5000, () -> a.tvHeaderSubtitle.getText().toString().equals("MQTT 未连接"));
        assertEquals(View.GONE, a.findViewById(R.id.rv_devices).getVisibility());
        assertFalse(m.groupActive || m.joinedGroup || app.getSharedPreferences("notifysync", 0).contains("group_code"));
        // The typed code has surrounding spaces and an extra suffix. The manager ends up with it
        // trimmed, which shows that the join reads and trims the field.
        a.etGroupCode.setText(" " + code + "b ");
        a.btnJoinGroup.performClick();
        connected(m);
        assertEquals(code + "b", m.groupCode);
    }

    @Test
    public void heartbeatsFillTheMemberListUntilSilentAndForeignMessagesAreIgnored() throws Exception {
        // The sticky battery broadcast is sent before joining, so the first heartbeat the peer
        // hears already carries 80 with charging false.
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        MqttManager m = joined();
        GroupMessage own = heard(1, "heartbeat", MessageType.HEARTBEAT, m.deviceId).get(0);
        assertEquals(Arrays.asList("Pixel", 80, false), Arrays.asList(own.getFromDeviceName(), own.getBatteryLevel(), own.isCharging()));
        MainActivity a = startScreen();
        a.findViewById(R.id.tv_tab_device).performClick();
        // Four publishes test filtering: one encoded with another group's key, one encoded with
        // this key but naming another group, an undecodable payload, and finally a valid one from
        // peer-1. Only the last adds a member, giving two devices and a receivedCount of 1.
        send("heartbeat", beat("x1", "other"), "other");
        send("heartbeat", beat("x2", "other"), code);
        peer.publishWith().topic("notifysync/" + code + "/heartbeat").payload("not-a-message".getBytes()).send().join();
        send("heartbeat", beat("peer-1", code), code);
        // rows() joins visible TextViews with '|', so the expected text is the peer's name, its
        // screen-off label, then the battery text built from beat's 42% and charging flag.
        waitFor("peer row", 5000, () -> rows(a).contains("Tablet|锁屏|远程 电量:42% 充电中|最近活跃："));
        assertEquals(2, m.publicDevicesState.getValue().size());
        assertEquals(1, m.publicStatsState.getValue().receivedCount);
        waitFor("service members", 5000, () -> serviceText().equals("Pixel(80%) | Tablet(42%)"));
        // Backdating peer-1 by 120001 ms, one past the 120000 ms limit pinned down in a later
        // test, and rerunning the heartbeat loop drops the silent member from both the service
        // text and the list.
        m.lastSeenTimes.put("peer-1", System.currentTimeMillis() - 120001);
        m.startHeartbeatLoop();
        waitFor("expiry", 5000, () -> serviceText().equals("Pixel(80%)") && !rows(a).contains("Tablet"));
    }

    @Test
    public void resumeAsksForTheGroupStateAndRequestsAreAnswered() throws Exception {
        MqttManager m = joined();
        MainActivity a = startScreen();
        heard(1, "sync", MessageType.STATE_SYNC_REQUEST, m.deviceId);
        send("sync", beat("peer-2", code), code);
        a.findViewById(R.id.tv_tab_device).performClick();
        waitFor("answer shown", 5000, () -> rows(a).contains("Tablet|锁屏|远程 电量:42% 充电中"));
        send("sync", MessageProtocol.INSTANCE.createStateSyncRequest("peer-2", "Tablet", code, true, 42, false), code);
        assertEquals("Pixel", heard(1, "sync", MessageType.HEARTBEAT, m.deviceId).get(0).getFromDeviceName());
    }

    @Test
    public void lowBatteryIsAnnouncedOnceUntilCharged() throws Exception {
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        MqttManager m = joined();
        heard(1, "notification", MessageType.LOW_BATTERY, m.deviceId);
        // A repeat at the same 10% sends nothing, the 12% charging reading sends nothing, and the
        // next discharging reading at 9% is announced. Waiting for exactly two messages fails if
        // either of the first two calls had published.
        MqttManager.maybeSendLowBattery(m);
        battery(12, BatteryManager.BATTERY_STATUS_CHARGING);
        MqttManager.maybeSendLowBattery(m);
        battery(9, BatteryManager.BATTERY_STATUS_DISCHARGING);
        MqttManager.maybeSendLowBattery(m);
        // Messages arrive in order, so a second announcement at 10% would come before this one.
        GroupMessage last = heard(2, "notification", MessageType.LOW_BATTERY, m.deviceId).get(1);
        assertEquals("Pixel 当前电量 9%，请及时充电", last.getPayload().get("content"));
    }

    @Test
    public void homePageShowsTheDaysTraffic() throws Exception {
        // Each heard(1, …) wait pins the order of the peer's list before the stats are read. send
        // returns the encoded byte count that appears in the received figure.
        MqttManager m = joined();
        heard(1, "heartbeat", MessageType.HEARTBEAT, m.deviceId);
        MainActivity a = startScreen();
        heard(1, "sync", MessageType.STATE_SYNC_REQUEST, m.deviceId);
        int received = send("heartbeat", beat("peer-3", code), code);
        // heard holds this phone's heartbeat, then its sync request.
        waitFor("stats", 5000, () -> a.tvStatsReceived.getText().toString().equals("1 次 / " + received + " B"));
        // The sent figure counts only the sync request and the heartbeat figure only the
        // heartbeat, each with the payload size the peer actually received.
        assertEquals("1 次 / " + heard.get(1)[2] + " B", a.tvStatsSent.getText().toString());
        assertEquals("1 次 / " + heard.get(0)[2] + " B", a.tvStatsHeartbeat.getText().toString());
        // Each resume binds the manager again; detaching it leaves no stats or connecting observer behind.
        screen.pause().resume();
        a.detachManager();
        // hasObservers is false only if the observers added on every resume were removed, not just
        // those of the last one.
        assertFalse(m.publicStatsState.hasObservers() || m.publicConnectingState.hasObservers());
    }

    @Test
    public void reconnectsAfterADropANetworkReturnAndServiceChanges() throws Exception {
        // The ws config is saved first. joined() then saves the mqtt one in front of it and makes
        // that active, so both exist and tcp later names the mqtt config.
        MqttConnectionConfig ws = save("ws", 8083);
        MqttManager m = joined();
        // A client taking over our client id makes the broker close our connection.
        Mqtt3AsyncClient thief = client(1883).identifier("notifysync-" + m.deviceId).buildAsync();
        thief.connect().join();
        waitFor("dropped", 5000, () -> m.connectionState.getValue() == ConnectionState.DISCONNECTED && notification(1002) != null);
        assertEquals("MQTT 已中断", notification(1002).extras.getString(Notification.EXTRA_TITLE));
        thief.disconnect().join();
        connected(m);
        // The network return must move clientEpoch on by exactly one, on top of rejoining and
        // reaching CONNECTED.
        long epoch = m.clientEpoch.get();
        Network network = ShadowNetwork.newInstance(7);
        // A callback registered with the shadow ConnectivityManager is called directly, so onLost
        // and onAvailable act as the network going away and coming back.
        ConnectivityManager.NetworkCallback callback = shadowOf(service.get().getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        callback.onLost(network);
        waitFor("lost", 5000, () -> m.connectionState.getValue() == ConnectionState.DISCONNECTED);
        callback.onAvailable(network);
        waitFor("back", 10000, () -> m.clientEpoch.get() == epoch + 1 && m.joinedGroup && m.connectionState.getValue() == ConnectionState.CONNECTED);
        MqttConnectionConfig tcp = m.activeConfig;
        MainActivity a = startScreen();
        a.findViewById(R.id.tv_tab_settings).performClick();
        // Tapping the ws tag makes it active and the manager reconnects to it. Deleting that
        // active tag and confirming the dialog falls back to the remaining mqtt config.
        tag(a, ws.name).performClick();
        waitFor("switched", 10000, () -> ws.equals(m.activeConfig) && m.joinedGroup && m.connectionState.getValue() == ConnectionState.CONNECTED);
        tag(a, ws.name).findViewById(R.id.btn_delete_service).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("active one deleted", 10000, () -> tcp.equals(m.activeConfig) && m.joinedGroup && m.connectionState.getValue() == ConnectionState.CONNECTED);
    }

    @Test
    public void silentMembersExpireAfter120sAndReplacedClientsAreIgnored() throws Exception {
        save("mqtt", 1883);
        // With an empty group code the service starts without joining, so the test can seed the
        // manager's maps directly.
        prefs("");
        MqttManager m = startService();
        // Worked cutoff: "kept", seen exactly 120000 ms before now, survives, while "gone" at
        // 120001 ms is removed. "never" has no last-seen time and is removed too, while this
        // device's own entry stays even though it has none.
        long now = 1_000_000L;
        m.lastSeenTimes.put("kept", now - 120000);
        m.lastSeenTimes.put("gone", now - 120001);
        m.batteryByDevice.put("gone", 30);
        for (String id : new String[]{m.deviceId, "kept", "gone", "never"}) {
            m.deviceStatuses.put(id, new GroupMember(id, id, true, 30, id.equals(m.deviceId), false, 0L));
        }
        Ref.BooleanRef batteryRemoved = new Ref.BooleanRef();
        Ref.BooleanRef changed = new Ref.BooleanRef();
        // PredicateAdapter lets removeIf apply the remover, which also clears gone's battery entry
        // and sets both flags. The second pass trims lastSeenTimes with the same cutoff.
        m.deviceStatuses.entrySet().removeIf(new PredicateAdapter(new ExpiredEntryRemover(m, now, batteryRemoved, changed), 2));
        m.lastSeenTimes.entrySet().removeIf(new PredicateAdapter(new StaleEntryFilter(0, now - 120000), 0));
        assertEquals(new HashSet<>(Arrays.asList(m.deviceId, "kept")), m.deviceStatuses.keySet());
        assertEquals(Collections.singleton("kept"), m.lastSeenTimes.keySet());
        assertTrue(batteryRemoved.element && changed.element && m.batteryByDevice.isEmpty());

        // getAndIncrement hands out the current epoch and moves the manager past it, so listeners
        // built with stale act as a replaced client's would. Their connected and disconnected
        // events are only logged as ignored and leave disconnectNotified false.
        long stale = m.clientEpoch.getAndIncrement();
        Mqtt3AsyncClient old = client(1883).addConnectedListener(new ConnectedListener(m, stale)).buildAsync();
        old.connect().join();
        old.disconnect().join();
        // Port 1 refuses the connection, which fires the disconnected listener without a live
        // session.
        client(1).addDisconnectedListener(new DisconnectedListener(m, stale)).buildAsync().connect();
        waitFor("ignored", 5000, () -> logged("忽略旧 client (epoch=" + stale + ") 的 connected 事件") == 1
                && logged("忽略旧 client (epoch=" + stale + ") 的 disconnected 事件") == 1);
        assertFalse(m.disconnectNotified);
        // A listener carrying the current epoch is acted on, setting disconnectNotified and
        // raising notice 1002.
        client(1).addDisconnectedListener(new DisconnectedListener(m, m.clientEpoch.get())).buildAsync().connect();
        waitFor("current epoch", 5000, () -> m.disconnectNotified && notification(1002) != null);
    }

    @Test
    public void onlyAValidServiceConfigIsConnectedTo() throws Exception {
        // A config whose host is only a space is not connected to, so the service stays outside
        // the group.
        MqttConfigStore.saveConfigs(app, Collections.singletonList(config("no host", "mqtt", " ", 1883)), null);
        prefs(code);
        MqttManager m = startService();
        assertFalse(m.groupActive);
        MqttConnectionConfig valid = MqttConfigStore.normalize(config(" Home ", " WS ", " 127.0.0.1 ", 8083));
        MqttConfigStore.saveConfigs(app, Collections.singletonList(valid), valid.id);
        m.tryRestoreSession("config saved");
        connected(m);
        assertEquals("ws://127.0.0.1:8083/mqtt", m.activeConfig.getDisplayUrl());
    }

    // ---- helpers ----

    /** Device "Pixel" with a group code, and the collector allowed, as the join needs. */
    private void prefs(String group) {
        // commit writes synchronously, so a service or screen started right after sees these
        // values.
        app.getSharedPreferences("notifysync", 0).edit().putString("device_name", "Pixel").putString("group_code", group).commit();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, "com.example.notifysync.service.NotificationCollectorService").flattenToString());
    }

    private static MqttConnectionConfig config(String name, String scheme, String host, int port) {
        return new MqttConnectionConfig(name, scheme, host, port, "", "user", "secret");
    }

    /** Adds a config for 127.0.0.1 and makes it the active one. */
    private MqttConnectionConfig save(String scheme, int port) {
        MqttConnectionConfig config = MqttConfigStore.normalize(config(scheme + " " + port, scheme, "127.0.0.1", port));
        // Inserting at index 0 puts the new config first while keeping the earlier ones, so a test
        // can switch among several saved services.
        List<MqttConnectionConfig> list = new ArrayList<>(MqttConfigStore.loadConfigs(app));
        list.add(0, config);
        MqttConfigStore.saveConfigs(app, list, config.id);
        return config;
    }

    private MqttManager startService() {
        // After create, startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        return service.get().getMqttManager();
    }

    /** This phone in the group over plain mqtt, with the other phone listening to the group's topics. */
    private MqttManager joined() throws Exception {
        save("mqtt", 1883);
        prefs(code);
        // The peer connects and subscribes to the group wildcard before the service starts, so it
        // hears this phone's very first heartbeat. Each heard entry is topic, decoded message
        // (null when decoding gives null) and raw payload length.
        peer = client(1883).buildAsync();
        peer.connect().join();
        peer.subscribeWith().topicFilter("notifysync/" + code + "/#").callback(p -> heard.add(new Object[]{p.getTopic().toString(),
                SecureMessageCodec.INSTANCE.decodeForGroup(new String(p.getPayloadAsBytes(), StandardCharsets.UTF_8), code),
                p.getPayloadAsBytes().length})).send().join();
        MqttManager m = startService();
        connected(m);
        return m;
    }

    private MainActivity startScreen() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    /**
     * Each builder gets a random client id, because a shared id makes the broker close the older
     * connection, as the reconnect test shows.
     */
    private static Mqtt3ClientBuilder client(int port) {
        return MqttClient.builder().useMqttVersion3().identifier("test-" + UUID.randomUUID()).serverHost("127.0.0.1").serverPort(port);
    }

    private static void connected(MqttManager m) throws Exception {
        waitFor("connected", 15000, () -> m.connectionState.getValue() == ConnectionState.CONNECTED);
    }

    /** A heartbeat of the tablet: screen off, 42%, charging. */
    private static GroupMessage beat(String id, String group) {
        return new GroupMessage(MessageType.HEARTBEAT, id, "Tablet", group, false, 42, true, Collections.emptyMap());
    }

    /**
     * Encodes with the given key, which may differ from the group code in the topic, and publishes
     * at QoS 1 to this test's group topic. Returns the payload size in bytes.
     */
    private int send(String topic, GroupMessage message, String key) {
        byte[] payload = SecureMessageCodec.INSTANCE.encodeForGroup(message, key).getBytes(StandardCharsets.UTF_8);
        peer.publishWith().topic("notifysync/" + code + "/" + topic).payload(payload).qos(MqttQos.AT_LEAST_ONCE).send().join();
        return payload.length;
    }

    /** Waits until the other phone heard n messages of a type from a device on a topic. */
    private List<GroupMessage> heard(int n, String topic, MessageType type, String from) throws Exception {
        List<GroupMessage> found = new ArrayList<>();
        // The list is rebuilt on every poll and must equal n exactly, so extra matching messages
        // make the wait time out rather than being ignored.
        waitFor(n + " " + type + " on " + topic, 10000, () -> {
            found.clear();
            for (Object[] h : heard) {
                GroupMessage g = (GroupMessage) h[1];
                if (h[0].equals("notifysync/" + code + "/" + topic) && g != null && g.getType() == type && from.equals(g.getFromDeviceId())) found.add(g);
            }
            return found.size() == n;
        });
        return found;
    }

    private void battery(int level, int status) {
        // A sticky broadcast is kept and delivered to any later ACTION_BATTERY_CHANGED receiver,
        // so a service started afterwards still sees this level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private Notification notification(int id) {
        return shadowOf(service.get().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String serviceText() {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification(1001).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static View tag(MainActivity a, String name) {
        ViewGroup tags = a.mqttServiceTagContainer;
        // A tag matches when any of its shown texts contains the name.
        for (int i = 0; ; i++) if (rows(tags.getChildAt(i)).contains(name)) return tags.getChildAt(i);
    }

    private static String rows(MainActivity a) {
        View list = a.findViewById(R.id.rv_devices);
        // A hidden list gives an empty string, so a check such as !rows(a).contains(...) also
        // passes once the list is gone.
        return list.getVisibility() == View.VISIBLE ? rows(list) : "";
    }

    /** The shown texts of a view tree joined with '|', after a layout pass. */
    private static String rows(View view) {
        // Measuring at a fixed 1080-pixel width and laying out lets a RecyclerView create and bind
        // its rows before their texts are read.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        return texts(view);
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        // Depth-first order puts each TextView's text in layout order with a trailing '|', so a
        // row reads as its fields separated by '|'.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static long count(AtomicReference<List<NotificationEntity>> logs, MqttManager m, String title, String contentStart) {
        // Counts this device's log rows with the exact title whose content starts with the prefix.
        // An empty prefix matches any content.
        return logs.get().stream().filter(e -> e.getDeviceId().equals(m.deviceId) && e.getTitle().equals(title) && e.getContent().startsWith(contentStart)).count();
    }

    private static long logged(String start) {
        // Counts log lines under the MqttManager tag that start with the given text.
        return ShadowLog.getLogsForTag("MqttManager").stream().filter(item -> item.msg.startsWith(start)).count();
    }
}
