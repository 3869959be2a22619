/*
 * Keeps this phone in a group over MQTT: joinGroup or tryRestoreSession build a HiveMQ async
 * client whose connect and subscribe futures end in onConnected, and each incoming publish passes
 * through handleIncoming into the member maps, the notification database and the tray. A heartbeat
 * coroutine on the IO scope made in start publishes this phone's state or, while the client is
 * down, retries with a growing delay. Every new client or close raises clientEpoch, and callbacks
 * holding an older epoch drop their work. Shared state reaches readers as LiveData posted from
 * background threads; start must precede connecting and stop undoes it.
 */
package app.mqtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.example.notifysync.R;
import com.example.notifysync.data.DeviceRepository;
import com.example.notifysync.data.NotificationEntity;
import com.example.notifysync.network.GroupMessage;
import com.example.notifysync.network.MessageProtocol;
import com.example.notifysync.network.MessageType;
import com.example.notifysync.network.NetworkConstants;
import com.example.notifysync.network.SecureMessageCodec;
import com.example.notifysync.ui.MainActivity;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectBuilder;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

/**
 * Group sync over MQTT. Every phone of a group subscribes to notifysync/<groupCode>/# and publishes
 * heartbeats, state sync requests/answers and notifications there, encoded for the group by
 * SecureMessageCodec. Received messages are dispatched by their MessageType; the own ones are
 * skipped by deviceId. One instance lives in MainForegroundService; MainActivity finds it through
 * instance.
 */
public final class MqttManager {
    /**
     * Set in start and cleared in stop only while it still points at this manager, so a stopped
     * manager never clears a newer one.
     */
    public static MqttManager instance;

    /**
     * Wait between passes of the heartbeat loop while connected, and also after a pass that threw.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 30000L;
    /**
     * Upper bound on reconnectDelayMs; the shifted base delay is clamped to it.
     */
    private static final long MAX_RECONNECT_DELAY_MS = 60000L;
    /**
     * Silence window for members: removeExpiredMembers passes now minus this value as the cutoff.
     */
    static final long MEMBER_EXPIRE_MS = 120000L;
    /**
     * Battery percent at or below which maybeSendLowBattery announces once; 15 qualifies, 16 does
     * not.
     */
    private static final int LOW_BATTERY_LEVEL = 15;
    private static final String REMOTE_CHANNEL_ID = "notifysync_remote";
    /**
     * Fixed id so every connection notification replaces the previous one; remote notifications
     * use ids from 2001 up, so they never collide with it.
     */
    private static final int CONNECTION_NOTIFICATION_ID = 1002;

    public final Service service;
    public final ContextWrapper context;

    public final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>(ConnectionState.DISCONNECTED);
    // The screen, the service and the sync check all read the one connection stream.
    public final LiveData<ConnectionState> publicConnectionState = connectionState;
    public final LiveData<ConnectionState> brokerConnectionState = connectionState;
    public final MutableLiveData<List<GroupMember>> devicesState = new MutableLiveData<>(CollectionsKt.emptyList());
    public final LiveData<List<GroupMember>> publicDevicesState = devicesState;
    /**
     * True from startConnecting until the attempt ends in onConnectFailed, onConnected or
     * closeClient, mirroring the connecting field.
     */
    public final MutableLiveData<Boolean> publicConnectingState = new MutableLiveData<>(Boolean.FALSE);
    /**
     * Today's traffic counters; replaced on every counted publish or receive and rebuilt from zero
     * when the date changes.
     */
    public final MutableLiveData<MqttStats> publicStatsState;

    // deviceId -> member, last message time, last known battery level
    public final ConcurrentHashMap<String, GroupMember> deviceStatuses = new ConcurrentHashMap<>();
    /**
     * Fed by updateMember on every accepted incoming message, and pruned against a cutoff of now
     * minus MEMBER_EXPIRE_MS.
     */
    public final ConcurrentHashMap<String, Long> lastSeenTimes = new ConcurrentHashMap<>();
    /**
     * Kept apart from deviceStatuses so a message without battery data (-1) can fall back to the
     * last reported level.
     */
    public final ConcurrentHashMap<String, Integer> batteryByDevice = new ConcurrentHashMap<>();

    public String deviceId = "";
    public String deviceName = "";
    public String groupCode = "";
    /** The user is in a group (joinGroup until disconnect). */
    public boolean groupActive;
    /** The group topic is subscribed on the current client. */
    public boolean joinedGroup;
    /**
     * Current screen state of this phone; chooses between receiveScreenOn and receiveScreenOff
     * when a remote notification arrives.
     */
    public boolean screenOn = true;
    /**
     * User choices, loaded from preferences, whether remote notifications appear in the tray with
     * the screen on or off; they are stored in the database either way.
     */
    public boolean receiveScreenOn = true;
    public boolean receiveScreenOff;
    /** Own battery level (-1 unknown) and charging flag, as sent to the group. */
    public int batteryLevel = -1;
    public boolean isCharging;

    /** Epoch of the current client; listeners of older clients compare against it. */
    public final AtomicLong clientEpoch = new AtomicLong();
    /**
     * Failed attempts in the current retry series; zero means the next failure is the first and
     * gets logged. joinGroup and onConnected reset it.
     */
    public int reconnectAttempts;
    /**
     * Wait the heartbeat loop returns between reconnect attempts; recomputed on each pass that
     * finds the client down and reset on connection.
     */
    public long reconnectDelayMs = NetworkConstants.RECONNECT_DELAY_MS;
    public long lastNetworkReconnectAt;
    public long lastStateSyncRequestAt;
    /** The disconnect notification was shown; cleared by the next successful connection. */
    public boolean disconnectNotified;
    /**
     * SupervisorJob on the IO dispatcher, so one failing child coroutine does not cancel the
     * others; null before start and after stop, which makes reconnect and startHeartbeatLoop do
     * nothing.
     */
    public CoroutineScope scope;
    /**
     * Config of the latest attempt, used by logConnection to name the service even when that
     * attempt failed.
     */
    public MqttConnectionConfig activeConfig;

    /**
     * Created on first use, the first time a notification or connection entry is written.
     */
    private final Lazy<DeviceRepository> repository;
    /**
     * Written by the screen receiver on the main thread; screenObserver reacts to its changes.
     */
    private final MutableLiveData<Boolean> screenStateLive = new MutableLiveData<>();
    private final ListenerWrapper screenObserver;
    private final NetworkChangeCallback networkCallback;
    /**
     * Maps screen-on to true and screen-off to false; only those two actions are registered in
     * start.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            screenStateLive.setValue(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
        }
    };
    /**
     * incrementAndGet hands out 2001, 2002, ... as both notification id and PendingIntent request
     * code.
     */
    private final AtomicInteger notificationIds = new AtomicInteger(2000);
    /**
     * The current client or null; volatile because HiveMQ callback threads read it while other
     * threads replace it.
     */
    private volatile Mqtt3AsyncClient client;
    /**
     * Config of the last client that finished subscribing; reconnectIfNeeded compares the stored
     * active config against it.
     */
    private volatile MqttConnectionConfig connectedConfig;
    /**
     * Stops the heartbeat loop from starting a second attempt while one is in flight.
     */
    volatile boolean connecting;
    /**
     * Reported as the own member's time in updateSelf; stays 0 until the first connection.
     */
    private volatile long lastConnectedAt;
    /**
     * Latch for maybeSendLowBattery: set after one announcement, cleared only while charging.
     */
    private boolean lowBatteryNotified;
    /**
     * Current loop coroutine; replaced and cancelled under the manager's lock.
     */
    private Job heartbeatJob;
    private MqttStats stats;

    /**
     * Only wires up fields; nothing is registered or connected until start.
     */
    public MqttManager(Service service) {
        this.service = service;
        this.context = service;
        this.repository = LazyKt.lazy(new DeviceRepositoryProvider(this));
        this.screenObserver = new ListenerWrapper(new ConnectionStateListener(0, this));
        this.networkCallback = new NetworkChangeCallback(this);
        // Counters start at zero dated today, and the LiveData is seeded with the same object.
        this.stats = new MqttStats(0L, 0L, 0L, 0L, 0L, 0L, today());
        this.publicStatsState = new MutableLiveData<>(stats);
    }

    // ---- lifecycle ----

    public void start() {
        instance = this;
        scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob((Job) null).plus(Dispatchers.getIO()));
        // Settings come first: the device id, name and saved group code are needed by
        // tryRestoreSession at the end.
        loadSettings();
        // Own state is read once so the first heartbeat and the own member entry are filled before
        // any broadcast arrives.
        refreshScreenState();
        refreshBatteryLevel();
        refreshCharging();

        // The channel for forwarded notifications must exist before showRemoteNotification posts
        // to it; creating it again on a later start only updates the existing channel.
        NotificationChannel channel = new NotificationChannel(REMOTE_CHANNEL_ID, "远程通知", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("组内其他设备转发的通知");
        service.getSystemService(NotificationManager.class).createNotificationChannel(channel);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // On Android 13 and later the receiver is registered with the not-exported flag; earlier
        // versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(screenReceiver, filter);
        }
        // observeForever has no lifecycle to end it, so stop removes this observer explicitly.
        screenStateLive.observeForever(screenObserver);
        // Network changes reach networkCallback for as long as the manager runs; stop unregisters
        // it.
        service.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
        Log.d("MqttManager", "MQTT 管理器已启动");
        // Resumes a saved group without user action; it does nothing when no code or broker config
        // is stored.
        tryRestoreSession("service start");
    }

    public void stop() {
        Log.d("MqttManager", "MQTT 管理器停止");
        // Closed first so no heartbeat or connection attempt outlives the receivers and the scope.
        closeClient();
        // Each unregister is guarded because it throws when the callback or receiver is not
        // registered, as after a repeated stop.
        try {
            service.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }
        try {
            service.unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        screenStateLive.removeObserver(screenObserver);
        // The field is cleared before the scope is cancelled, so reconnect and startHeartbeatLoop
        // running meanwhile see null and launch nothing.
        CoroutineScope current = scope;
        scope = null;
        if (current != null) {
            CoroutineScopeKt.cancel(current, (CancellationException) null);
        }
        if (instance == this) {
            instance = null;
        }
    }

    /** Reads the values MainActivity saves in the "notifysync" preferences. */
    public void loadSettings() {
        SharedPreferences prefs = service.getSharedPreferences("notifysync", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        // A missing or blank id gets a random UUID that is saved at once, so the id, and with it
        // the client identifier, stays the same across restarts.
        if (id == null || StringsKt.isBlank(id)) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        deviceId = id;
        String name = prefs.getString("device_name", "");
        deviceName = name == null ? "" : name;
        // The code of a running session stays until joinGroup or disconnect replaces it.
        if (!groupActive) {
            String code = prefs.getString("group_code", "");
            // Trimmed so a code saved with spaces matches the one joinGroup would use.
            groupCode = code == null ? "" : StringsKt.trim(code).toString();
        }
        receiveScreenOn = prefs.getBoolean("receive_screen_on", true);
        receiveScreenOff = prefs.getBoolean("receive_screen_off", false);
    }

    /** Rejoins the saved group, or reconnects a session that lost its broker. */
    public void tryRestoreSession(String reason) {
        Log.d("MqttManager", "尝试恢复会话: " + reason);
        // Both a group code and a stored broker config, as reported by MqttConfigStore.hasConfig,
        // are required.
        if (StringsKt.isBlank(groupCode) || !MqttConfigStore.hasConfig(context)) {
            return;
        }
        // A running session keeps its client unless the config changed or the link is down;
        // otherwise the saved code is joined from scratch.
        if (groupActive) {
            reconnectIfNeeded();
        } else {
            joinGroup(groupCode);
        }
    }

    // ---- group ----

    public void joinGroup(String code) {
        // Spaces around the code are ignored and a blank code is refused.
        String trimmed = StringsKt.trim(code).toString();
        if (StringsKt.isBlank(trimmed)) {
            return;
        }
        // A repeated join of the same group while an attempt is running or the group is subscribed
        // is ignored, so a double request does not tear down a working client.
        if (groupActive && trimmed.equals(groupCode) && (connecting || isClientConnected())) {
            Log.d("MqttManager", "已在组队中: " + trimmed);
            return;
        }
        Log.d("MqttManager", "加入 MQTT 组队: " + trimmed);
        groupCode = trimmed;
        groupActive = true;
        // Members of an earlier group are dropped before updateSelf puts the self entry back.
        deviceStatuses.clear();
        lastSeenTimes.clear();
        batteryByDevice.clear();
        refreshScreenState();
        updateSelf();
        // A fresh series, so its first failure is logged by onConnectFailed.
        reconnectAttempts = 0;
        startConnecting();
    }

    /** Leaves the group: the client is closed and the saved group code is dropped. */
    public void disconnect() {
        Log.d("MqttManager", "断开 MQTT 并离开组队");
        // Remembered before clearing, so leaving twice writes only one log entry.
        boolean wasActive = groupActive;
        // Cleared before closeClient, so a heartbeat pass racing with this returns -1 and the
        // restore path finds no group.
        groupActive = false;
        groupCode = "";
        closeClient();
        deviceStatuses.clear();
        lastSeenTimes.clear();
        batteryByDevice.clear();
        // The self entry is gone too; the list stays empty until the next joinGroup.
        devicesState.postValue(CollectionsKt.emptyList());
        // Dropping the saved code keeps tryRestoreSession from rejoining on the next service
        // start.
        service.getSharedPreferences("notifysync", Context.MODE_PRIVATE).edit().remove("group_code").apply();
        if (wasActive) {
            logConnection("已离开组队", "MQTT 连接已关闭");
        }
    }

    // ---- connection ----

    /** Drops the current client and connects again (DisconnectTask). */
    public void reconnect() {
        // Read once into a local because stop may null the field at any time.
        CoroutineScope current = scope;
        if (current != null) {
            // Runs on the IO scope rather than the caller's thread.
            BuildersKt.launch(current, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DisconnectTask(this, null));
        }
    }

    /** Reconnects when the active config changed or the client is not connected. */
    public void reconnectIfNeeded() {
        if (!groupActive || StringsKt.isBlank(groupCode)) {
            return;
        }
        // The stored config is reread so a config changed since the last connection is noticed.
        MqttConnectionConfig latest = MqttConfigStore.getActiveConfig(context);
        if (latest == null) {
            return;
        }
        // Before the first successful connection connectedConfig is null, and equals(null) is
        // false, so the check always reconnects then.
        if (!latest.equals(connectedConfig) || !isClientConnected()) {
            Log.d("MqttManager", "MQTT 配置变化或未连接，重新连接");
            reconnect();
        }
    }

    /** Ends the heartbeat loop and the client; the old client's listeners lose their epoch. */
    private void closeClient() {
        // Order matters: the loop is stopped first so it cannot start a new attempt, then the
        // epoch is raised so in-flight connect and subscribe callbacks of the old client give up
        // before it is disconnected.
        stopHeartbeatLoop();
        clientEpoch.incrementAndGet();
        disconnectClient();
        setConnecting(false);
        connectionState.postValue(ConnectionState.DISCONNECTED);
    }

    /**
     * Keeps the field and its LiveData in step; postValue makes it callable from any thread.
     */
    private void setConnecting(boolean value) {
        connecting = value;
        publicConnectingState.postValue(value);
    }

    public void disconnectClient() {
        // The field is cleared before disconnecting, so publish and isClientConnected stop using
        // the client at once.
        Mqtt3AsyncClient current = client;
        client = null;
        joinedGroup = false;
        if (current != null) {
            // A client that is not connected fails this future; nothing waits for it.
            current.disconnect();
        }
    }

    /** Builds a new client for the active config and connects it; older clients lose their epoch. */
    public void startConnecting() {
        // No group, no connection: nothing is built and the state is left as it is.
        if (!groupActive || StringsKt.isBlank(groupCode)) {
            Log.d("MqttManager", "未加入组队，不连接 MQTT");
            return;
        }
        // Without a usable config the state goes to DISCONNECTED and no loop is started, so
        // nothing retries until a later join, restore or reconnect.
        MqttConnectionConfig config = MqttConfigStore.getActiveConfig(context);
        if (config == null) {
            Log.w("MqttManager", "没有可用的 MQTT 服务配置");
            connectionState.postValue(ConnectionState.DISCONNECTED);
            return;
        }
        activeConfig = config;
        // The epoch is raised before the old client is dropped, so the old client's disconnected
        // listeners, which compare their captured epoch with clientEpoch, see themselves as stale.
        long epoch = clientEpoch.incrementAndGet();
        disconnectClient();
        // The code is captured for the subscription and its callbacks, so a later change of
        // groupCode cannot redirect this client's topics.
        String code = groupCode;
        // The normalized scheme picks TLS for mqtts and wss, and a WebSocket path for ws and wss;
        // plain mqtt uses neither.
        String scheme = config.getNormalizedProtocol();
        // The client identifier is derived from the stable device id, so a second connection from
        // this phone replaces the first on the broker, as MQTT does for a repeated identifier.
        Mqtt3ClientBuilder builder = MqttClient.builder()
                .useMqttVersion3()
                .identifier("notifysync-" + deviceId)
                .serverHost(config.host)
                .serverPort(config.port)
                .addConnectedListener(new ConnectedListener(this, epoch))
                // HiveMQ marks the client disconnected only after its listeners ran, so the loop
                // DisconnectedListener starts must learn it here.
                .addDisconnectedListener(ctx -> {
                    if (epoch == clientEpoch.get()) {
                        joinedGroup = false;
                    }
                })
                .addDisconnectedListener(new DisconnectedListener(this, epoch));
        if (scheme.equals("mqtts") || scheme.equals("wss")) {
            builder = builder.sslWithDefaultConfig();
        }
        if (scheme.equals("ws") || scheme.equals("wss")) {
            builder = builder.webSocketConfig().serverPath(config.getNormalizedPath()).applyWebSocketConfig();
        }
        Mqtt3AsyncClient newClient = builder.buildAsync();
        client = newClient;
        // connecting is set before the futures run, so a heartbeat pass in between does not start
        // a second attempt.
        setConnecting(true);
        connectionState.postValue(ConnectionState.CONNECTING);
        Log.d("MqttManager", "连接 MQTT: " + config.getDisplayUrl() + " (epoch=" + epoch + ")");

        // With a clean session the broker keeps no subscription between connections, which is why
        // every connection subscribes again; keepAlive is 60 seconds.
        Mqtt3ConnectBuilder.Send<CompletableFuture<Mqtt3ConnAck>> connect = newClient.connectWith().cleanSession(true).keepAlive(60);
        // Credentials are sent only when a username is set; the password goes out as UTF-8 bytes.
        if (!StringsKt.isBlank(config.username)) {
            connect = connect.simpleAuth()
                    .username(config.username)
                    .password(config.password.getBytes(StandardCharsets.UTF_8))
                    .applySimpleAuth();
        }
        connect.send().whenComplete((connAck, error) -> {
            // A connection that completes after a newer client or a close replaced it is
            // disconnected at once instead of being used.
            if (epoch != clientEpoch.get()) {
                newClient.disconnect();
                return;
            }
            if (error != null) {
                // The client's DisconnectedListener marks DISCONNECTED and restarts the loop.
                onConnectFailed(config, error);
                return;
            }
            // Subscribing to the group's wildcard topic is the second step; only after it succeeds
            // is the session counted as joined.
            newClient.subscribeWith()
                    .topicFilter("notifysync/" + code + "/#")
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .callback(publish -> handleIncoming(publish, code))
                    .send()
                    .whenComplete((subAck, subError) -> {
                        if (epoch != clientEpoch.get()) {
                            return;
                        }
                        // A failed subscribe leaves a connected but unusable client, so it is
                        // dropped by hand and the restarted loop retries after its delay.
                        if (subError != null) {
                            onConnectFailed(config, subError);
                            disconnectClient();
                            connectionState.postValue(ConnectionState.DISCONNECTED);
                            startHeartbeatLoop();
                            return;
                        }
                        onConnected(config);
                    });
        });
    }

    /**
     * Clears the connecting flag so the heartbeat loop may try again; the state itself is set
     * elsewhere.
     */
    private void onConnectFailed(MqttConnectionConfig config, Throwable error) {
        setConnecting(false);
        // Some exceptions carry no message, so the exception's own toString is used instead.
        String message = error.getMessage() == null ? error.toString() : error.getMessage();
        Log.w("MqttManager", "MQTT 连接失败: " + message);
        // Only the first failure of a retry series is logged.
        if (reconnectAttempts == 0) {
            logConnection("MQTT 连接失败", config.getDisplayUrl() + "\n" + message);
        }
    }

    /**
     * Ends a retry series: attempts and delay go back to their start values, so a later drop
     * begins again with the base delay and a logged first failure.
     */
    private void onConnected(MqttConnectionConfig config) {
        setConnecting(false);
        joinedGroup = true;
        connectedConfig = config;
        reconnectAttempts = 0;
        reconnectDelayMs = NetworkConstants.RECONNECT_DELAY_MS;
        lastConnectedAt = System.currentTimeMillis();
        disconnectNotified = false;
        connectionState.postValue(ConnectionState.CONNECTED);
        Log.d("MqttManager", "MQTT 已连接并订阅组队: " + groupCode);
        logConnection("MQTT 已连接", config.getDisplayUrl() + "\n组队码：" + groupCode);
        // Restarting the loop sends the first heartbeat right away, since a pass that finds the
        // client connected does not wait first.
        startHeartbeatLoop();
    }

    /**
     * Counts as connected only when a current client exists, its state is connected and the group
     * is subscribed; a connected client still subscribing returns false.
     */
    private boolean isClientConnected() {
        Mqtt3AsyncClient current = client;
        return current != null && joinedGroup && current.getState().isConnected();
    }

    // ---- heartbeat loop ----

    /**
     * (Re)starts the loop: while connected it sends a heartbeat every 30 s; while not, it connects
     * again after a delay that doubles per attempt. Silent members expire on every pass.
     */
    public void startHeartbeatLoop() {
        CoroutineScope current = scope;
        if (current == null) {
            return;
        }
        // Locked so two callers cannot each keep a running loop; the old job is cancelled before
        // its replacement is launched.
        synchronized (this) {
            Job old = heartbeatJob;
            if (old != null) {
                old.cancel((CancellationException) null);
            }
            heartbeatJob = BuildersKt.launch(current, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new HeartbeatLoop(this, null));
        }
    }

    private synchronized void stopHeartbeatLoop() {
        Job old = heartbeatJob;
        heartbeatJob = null;
        if (old != null) {
            old.cancel((CancellationException) null);
        }
    }

    /** One pass of the loop; returns the wait before the next pass, or -1 to end the loop. */
    private long heartbeatPass(boolean firstPass) {
        // Returning -1 ends the coroutine, so leaving the group also ends the loop.
        if (!groupActive || StringsKt.isBlank(groupCode)) {
            return -1L;
        }
        removeExpiredMembers();
        if (isClientConnected()) {
            sendHeartbeat();
            maybeSendLowBattery(this);
            return HEARTBEAT_INTERVAL_MS;
        }
        // The first pass only waits, so a fresh disconnect gets a delay before the next attempt.
        if (!firstPass && !connecting) {
            reconnectAttempts++;
            Log.d("MqttManager", "MQTT 重连第 " + reconnectAttempts + " 次");
            startConnecting();
        }
        // While an attempt is still in flight the pass only waits. The base delay doubles per
        // attempt up to five times and is capped at 60 s: with base d, attempt 0 waits d, attempt
        // 2 waits 4d, and any attempt from 5 on waits 32d unless that exceeds 60000 ms.
        reconnectDelayMs = Math.min(NetworkConstants.RECONNECT_DELAY_MS << Math.min(reconnectAttempts, 5), MAX_RECONNECT_DELAY_MS);
        return reconnectDelayMs;
    }

    public void sendHeartbeat() {
        if (!groupActive || StringsKt.isBlank(groupCode)) {
            return;
        }
        // Heartbeats go to the group's heartbeat topic and are counted as heartbeat traffic, not
        // as sent messages.
        sendState(groupCode, "/heartbeat", true);
    }

    /** This phone's state as a HEARTBEAT message on the given topic of the group. */
    private void sendState(String code, String topicSuffix, boolean heartbeat) {
        // Battery and charging are read again and the own member entry updated first, so the sent
        // state and the one shown locally agree.
        refreshBatteryLevel();
        refreshCharging();
        updateSelf();
        // A heartbeat carries its data in the message fields; the payload map stays empty.
        GroupMessage message = new GroupMessage(MessageType.HEARTBEAT, deviceId, deviceName, code, screenOn, batteryLevel, isCharging, MapsKt.emptyMap());
        publish("notifysync/" + code + topicSuffix, SecureMessageCodec.INSTANCE.encodeForGroup(message, code), heartbeat);
    }

    /** Announces a low battery once; charging arms it again. */
    public static void maybeSendLowBattery(MqttManager manager) {
        manager.refreshBatteryLevel();
        manager.refreshCharging();
        // Charging re-arms the latch and sends nothing, so the next drop to 15 or below is
        // announced again.
        if (manager.isCharging) {
            manager.lowBatteryNotified = false;
            return;
        }
        int level = manager.batteryLevel;
        // An unknown level (-1), a level above 15, or an announcement already sent stops here.
        if (level < 0 || level > LOW_BATTERY_LEVEL || manager.lowBatteryNotified) {
            return;
        }
        // Nothing is sent and the latch stays clear while disconnected, so the announcement goes
        // out on a later pass once connected.
        if (!manager.groupActive || !manager.isClientConnected()) {
            return;
        }
        String code = manager.groupCode;
        GroupMessage message = MessageProtocol.INSTANCE.createLowBatteryNotification(manager.deviceId, manager.deviceName, code,
                manager.screenOn, level, System.currentTimeMillis());
        // Published on the notification topic and counted as sent traffic.
        manager.publish("notifysync/" + code + "/notification", SecureMessageCodec.INSTANCE.encodeForGroup(message, code));
        manager.lowBatteryNotified = true;
        Log.d("MqttManager", "已发送低电量提醒: " + level + "%");
    }

    // ---- publish / receive ----

    public void publish(String topic, String payload) {
        publish(topic, payload, false);
    }

    /**
     * Publishes at QoS 1; a disconnected client drops the message with a warning instead of
     * queueing it.
     */
    private void publish(String topic, String payload, boolean heartbeat) {
        Mqtt3AsyncClient current = client;
        if (current == null || !current.getState().isConnected()) {
            Log.w("MqttManager", "MQTT 未连接，丢弃消息: " + topic);
            return;
        }
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        current.publishWith()
                .topic(topic)
                .payload(bytes)
                .qos(MqttQos.AT_LEAST_ONCE)
                .send()
                .whenComplete((result, error) -> {
                    if (error != null) {
                        Log.w("MqttManager", "MQTT 发布失败: " + topic + ", " + error.getMessage());
                    } else {
                        // Only confirmed publishes are counted: kind 2 for heartbeats, 0 for all
                        // other sends, with the UTF-8 byte length.
                        countTraffic(heartbeat ? 2 : 0, bytes.length);
                    }
                });
    }

    /**
     * Runs on HiveMQ's callback thread for every message on the group wildcard topic, including
     * this phone's own publishes, which an MQTT 3 broker also delivers to the publisher's matching
     * subscription.
     */
    private void handleIncoming(Mqtt3Publish publish, String code) {
        byte[] bytes = publish.getPayloadAsBytes();
        // Decoded with the code the subscription was made for, not the current groupCode.
        GroupMessage message = SecureMessageCodec.INSTANCE.decodeForGroup(new String(bytes, StandardCharsets.UTF_8), code);
        // Undecodable payloads and messages of another group are ignored, and so are our own.
        if (message == null || message.getType() == null || !code.equals(message.getGroupCode())) {
            return;
        }
        String from = message.getFromDeviceId();
        // The last check drops messages still arriving for a group this phone has since left or
        // replaced.
        if (from == null || from.equals(deviceId) || !code.equals(groupCode)) {
            return;
        }
        // Only messages that passed every filter are counted as received.
        countTraffic(1, bytes.length);
        // Every accepted message, heartbeats included, refreshes the sender's member entry before
        // any type-specific handling.
        updateMember(message, from);
        MessageType type = message.getType();
        switch (type) {
            case STATE_SYNC_REQUEST:
                // Any member may ask, and every other member answers, so one request brings a
                // reply from each.
                answerStateSync(code);
                break;
            case NOTIFICATION:
            case PHONE_CALL:
            case LOW_BATTERY:
                receiveRemoteNotification(message, from);
                break;
            default:
                break;
        }
    }

    /** The answer is this phone's state as a heartbeat on the sync topic. */
    private void answerStateSync(String code) {
        // The screen state is read directly, so the reply does not depend on the screen receiver
        // having run.
        refreshScreenState();
        // The reply uses the sync topic and counts as a sent message, not as a heartbeat.
        sendState(code, "/sync", false);
        Log.d("MqttManager", "已回应状态同步请求");
    }

    private void updateMember(GroupMessage message, String from) {
        long now = System.currentTimeMillis();
        lastSeenTimes.put(from, now);
        GroupMember previous = deviceStatuses.get(from);
        int battery = message.getBatteryLevel();
        boolean charging = message.isCharging();
        // Messages without battery data (-1) keep the last known level and charging flag.
        if (battery >= 0) {
            batteryByDevice.put(from, battery);
        } else {
            // Example: a sender reported 80 and charging earlier; a message with -1 now keeps 80
            // and charging true. With no earlier report the level stays -1 and charging false.
            Integer known = batteryByDevice.get(from);
            battery = known == null ? -1 : known;
            charging = previous != null && previous.isCharging;
        }
        String name = message.getFromDeviceName();
        // The entry is rebuilt every time with isSelf false and the receive time as its time.
        deviceStatuses.put(from, new GroupMember(from, name == null ? "" : name, message.getScreenOn(), battery, false, charging, now));
        publishDevices();
    }

    private void receiveRemoteNotification(GroupMessage message, String from) {
        // A missing payload becomes an empty map, giving empty strings and the current time below.
        Map<String, Object> payload = message.getPayload();
        if (payload == null) {
            payload = MapsKt.emptyMap();
        }
        String packageName = stringOf(payload.get("packageName"));
        String title = stringOf(payload.get("title"));
        String content = stringOf(payload.get("content"));
        Object time = payload.get("timestamp");
        // Any numeric type is accepted for the timestamp; a missing or non-number value falls back
        // to the receive time.
        long timestamp = time instanceof Number ? ((Number) time).longValue() : System.currentTimeMillis();
        String sourceName = message.getFromDeviceName() == null ? "" : message.getFromDeviceName();
        // Every forwarded notification is stored, whether or not the tray shows it.
        repository.getValue().insertNotification(new NotificationEntity(0L, from, sourceName, packageName, title, content, timestamp,
                NotificationEntity.LOG_TYPE_NOTIFICATION, 0, false, true, 0L));
        // Example: with the screen off and receiveScreenOff false (its default), the entry is
        // stored but nothing appears in the tray.
        boolean receive = screenOn ? receiveScreenOn : receiveScreenOff;
        if (receive) {
            showRemoteNotification(sourceName, title, content, timestamp, message.getType() == MessageType.PHONE_CALL);
        }
    }

    private void showRemoteNotification(String source, String title, String content, long timestamp, boolean isPhone) {
        // A fresh id per notification keeps earlier ones in the tray, and as request code it keeps
        // FLAG_UPDATE_CURRENT from rewriting the extras of earlier pending intents.
        int id = notificationIds.incrementAndGet();
        // A blank title leaves only the content; otherwise title and content are joined with a
        // full-width colon.
        String detail = StringsKt.isBlank(title) ? content : title + "：" + content;
        Intent intent = new Intent(service, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The detail_* extras carry what was shown, for MainActivity to read.
        intent.putExtra("show_detail", true);
        intent.putExtra("detail_source", source);
        intent.putExtra("detail_content", detail);
        intent.putExtra("detail_time", timestamp);
        intent.putExtra("detail_is_phone", isPhone);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Phone calls get a prefix, and a blank source name is replaced by a fixed placeholder.
        String shownTitle = (isPhone ? "来电 · " : "") + (StringsKt.isBlank(source) ? "未命名设备" : source);
        Notification notification = new NotificationCompat.Builder(service, REMOTE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(shownTitle)
                .setContentText(detail)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(timestamp)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        service.getSystemService(NotificationManager.class).notify(id, notification);
    }

    /** Posted on the service's channel and written to the connection log. */
    public void showConnectionNotification(String title, String text) {
        // Request code 0 and the fixed notification id mean each call replaces the previous
        // connection notification and its intent.
        Intent intent = new Intent(service, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posted on the foreground channel, which this class does not create, so that channel must
        // already exist.
        Notification notification = new NotificationCompat.Builder(service, "notifysync_foreground")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        service.getSystemService(NotificationManager.class).notify(CONNECTION_NOTIFICATION_ID, notification);
        logConnection(title, text);
    }

    /**
     * Writes a connection-log row tagged with the latest attempt's service; before any attempt the
     * name is empty and the URL reads MQTT.
     */
    private void logConnection(String title, String content) {
        MqttConnectionConfig config = activeConfig;
        String serviceName = config == null ? "" : config.name;
        String url = config == null ? "MQTT" : config.getDisplayUrl();
        repository.getValue().insertNotification(new NotificationEntity(0L, deviceId, serviceName, url, title, content,
                System.currentTimeMillis(), NotificationEntity.LOG_TYPE_CONNECTION, 0, false, false, 0L));
    }

    // ---- members ----

    private void updateSelf() {
        // Outside a group no self entry is kept, which is why disconnect can leave the list empty.
        if (!groupActive) {
            return;
        }
        // The own entry is flagged isSelf and carries the last connection time rather than now.
        deviceStatuses.put(deviceId, new GroupMember(deviceId, deviceName, screenOn, batteryLevel, true, isCharging, lastConnectedAt));
        publishDevices();
    }

    private void removeExpiredMembers() {
        long now = System.currentTimeMillis();
        Ref.BooleanRef batteryRemoved = new Ref.BooleanRef();
        Ref.BooleanRef changed = new Ref.BooleanRef();
        // Both flags are handed to the remover of member entries and read afterwards: changed
        // decides whether the list is logged and republished, batteryRemoved only changes the log
        // text.
        deviceStatuses.entrySet().removeIf(new PredicateAdapter(new ExpiredEntryRemover(this, now, batteryRemoved, changed), 2));
        // lastSeenTimes is pruned with a cutoff of now minus 120 s, the MEMBER_EXPIRE_MS window.
        lastSeenTimes.entrySet().removeIf(new PredicateAdapter(new StaleEntryFilter(0, now - MEMBER_EXPIRE_MS), 0));
        if (changed.element) {
            Log.d("MqttManager", "移除超时设备" + (batteryRemoved.element ? "及其电量记录" : ""));
            publishDevices();
        }
    }

    /**
     * Posts a sorted list rather than the live map; because false sorts before true, comparing
     * !isSelf is what puts the own entry first.
     */
    private void publishDevices() {
        // Self first, then by name, as the service notification sorts them.
        devicesState.postValue(CollectionsKt.sortedWith(deviceStatuses.values(), new DelegatingComparator(0, Comparator.comparing((GroupMember m) -> !m.isSelf))));
    }

    // ---- own device state ----

    public void refreshScreenState() {
        // Without a PowerManager the last known screen state is kept.
        PowerManager powerManager = service.getSystemService(PowerManager.class);
        if (powerManager != null) {
            screenOn = powerManager.isInteractive();
        }
    }

    public void refreshBatteryLevel() {
        Intent battery = batteryIntent();
        if (battery == null) {
            batteryLevel = -1;
            return;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level becomes a percentage by integer division: level 45 of scale 50 gives 90, 1 of
        // 3 gives 33; a missing level or a zero scale gives -1.
        batteryLevel = level >= 0 && scale > 0 ? level * 100 / scale : -1;
    }

    public void refreshCharging() {
        Intent battery = batteryIntent();
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so it also re-arms the low-battery latch.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private Intent batteryIntent() {
        // A null receiver registers nothing and just returns the sticky battery broadcast, or null
        // if there is none.
        return service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    // ---- stats ----

    /** kind 0 sent, 1 received, 2 heartbeat; counters start over each day. */
    private synchronized void countTraffic(int kind, long bytes) {
        // Synchronized because publish completions and incoming messages count from different
        // threads. Example: at the first count on a new day the old totals are dropped, so a
        // received message of 300 bytes yields receivedCount 1 and receivedBytes 300.
        MqttStats stats = this.stats;
        String date = today();
        if (!date.equals(stats.date)) {
            stats = new MqttStats(0L, 0L, 0L, 0L, 0L, 0L, date);
        }
        MqttStats next = new MqttStats(
                stats.sentCount + (kind == 0 ? 1 : 0),
                stats.receivedCount + (kind == 1 ? 1 : 0),
                stats.heartbeatCount + (kind == 2 ? 1 : 0),
                stats.sentBytes + (kind == 0 ? bytes : 0),
                stats.receivedBytes + (kind == 1 ? bytes : 0),
                stats.heartbeatBytes + (kind == 2 ? bytes : 0),
                date);
        // Kept here too: getValue lags behind postValue.
        this.stats = next;
        publicStatsState.postValue(next);
    }

    private static String today() {
        // A new formatter per call, as SimpleDateFormat instances are not meant to be shared
        // between threads; Locale.US keeps the digits ASCII so dates compare equal across locale
        // changes.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static String stringOf(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The heartbeat loop as a coroutine (the shape of DisconnectTask, but it suspends in delay). */
    private static final class HeartbeatLoop extends ContinuationImpl implements Function2 {
        final MqttManager manager;
        /**
         * Number of passes begun; it survives suspension in this object, so only the very first
         * pass sees zero and waits without reconnecting.
         */
        int pass;

        HeartbeatLoop(MqttManager manager, Continuation continuation) {
            super(continuation);
            this.manager = manager;
        }

        @Override
        public final Continuation create(Object obj, Continuation continuation) {
            return new HeartbeatLoop(this.manager, continuation);
        }

        @Override
        public final Object invoke(Object scope, Object continuation) {
            HeartbeatLoop task = (HeartbeatLoop) create(scope, (Continuation) continuation);
            return task.invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object obj) {
            // A cancelled delay resumes with a failure, which ends the loop here.
            ResultKt.throwOnFailure(obj);
            while (true) {
                long wait;
                try {
                    wait = manager.heartbeatPass(pass++ == 0);
                } catch (RuntimeException e) {
                    // A failing pass must not end the loop (nor crash the app); the next one retries.
                    Log.w("MqttManager", "心跳处理失败: " + e);
                    wait = HEARTBEAT_INTERVAL_MS;
                }
                if (wait < 0) {
                    return Unit.INSTANCE;
                }
                // When delay suspends, the coroutine returns here and later resumes in
                // invokeSuspend, which re-enters the loop with the next pass; if delay completes
                // at once the loop just continues.
                Object result = DelayKt.delay(wait, this);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
            }
        }
    }
}
