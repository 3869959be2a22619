/*
 * Drives the app's single main screen: four pages switched by tab, a permission checklist, the
 * stored MQTT service tags, a log list with three sources and an update dialog, all fed from the
 * process-wide MqttManager and the DeviceRepository through LiveData observers. onCreate binds
 * every view field, restores saved preferences, attaches listeners, may start the foreground
 * service and rejoin the saved group, and launches a version check coroutine. Each onResume
 * rebuilds the permission rows and the service summary, rebinds the manager (polling every 500 ms
 * on the main handler until MqttManager.instance exists), reattaches the log observer for the tab
 * held in logTab and asks the group for a state sync at most once. The observers are kept in
 * fields so detachManager and detachLogObservers can remove them before new ones are attached,
 * which keeps one set live at a time. onPause stops the polling, and onDestroy cancels the
 * coroutine jobs and dismisses the update dialog.
 */
package com.example.notifysync.ui;

import kotlin.jvm.functions.Function0;

import androidx.core.view.ViewCompat;

import androidx.core.view.OnApplyWindowInsetsListener;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.BuildersKt;
import kotlin.NoWhenBranchMatchedException;

import androidx.core.view.WindowInsetsCompat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.mqtt.ConnectionState;
import app.mqtt.ListenerWrapper;
import app.mqtt.MqttConfigStore;
import app.mqtt.MqttConnectionConfig;
import app.mqtt.MqttManager;

import app.notify.util.NotifyUtils;

import app.reminder2.ActionClickListener;
import app.reminder2.ConfigDeleteClickListener;
import app.reminder2.ConfigDialogShowListener;
import app.reminder2.ConfigLongClickListener;
import app.reminder2.ConnectionStateObserver;
import app.reminder2.DialogCancelClickListener;
import app.reminder2.DialogDismissListener;
import app.reminder2.DialogReleaseListener;
import app.reminder2.DownloadProgressUpdater;
import app.reminder2.ConnectionSource;
import app.reminder2.MainActivityCallback;
import app.reminder2.MainActivityClickListener;
import app.reminder2.MainActivityTask;
import app.reminder2.MainCheckListener;
import app.reminder2.MainDialogClickListener;
import app.reminder2.MainListObserver;
import app.reminder2.MemberListAdapter;
import app.reminder2.NotificationAdapter;
import app.reminder2.ReminderClickListener;
import app.reminder2.VersionChecker;

import app.mqtt.MqttStats;
import androidx.core.graphics.Insets;

import com.example.notifysync.R;
import com.example.notifysync.data.AppForwardingStore;
import com.example.notifysync.data.DeviceRepository;
import com.example.notifysync.data.NotificationEntity;
import com.example.notifysync.network.GroupMessage;
import com.example.notifysync.network.MessageProtocol;
import com.example.notifysync.network.SecureMessageCodec;
import com.example.notifysync.service.MainForegroundService;
import com.example.notifysync.ui.widget.EmptyStateView;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Most view fields stay null until onCreate looks them up. Every read checks for null and throws
 * UninitializedPropertyAccessException naming the field, so any render or refresh method called
 * before those lookups fails at once instead of drawing only part of the screen.
 */
public final class MainActivity extends ComponentActivity {
    /**
     * Set in onCreate from DeviceRepository.Companion.getInstance. The log observer methods check
     * it for null, so before then they attach or remove nothing.
     */
    public DeviceRepository repository;
    /**
     * The manager this activity currently observes. Only bindMqttManager sets it and only
     * detachManager clears it, so it can still hold the previous manager while bindActiveManager
     * is waiting for MqttManager.instance.
     */
    public MqttManager mqttManager;
    public MemberListAdapter deviceAdapter;
    public NotificationAdapter notificationAdapter;
    /**
     * Bound to the main looper, so the 500 ms polls posted by bindActiveManager and
     * ensureServiceRunning run on the UI thread, where views may be touched and LiveData observers
     * may be registered.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LinearLayout permissionContainer;
    public TextView btnCheckPermissions;
    public EditText etDeviceName;
    public TextView btnSaveDeviceName;
    public EditText etGroupCode;
    public TextView btnJoinGroup;
    public TextView btnLeaveGroup;
    public CheckBox cbReceiveScreenOn;
    public CheckBox cbReceiveScreenOff;
    public TextView btnClearNotifications;
    public TextView tvStatsSent;
    public TextView tvStatsReceived;
    public TextView tvStatsHeartbeat;
    public TextView tvMqttConfigSummary;
    public ConstraintLayout mqttServiceTagContainer;
    public Flow mqttServiceTagFlow;
    public TextView tvForwardAppNotice;
    public TextView btnOpenTools;
    public TextView btnUpdateApp;
    public TextView btnForwardApps;
    public EmptyStateView emptyDevices;
    public EmptyStateView emptyNotifications;
    public View homePage;
    public View devicePage;
    public View logPage;
    public View settingsPage;
    public TextView tvTabHome;
    public TextView tvTabDevice;
    public TextView tvTabLog;
    public TextView tvTabSettings;
    public TextView tvHeaderTitle;
    public TextView tvHeaderSubtitle;
    /**
     * Held so onDestroy can dismiss a dialog that is still showing; each showUpdateDialog call
     * replaces it.
     */
    public AlertDialog updateDialog;
    public TextView tvLogSubtitle;
    public TextView btnLogLocal;
    public TextView btnLogRemote;
    public TextView btnLogConnection;
    /**
     * The ordinals of ConnectionSource are matched by position in renderNotificationList and
     * observeCurrentLogs: 0 local, 1 remote, 2 connection. Reordering the enum constants would
     * show the wrong list under a tab.
     */
    public ConnectionSource logTab = ConnectionSource.LOCAL;
    /**
     * Kept alongside devicesObserver so detachManager can remove these exact instances from the
     * manager's LiveData. The connecting and stats observers are not stored and are removed by
     * owner instead.
     */
    public ConnectionStateObserver connectionStateObserver;
    public MainListObserver devicesObserver;
    /**
     * The one observer attached to whichever log source logTab selects. observeCurrentLogs
     * replaces it, and detachLogObservers removes it from all three sources.
     */
    public MainListObserver logObserver;
    public DownloadProgressUpdater updateDownloader;
    /**
     * Null means no update is known. While it is null, showUpdateDialog returns early and
     * refreshUpdateButton hides the button.
     */
    public String updateVersion;
    public String pendingGroupCode;
    /**
     * Set to true on every onResume and cleared by requestStateSyncIfNeeded once the bound manager
     * reports CONNECTED, so each resume leads to at most one sync attempt.
     */
    public boolean awaitingStateSync;
    /**
     * Falls back to "0.0.0" when onCreate cannot read the installed version name.
     */
    public String appVersionName = "";
    public int updateImportance;
    public int downloadProgress;
    public boolean downloading;
    /**
     * installDownloadedApk accepts this file only while it still exists and downloadedApkVersion
     * equals the requested version; otherwise it asks the user to download again.
     */
    public File downloadedApkFile;
    public String downloadedApkVersion;
    /**
     * onCreate launches a new check only when this is null or no longer active. onDestroy cancels
     * it together with downloadJob.
     */
    public Job versionCheckJob;
    public Job downloadJob;
    /**
     * A single shared Runnable, so removeCallbacks in onPause and onDestroy can cancel exactly the
     * pending poll. A fresh method reference for each post would not match, and the poll would
     * keep running after a pause.
     */
    public final Runnable statusRefreshTask = this::bindActiveManager;

    public MainActivity() {
    }

    /**
     * Undoes bindMqttManager. The two stored observers are removed by instance, while
     * removeObservers(this) drops every observer this activity owns on the connecting and stats
     * LiveData, which covers the unstored ListenerWrapper instances. The fields are cleared even
     * when no manager is bound. bindMqttManager calls this first, so rebinding to the same manager
     * leaves no observer attached twice.
     */
    public final void detachManager() {
        MqttManager manager = this.mqttManager;
        if (manager != null) {
            ConnectionStateObserver stateObserver = this.connectionStateObserver;
            if (stateObserver != null) {
                manager.publicConnectionState.removeObserver(stateObserver);
            }
            MainListObserver devicesObserver = this.devicesObserver;
            if (devicesObserver != null) {
                manager.publicDevicesState.removeObserver(devicesObserver);
            }
            manager.publicConnectingState.removeObservers(this);
            manager.publicStatsState.removeObservers(this);
        }
        this.mqttManager = null;
        this.connectionStateObserver = null;
        this.devicesObserver = null;
    }

    /**
     * The observer may be attached to any of the three repository sources, because
     * observeCurrentLogs picks one by logTab and nothing records which one. Removing it from all
     * three covers every case, and LiveData.removeObserver ignores an observer that is not
     * registered on that source. With no observer it only clears the field.
     */
    public final void detachLogObservers() {
        MainListObserver observer = this.logObserver;
        if (observer != null) {
            DeviceRepository deviceRepository = this.repository;
            if (deviceRepository != null) {
                LiveData<List<NotificationEntity>> localNotifications = deviceRepository.getLocalNotifications();
                if (localNotifications != null) {
                    localNotifications.removeObserver(observer);
                }
            }
            DeviceRepository deviceRepository2 = this.repository;
            if (deviceRepository2 != null) {
                LiveData<List<NotificationEntity>> remoteNotifications = deviceRepository2.getRemoteNotifications();
                if (remoteNotifications != null) {
                    remoteNotifications.removeObserver(observer);
                }
            }
            DeviceRepository deviceRepository3 = this.repository;
            if (deviceRepository3 != null) {
                LiveData<List<NotificationEntity>> connectionLogs = deviceRepository3.getConnectionLogs();
                if (connectionLogs != null) {
                    connectionLogs.removeObserver(observer);
                }
            }
        }
        this.logObserver = null;
    }

    /**
     * Only the list's emptiness is used. An empty list hides the device RecyclerView (visibility
     * 8, GONE) and shows emptyDevices (0, VISIBLE); a non-empty list does the reverse. The adapter
     * is not touched here, and the empty-state texts are reset on every call whichever branch
     * applies.
     */
    public final void renderDevices(List list) {
        boolean empty = list.isEmpty();
        // The same view that onCreate sets up as the device list's RecyclerView.
        View recycler = findViewById(2131231145);
        recycler.setVisibility(empty ? 8 : 0);
        View view = this.emptyDevices;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("emptyDevices");
            throw null;
        }
        view.setVisibility(empty ? 0 : 8);
        EmptyStateView emptyStateView = this.emptyDevices;
        if (emptyStateView != null) {
            emptyStateView.setContent("\u6682\u65e0\u7ec4\u961f\u8bbe\u5907",
                    "\u5f53\u524d\u8fd8\u6ca1\u6709\u5728\u7ebf\u8bbe\u5907\uff0c\u8fde\u63a5\u6210\u529f\u540e\u4f1a\u663e\u793a\u5728\u8fd9\u91cc\u3002");
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("emptyDevices");
            throw null;
        }
    }

    /**
     * Both branches end by rebuilding the service tags, so the summary text and the tag row always
     * reflect the same stored configs. When no config is stored, a fixed notice replaces the
     * summary.
     */
    public final void refreshMqttSummary() {
        if (!MqttConfigStore.hasConfig(this)) {
            TextView summary = this.tvMqttConfigSummary;
            if (summary == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvMqttConfigSummary");
                throw null;
            }
            summary.setText("\u5c1a\u672a\u914d\u7f6e MQTT \u670d\u52a1\u3002\u52a0\u5165\u7ec4\u961f\u524d\u9700\u8981\u5148\u586b\u5199\u8fde\u63a5\u53c2\u6570\u3002");
            rebuildMqttServiceTags();
            return;
        }
        MqttConnectionConfig config = MqttConfigStore.getActiveConfigOrEmpty(this);
        TextView summary = this.tvMqttConfigSummary;
        if (summary == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvMqttConfigSummary");
            throw null;
        }
        String connectionUrl = config.getDisplayUrl();
        // Four lines: the active config's name, its display URL, its username and a fixed protocol
        // line. The password is not shown.
        summary.setText("\u5f53\u524d\u670d\u52a1\uff1a" + config.name + "\n\u8fde\u63a5\uff1a" + connectionUrl + "\n\u8d26\u53f7\uff1a"
                + config.username + "\n\u534f\u8bae\u7248\u672c\uff1aMQTT 3 / 3.1.1");
        rebuildMqttServiceTags();
    }

    /**
     * Rebuilds the whole tag row on each call instead of patching it. The old tags go, one tag per
     * stored config is inflated in stored order, an add tag follows while fewer than ten configs
     * exist, and the Flow helper is then pointed at exactly the ids that were added. A tag layout
     * that lacks its delete button or name text throws NullPointerException naming the missing
     * view.
     */
    public final void rebuildMqttServiceTags() {
        // Remove every tag except the Flow helper itself.
        ArrayList<View> staleViews = new ArrayList<>();
        ViewGroup container = this.mqttServiceTagContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mqttServiceTagContainer");
            throw null;
        }
        int childCount = container.getChildCount();
        // This loop only collects the children, and the next loop removes them. Removing by index
        // while counting up would shift later children down and skip every other one.
        for (int index = 0; index < childCount; index++) {
            ViewGroup tagContainer = this.mqttServiceTagContainer;
            if (tagContainer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mqttServiceTagContainer");
                throw null;
            }
            View child = tagContainer.getChildAt(index);
            // 2131231045 is the id that onCreate looks up as mqttServiceTagFlow, so the Flow
            // helper stays and only tag views are removed.
            if (child.getId() != 2131231045) {
                staleViews.add(child);
            }
        }
        for (View staleView : staleViews) {
            ViewGroup tagContainer = this.mqttServiceTagContainer;
            if (tagContainer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mqttServiceTagContainer");
                throw null;
            }
            tagContainer.removeView(staleView);
        }
        List configs = MqttConfigStore.loadConfigs(this);
        // activeId stays null when no config is active. It drives both the highlight and the
        // listeners below.
        MqttConnectionConfig activeConfig = MqttConfigStore.getActiveConfig(this);
        String activeId;
        if (activeConfig != null) {
            activeId = activeConfig.id;
        } else {
            activeId = null;
        }
        ArrayList<Integer> referencedIds = new ArrayList<>();
        for (MqttConnectionConfig config : (List<MqttConnectionConfig>) configs) {
            LayoutInflater layoutInflater = getLayoutInflater();
            ConstraintLayout layout = this.mqttServiceTagContainer;
            if (layout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mqttServiceTagContainer");
                throw null;
            }
            // attachToRoot is false so the tag can be filled in and given listeners before addView
            // places it.
            View tagView = layoutInflater.inflate(2131427385, layout, false);
            // missingId tracks which required child the next lookup is for. It starts as the
            // delete button's id and switches to the name text's id once the button is found, so a
            // missing name text makes the exception below name 2131231293's resource rather than
            // the delete button's.
            int missingId = 2131230826;
            View deleteButton = NotifyUtils.findViewInChildren(tagView, 2131230826);
            if (deleteButton != null) {
                missingId = 2131231293;
                TextView nameText = (TextView) NotifyUtils.findViewInChildren(tagView, 2131231293);
                if (nameText != null) {
                    View tagRoot = (LinearLayout) tagView;
                    // Flow.setReferencedIds works by view id, so a tag whose layout root has no id
                    // gets a generated one before its id is recorded.
                    if (tagRoot.getId() == View.NO_ID) {
                        tagRoot.setId(View.generateViewId());
                    }
                    nameText.setText(config.name);
                    String configId = config.id;
                    // The highlight is chosen by comparing ids with Intrinsics.areEqual, which
                    // accepts nulls. The next line uses the same comparison to pick the active or
                    // inactive text colour.
                    tagRoot.setBackground(getDrawable(Intrinsics.areEqual(configId, activeId) ? 2131165373 : 2131165372));
                    nameText.setTextColor(getColor(Intrinsics.areEqual(configId, activeId) ? 2131034873 : 2131034900));
                    tagRoot.setOnClickListener(new ReminderClickListener(config, activeId, this, 2));
                    tagRoot.setOnLongClickListener(new ConfigLongClickListener(this, config));
                    deleteButton.setOnClickListener(new ConfigDeleteClickListener(configs, this, config, activeId));
                    ViewGroup tagContainer = this.mqttServiceTagContainer;
                    if (tagContainer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mqttServiceTagContainer");
                        throw null;
                    }
                    tagContainer.addView(tagRoot);
                    referencedIds.add(Integer.valueOf(tagRoot.getId()));
                    // continue is reached only after the tag has been added. Falling out of either
                    // if block reaches the throw below instead.
                    continue;
                }
            }
            String resourceName = tagView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        // The add tag is offered only while fewer than ten configs are stored. With nine configs
        // the Flow gets nine tag ids plus the add tag's id, ten in all; with ten or more it gets
        // only the config tags.
        if (configs.size() < 10) {
            LayoutInflater layoutInflater = getLayoutInflater();
            ConstraintLayout layout = this.mqttServiceTagContainer;
            if (layout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mqttServiceTagContainer");
                throw null;
            }
            View addView = layoutInflater.inflate(2131427384, layout, false);
            if (addView.getId() == View.NO_ID) {
                addView.setId(View.generateViewId());
            }
            // Variant 14 of the shared click listener. onCreate's buttons use every other value
            // from 0 to 16.
            addView.setOnClickListener(new MainActivityClickListener(this, 14));
            ViewGroup tagContainer = this.mqttServiceTagContainer;
            if (tagContainer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mqttServiceTagContainer");
                throw null;
            }
            tagContainer.addView(addView);
            referencedIds.add(Integer.valueOf(addView.getId()));
        }
        Flow flow = this.mqttServiceTagFlow;
        if (flow == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mqttServiceTagFlow");
            throw null;
        }
        // The Flow lays out only the referenced views, in the order of this array: configs in
        // stored order, then the add tag last.
        flow.setReferencedIds(CollectionsKt.toIntArray(referencedIds));
    }

    /**
     * Uses the same visibility toggle as renderDevices, here on the notification RecyclerView. The
     * empty-state texts are picked by logTab's ordinal, so each log source has its own message.
     */
    public final void renderNotificationList(List list) {
        boolean empty = list.isEmpty();
        View recycler = findViewById(2131231147);
        recycler.setVisibility(empty ? 8 : 0);
        View view = this.emptyNotifications;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("emptyNotifications");
            throw null;
        }
        view.setVisibility(empty ? 0 : 8);
        Pair<String, String> emptyTexts = switch (this.logTab.ordinal()) {
            case 0 -> new Pair<>("\u6682\u65e0\u672c\u673a\u65e5\u5fd7",
                    "\u5f53\u524d\u8bbe\u5907\u8fd8\u6ca1\u6709\u8bb0\u5f55\u5230\u672c\u673a\u901a\u77e5\u3002");
            case 1 -> new Pair<>("\u6682\u65e0\u5176\u4ed6\u624b\u673a\u65e5\u5fd7",
                    "\u5176\u4ed6\u624b\u673a\u7684\u540c\u6b65\u901a\u77e5\u4f1a\u663e\u793a\u5728\u8fd9\u91cc\u3002");
            case 2 -> new Pair<>("\u6682\u65e0\u8fde\u63a5\u65e5\u5fd7",
                    "MQTT \u8fde\u63a5\u72b6\u6001\u53d8\u5316\u540e\u4f1a\u8bb0\u5f55\u5728\u8fd9\u91cc\u3002");
            default -> throw new NoWhenBranchMatchedException();
        };
        String str = emptyTexts.getFirst();
        String str2 = emptyTexts.getSecond();
        EmptyStateView emptyStateView = this.emptyNotifications;
        if (emptyStateView != null) {
            emptyStateView.setContent(str, str2);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("emptyNotifications");
            throw null;
        }
    }

    /**
     * The update button shows only when an update version is known and the home page is the visible
     * page. It is hidden otherwise, including on every other tab.
     */
    public final void refreshUpdateButton() {
        String str = this.updateVersion;
        boolean z = false;
        if (str != null) {
            View view = this.homePage;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("homePage");
                throw null;
            }
            // Visibility is read from the view rather than from a tab index, which is why
            // showTabPage calls this only after it has set the page visibilities.
            if (view.getVisibility() == 0) {
                z = true;
            }
        }
        View view2 = this.btnUpdateApp;
        if (view2 != null) {
            view2.setVisibility(z ? 0 : 8);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("btnUpdateApp");
            throw null;
        }
    }

    /**
     * Three gates must pass before the flag is cleared: a pending request, a non-null manager and
     * a public connection state of CONNECTED. After that, the send also needs a joined group, a
     * connected broker state, a non-blank group code and five seconds since the last request. If
     * any of those later checks fails, the flag is already false, so every call returns early
     * until awaitingStateSync is set again.
     */
    public final void requestStateSyncIfNeeded(MqttManager mqttManager) {
        if (!this.awaitingStateSync) {
            return;
        }
        if (mqttManager == null) {
            return;
        }
        ConnectionState state = mqttManager.publicConnectionState.getValue();
        ConnectionState connected = ConnectionState.CONNECTED;
        if (state != connected) {
            return;
        }
        // Example: lastStateSyncRequestAt is 10,000 and now is 13,000, so 3,000 < 5,000 and the
        // request is skipped. The flag has already been cleared here, so this resume sends no
        // sync.
        this.awaitingStateSync = false;
        if (mqttManager.joinedGroup && mqttManager.brokerConnectionState.getValue() == connected
                && !StringsKt.isBlank(mqttManager.groupCode)) {
            long now = System.currentTimeMillis();
            // At most one state sync request every five seconds.
            if (now - mqttManager.lastStateSyncRequestAt >= 5000L) {
                // The timestamp is stored before publishing, so a publish that throws still starts
                // the five-second window.
                mqttManager.lastStateSyncRequestAt = now;
                // Screen state, battery level and charging flag are refreshed first so the request
                // carries current values rather than those from the last sync.
                mqttManager.refreshScreenState();
                mqttManager.refreshBatteryLevel();
                mqttManager.refreshCharging();
                GroupMessage message = MessageProtocol.INSTANCE.createStateSyncRequest(mqttManager.deviceId,
                        mqttManager.deviceName, mqttManager.groupCode, mqttManager.screenOn, mqttManager.batteryLevel,
                        mqttManager.isCharging);
                // The topic is "notifysync/" + group code + "/sync", and the same group code is
                // also passed to encodeForGroup, so one value drives both the routing and the
                // encoding.
                mqttManager.publish("notifysync/" + mqttManager.groupCode + "/sync",
                        SecureMessageCodec.INSTANCE.encodeForGroup(message, mqttManager.groupCode));
                Log.d("MqttManager", "\u5df2\u53d1\u9001\u524d\u53f0\u72b6\u6001\u540c\u6b65\u8bf7\u6c42");
            }
        }
    }

    /**
     * A null config means a new service. The title is then one of two strings chosen by
     * isFirstSetup, and the fields are still prefilled from the active config, or from the empty
     * config that getActiveConfigOrEmpty returns. First setup also makes the dialog non-cancelable
     * and changes the negative label. The show listener receives every input plus the original
     * config, and the dismiss listener receives isFirstSetup.
     */
    public final void showMqttServiceDialog(boolean isFirstSetup, MqttConnectionConfig config) {
        final MqttConnectionConfig mqttConnectionConfig;
        if (config != null) {
            mqttConnectionConfig = config;
        } else {
            mqttConnectionConfig = MqttConfigStore.getActiveConfigOrEmpty(this);
        }

        View dialogView = getLayoutInflater().inflate(2131427378, null);
        EditText nameInput = (EditText) dialogView.findViewById(2131230935);
        RadioGroup schemeGroup = (RadioGroup) dialogView.findViewById(2131231136);
        RadioButton wsRadio = (RadioButton) dialogView.findViewById(2131231131);
        RadioButton wssRadio = (RadioButton) dialogView.findViewById(2131231132);
        RadioButton mqttRadio = (RadioButton) dialogView.findViewById(2131231129);
        RadioButton mqttsRadio = (RadioButton) dialogView.findViewById(2131231130);
        EditText hostInput = (EditText) dialogView.findViewById(2131230934);
        EditText portInput = (EditText) dialogView.findViewById(2131230938);
        EditText pathInput = (EditText) dialogView.findViewById(2131230937);
        EditText usernameInput = (EditText) dialogView.findViewById(2131230939);
        EditText passwordInput = (EditText) dialogView.findViewById(2131230936);

        nameInput.setText(mqttConnectionConfig.name);
        String scheme = mqttConnectionConfig.protocol;
        // A protocol outside the four listed values leaves no radio button checked. A Java switch
        // on a null String throws NullPointerException, so protocol must be non-null here.
        switch (scheme) {
            case "ws":
                wsRadio.setChecked(true);
                break;
            case "wss":
                wssRadio.setChecked(true);
                break;
            case "mqtt":
                mqttRadio.setChecked(true);
                break;
            case "mqtts":
                mqttsRadio.setChecked(true);
                break;
        }
        hostInput.setText(mqttConnectionConfig.host);
        int port = mqttConnectionConfig.port;
        // A port of zero or below is shown as an empty field rather than as "0".
        portInput.setText((port > 0) ? String.valueOf(port) : "");
        pathInput.setText(mqttConnectionConfig.path);
        usernameInput.setText(mqttConnectionConfig.username);
        passwordInput.setText(mqttConnectionConfig.password);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(config != null ? "\u7f16\u8f91 MQTT \u670d\u52a1"
                        : (isFirstSetup ? "\u5148\u914d\u7f6e MQTT \u670d\u52a1" : "\u65b0\u589e MQTT \u670d\u52a1"))
                .setView(dialogView)
                .setPositiveButton("\u4fdd\u5b58", null)
                .setNegativeButton(isFirstSetup ? "\u53d6\u6d88\u52a0\u5165" : "\u53d6\u6d88", null)
                .setCancelable(!isFirstSetup)
                .create();

        dialog.setOnShowListener(new ConfigDialogShowListener(dialog, nameInput, hostInput, portInput, pathInput, usernameInput, passwordInput, schemeGroup, this, config));
        dialog.setOnDismissListener(new DialogDismissListener(isFirstSetup, this));
        dialog.show();
    }

    /**
     * Non-cancelable, so the user must pick one of the two buttons; the positive button uses
     * variant 5 of MainDialogClickListener. ensureCollectorRunning, onResume and
     * handlePermissionAction all show this dialog.
     */
    public final void showNotificationPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("\u9700\u8981\u901a\u77e5\u76d1\u542c\u6743\u9650")
                .setMessage("\u6b64\u5e94\u7528\u9700\u8981\u300c\u901a\u77e5\u76d1\u542c\u300d\u6743\u9650\u624d\u80fd\u6355\u83b7\u5176\u4ed6\u5e94\u7528\u7684\u901a\u77e5\u5e76\u540c\u6b65\u5230\u5176\u4ed6\u8bbe\u5907\u3002\n\n\u8bf7\u6309\u4ee5\u4e0b\u6b65\u9aa4\u64cd\u4f5c\uff1a\n1. \u70b9\u51fb\u300c\u524d\u5f80\u8bbe\u7f6e\u300d\u6309\u94ae\n2. \u5728\u5217\u8868\u4e2d\u627e\u5230\u300c\u901a\u77e5\u540c\u6b65\u300d\n3. \u5f00\u542f\u5f00\u5173\u5141\u8bb8\u901a\u77e5\u8bbf\u95ee\n4. \u5728\u5f39\u51fa\u7684\u786e\u8ba4\u5bf9\u8bdd\u6846\u4e2d\u70b9\u51fb\u300c\u5141\u8bb8\u300d\n\n\u6b64\u6743\u9650\u4ec5\u7528\u4e8e\u672c\u5730\u901a\u77e5\u540c\u6b65\uff0c\u4e0d\u4f1a\u4e0a\u4f20\u4efb\u4f55\u6570\u636e\u3002")
                .setPositiveButton("\u524d\u5f80\u8bbe\u7f6e", new MainDialogClickListener(this, 5))
                .setNegativeButton("\u7a0d\u540e\u518d\u8bf4", null)
                .setCancelable(false)
                .show();
    }

    /**
     * Does nothing until an update version is known. When force is true, the dialog cannot be
     * dismissed and offers only the confirm button.
     */
    public final void showUpdateDialog(boolean force) {
        String version = updateVersion;
        if (version == null) {
            return;
        }

        // The downloader receives the dialog's status text, progress bar, percent text and confirm
        // button and updates them directly. It is stored in updateDownloader and started before
        // the dialog is shown.
        View container = getLayoutInflater().inflate(2131427376, null);
        TextView statusText = (TextView) container.findViewById(2131231297);
        ProgressBar progressBar = (ProgressBar) container.findViewById(2131231124);
        TextView percentText = (TextView) container.findViewById(2131231296);
        TextView cancelButton = (TextView) container.findViewById(R.id.btn_dialog_cancel);
        TextView confirmButton = (TextView) container.findViewById(R.id.btn_dialog_confirm);

        DownloadProgressUpdater downloadUpdater =
                new DownloadProgressUpdater(this, version, statusText, progressBar, percentText, confirmButton);

        // The cancel handler receives force, and the confirm handler receives the version.
        cancelButton.setOnClickListener(new DialogCancelClickListener(force, this));
        confirmButton.setOnClickListener(new ActionClickListener(this, version, 2));

        this.updateDownloader = downloadUpdater;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("\u53d1\u73b0\u65b0\u7248\u672c")
                .setView(container)
                .setCancelable(!force)
                .create();

        // A forced dialog ignores both the back key (through setCancelable) and taps outside it.
        dialog.setCanceledOnTouchOutside(!force);
        dialog.setOnDismissListener(new DialogReleaseListener(this, dialog));

        this.updateDialog = dialog;
        // With force, the cancel button is GONE and the confirm button's start margin is set to 0,
        // but only when its params are LinearLayout params.
        if (force) {
            cancelButton.setVisibility(8);
            ViewGroup.LayoutParams params = confirmButton.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
                lp.setMarginStart(0);
                confirmButton.setLayoutParams(lp);
            }
        }

        downloadUpdater.start();
        Dialog currentDialog = this.updateDialog;
        if (currentDialog != null) {
            currentDialog.show();
        }
    }

    /**
     * Three outcomes. With the listener disabled, it shows the permission dialog and the callback
     * never runs. With the listener enabled and the foreground service already running, it binds
     * the manager and runs the callback at once. Otherwise it starts the service and hands a
     * wrapping task to ensureServiceRunning, which waits up to about four seconds for the service.
     */
    public final void ensureCollectorRunning(Function0<Unit> callback) {
        ComponentName componentName = new ComponentName(this, "com.example.notifysync.service.NotificationCollectorService");
        // enabled_notification_listeners holds the flattened names of the enabled listener
        // components, so a case-sensitive substring test against this component's flattened name
        // tells whether the collector is allowed. A null setting counts as disabled.
        String enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (enabledListeners != null) {
            String serviceName = componentName.flattenToString();
            Intrinsics.checkNotNullExpressionValue(serviceName, "flattenToString(...)");
            if (StringsKt.contains(enabledListeners, serviceName, false)) {
                if (MainForegroundService.running) {
                    bindActiveManager();
                    if (callback != null) {
                        callback.invoke();
                    }
                    return;
                }
                startForegroundService(new Intent(this, MainForegroundService.class));
                // Starting at 8 with 500 ms between checks, ensureServiceRunning checks nine times
                // over 4 s and sends a second start request when the count reaches 5.
                ensureServiceRunning(8, new MainActivityTask(this, callback, 2));
                return;
            }
        }
        showNotificationPermissionDialog();
    }

    /**
     * Selecting the current tab does nothing. Otherwise the buttons are restyled, and an empty
     * render hides the previous source's rows and shows the new empty text before the observer is
     * moved to the new source.
     */
    public final void switchLogTab(ConnectionSource newTab) {
        if (logTab == newTab) {
            return;
        }

        logTab = newTab;

        refreshLogTabs();
        renderNotificationList(CollectionsKt.emptyList());

        observeCurrentLogs();
    }

    /**
     * tabIndex 0 to 3 selects the home, device, log or settings page. Each page and each tab label
     * is set on its own, so any other index hides all four pages and mutes every label. The method
     * ends with refreshUpdateButton because that button depends on the home page being visible.
     */
    public final void showTabPage(int tabIndex) {
        int primaryColor = getColor(2131034898);
        int mutedColor = getColor(2131034899);

        View view = this.homePage;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("homePage");
            throw null;
        }
        view.setVisibility(tabIndex == 0 ? 0 : 8);

        View devicePageView = this.devicePage;
        if (devicePageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("devicePage");
            throw null;
        }
        devicePageView.setVisibility(tabIndex == 1 ? 0 : 8);

        View logPageView = this.logPage;
        if (logPageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("logPage");
            throw null;
        }
        logPageView.setVisibility(tabIndex == 2 ? 0 : 8);

        View settingsPageView = this.settingsPage;
        if (settingsPageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("settingsPage");
            throw null;
        }
        settingsPageView.setVisibility(tabIndex == 3 ? 0 : 8);

        TextView homeTab = this.tvTabHome;
        if (homeTab == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTabHome");
            throw null;
        }
        homeTab.setTextColor(tabIndex == 0 ? primaryColor : mutedColor);

        TextView deviceTab = this.tvTabDevice;
        if (deviceTab == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTabDevice");
            throw null;
        }
        deviceTab.setTextColor(tabIndex == 1 ? primaryColor : mutedColor);

        TextView logTabView = this.tvTabLog;
        if (logTabView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTabLog");
            throw null;
        }
        logTabView.setTextColor(tabIndex == 2 ? primaryColor : mutedColor);

        TextView settingsTab = this.tvTabSettings;
        if (settingsTab == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTabSettings");
            throw null;
        }
        settingsTab.setTextColor(tabIndex == 3 ? primaryColor : mutedColor);

        refreshUpdateButton();
    }

    /**
     * Without an instance it reposts statusRefreshTask, which calls this method again. It
     * therefore polls every 500 ms until MqttManager.instance is non-null or onPause or onDestroy
     * removes the callback. Each successful call rebinds fully, even to the manager that is
     * already bound.
     */
    public final void bindActiveManager() {
        MqttManager manager = MqttManager.instance;
        if (manager != null) {
            bindMqttManager(manager);
        } else {
            mainHandler.postDelayed(statusRefreshTask, 500L);
        }
    }

    public final void refreshLogTabs() {
        // The button that matches logTab gets the selected background and the first colour; the
        // others get the unselected pair. Called from onCreate and from switchLogTab.
        Drawable selectedBg = getDrawable(2131165314);
        Drawable unselectedBg = getDrawable(2131165313);

        View btnLogLocal = this.btnLogLocal;
        if (btnLogLocal == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLogLocal");
            throw null;
        }
        btnLogLocal.setBackground(logTab == ConnectionSource.LOCAL ? selectedBg : unselectedBg);

        TextView localButton = this.btnLogLocal;
        if (localButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLogLocal");
            throw null;
        }
        localButton.setTextColor(logTab == ConnectionSource.LOCAL ? getColor(2131034904) : getColor(2131034900));

        View remoteBackground = this.btnLogRemote;
        if (remoteBackground == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLogRemote");
            throw null;
        }
        remoteBackground.setBackground(logTab == ConnectionSource.REMOTE ? selectedBg : unselectedBg);

        TextView remoteButton = this.btnLogRemote;
        if (remoteButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLogRemote");
            throw null;
        }
        remoteButton.setTextColor(logTab == ConnectionSource.REMOTE ? getColor(2131034904) : getColor(2131034900));

        View connectionBackground = this.btnLogConnection;
        if (connectionBackground == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLogConnection");
            throw null;
        }
        connectionBackground.setBackground(logTab == ConnectionSource.CONNECTION ? selectedBg : unselectedBg);

        TextView connectionButton = this.btnLogConnection;
        if (connectionButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLogConnection");
            throw null;
        }
        connectionButton.setTextColor(logTab == ConnectionSource.CONNECTION ? getColor(2131034904) : getColor(2131034900));
    }

    /**
     * Trace from ensureCollectorRunning's count of 8: the check runs at counts 8, 7, and so on
     * down to 0, 500 ms apart, 4 s in total. At count 5, 1.5 s in, startForegroundService is sent
     * again. The callback runs at the first check that finds the service running. At count 0 the
     * recursion stops, and if the service never started the callback is never invoked.
     */
    public final void ensureServiceRunning(int retryCount, Function0<Unit> callback) {
        if (MainForegroundService.running) {
            if (callback != null) {
                callback.invoke();
            }
        } else if (retryCount > 0) {
            if (retryCount == 5) {
                Intent intent = new Intent(this, MainForegroundService.class);
                startForegroundService(intent);
            }

            // Each retry posts a new lambda that carries the decremented count and the same
            // callback.
            mainHandler.postDelayed(() -> ensureServiceRunning(retryCount - 1, callback), 500L);
        }
    }

    /**
     * Order matters. All view fields are looked up before renderDevices and renderNotificationList
     * run, and the listeners are attached before the saved preferences are written into the views.
     * The repository is set here, before onResume first attaches the log observer.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427358);
        View rootView = findViewById(2131231141);
        // Pads the root view by the system bar insets so content is not drawn under the status and
        // navigation bars. Returning the insets unchanged lets child views see them too.
        OnApplyWindowInsetsListener insetsListener = (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        };
        ViewCompat.setOnApplyWindowInsetsListener(rootView, insetsListener);

        String versionName;
        try {
            PackageManager pm = getPackageManager();
            // Android 13 (API 33) and later use the PackageInfoFlags overload; older releases take
            // plain int flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                versionName = pm.getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0L)).versionName;
            } else {
                versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
            }
        } catch (Exception e) {
            versionName = "0.0.0";
        }
        // An exception from the lookup and a null versionName both end as "0.0.0".
        appVersionName = versionName != null ? versionName : "0.0.0";
        // Private preferences file "notifysync" (mode 0). Missing or null strings become empty, so
        // the isBlank checks below treat both cases alike.
        SharedPreferences prefs = getSharedPreferences("notifysync", 0);
        String savedDeviceName = prefs.getString("device_name", "");
        if (savedDeviceName == null) {
            savedDeviceName = "";
        }
        String savedGroupCode = prefs.getString("group_code", "");
        if (savedGroupCode == null) {
            savedGroupCode = "";
        }

        // Each lookup is checked for null by name, so a view missing from the layout throws here
        // and later code may treat these fields as set.
        View found = findViewById(2131231288);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvHeaderTitle = (TextView) found;

        found = findViewById(2131231283);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvHeaderSubtitle = (TextView) found;

        found = findViewById(2131230932);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        etDeviceName = (EditText) found;

        found = findViewById(2131230836);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnSaveDeviceName = (TextView) found;

        found = findViewById(2131230933);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        etGroupCode = (EditText) found;

        found = findViewById(2131230829);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnJoinGroup = (TextView) found;

        found = findViewById(2131230830);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnLeaveGroup = (TextView) found;

        found = findViewById(2131231119);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        permissionContainer = (LinearLayout) found;

        found = findViewById(2131230823);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnCheckPermissions = (TextView) found;

        found = findViewById(2131230824);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnClearNotifications = (TextView) found;

        found = findViewById(2131230848);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        cbReceiveScreenOn = (CheckBox) found;

        found = findViewById(2131230847);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        cbReceiveScreenOff = (CheckBox) found;

        found = findViewById(2131231287);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvStatsSent = (TextView) found;

        found = findViewById(2131231286);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvStatsReceived = (TextView) found;

        found = findViewById(2131231285);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvStatsHeartbeat = (TextView) found;

        found = findViewById(2131231271);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvMqttConfigSummary = (TextView) found;

        found = findViewById(2131231044);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        mqttServiceTagContainer = (ConstraintLayout) found;

        found = findViewById(2131231045);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        mqttServiceTagFlow = (Flow) found;

        found = findViewById(2131231267);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvForwardAppNotice = (TextView) found;

        found = findViewById(2131230834);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnOpenTools = (TextView) found;

        found = findViewById(2131230839);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnUpdateApp = (TextView) found;

        found = findViewById(2131230828);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnForwardApps = (TextView) found;

        found = findViewById(2131230925);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        emptyDevices = (EmptyStateView) found;

        found = findViewById(2131230927);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        emptyNotifications = (EmptyStateView) found;

        found = findViewById(2131230976);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        homePage = found;

        found = findViewById(2131230897);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        devicePage = found;

        found = findViewById(2131231007);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        logPage = found;

        found = findViewById(2131231171);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        settingsPage = found;

        found = findViewById(2131231290);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvTabHome = (TextView) found;

        found = findViewById(2131231289);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvTabDevice = (TextView) found;

        found = findViewById(2131231291);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvTabLog = (TextView) found;

        found = findViewById(2131231292);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvTabSettings = (TextView) found;

        found = findViewById(2131231270);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        tvLogSubtitle = (TextView) found;

        found = findViewById(2131230832);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnLogLocal = (TextView) found;

        found = findViewById(2131230833);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnLogRemote = (TextView) found;

        found = findViewById(2131230831);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
        btnLogConnection = (TextView) found;

        deviceAdapter = new MemberListAdapter();
        notificationAdapter = new NotificationAdapter();
        // Variant 0 of MainActivityCallback is given to the notification adapter as its detail
        // handler.
        notificationAdapter.detailHandler =
                new MainActivityCallback(this, 0);

        RecyclerView recyclerDevices = (RecyclerView) findViewById(2131231145);
        recyclerDevices.setLayoutManager(new LinearLayoutManager(this));
        recyclerDevices.setAdapter(deviceAdapter);
        recyclerDevices.setNestedScrollingEnabled(false);

        RecyclerView recyclerNotifications = (RecyclerView) findViewById(2131231147);
        recyclerNotifications.setLayoutManager(new LinearLayoutManager(this));
        recyclerNotifications.setAdapter(notificationAdapter);
        recyclerNotifications.setNestedScrollingEnabled(false);

        // Both lists start in their empty state, so the empty views and their texts are correct
        // before any data arrives.
        renderDevices(CollectionsKt.emptyList());
        renderNotificationList(CollectionsKt.emptyList());

        TextView textView = btnSaveDeviceName;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnSaveDeviceName");
            throw null;
        }

        // The integer selects the action inside MainActivityClickListener. Across this file each
        // value from 0 to 16 is used exactly once, with 14 on the add tag in
        // rebuildMqttServiceTags.
        textView.setOnClickListener(
                new MainActivityClickListener(this, 15));

        textView = btnJoinGroup;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnJoinGroup");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 5));

        textView = btnLeaveGroup;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLeaveGroup");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 6));

        textView = btnCheckPermissions;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnCheckPermissions");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 7));

        textView = btnClearNotifications;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnClearNotifications");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 8));

        textView = btnForwardApps;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnForwardApps");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 9));

        textView = tvForwardAppNotice;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvForwardAppNotice");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 10));

        textView = btnOpenTools;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnOpenTools");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 11));

        textView = btnUpdateApp;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnUpdateApp");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 12));

        textView = tvTabHome;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTabHome");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 13));

        textView = tvTabDevice;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTabDevice");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 16));

        textView = tvTabLog;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTabLog");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 0));

        textView = tvTabSettings;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvTabSettings");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 1));

        textView = btnLogLocal;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLogLocal");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 2));

        textView = btnLogRemote;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLogRemote");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 3));

        textView = btnLogConnection;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnLogConnection");
            throw null;
        }

        textView.setOnClickListener(
                new MainActivityClickListener(this, 4));

        CheckBox checkBox = cbReceiveScreenOn;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbReceiveScreenOn");
            throw null;
        }

        // The two checkboxes use variants 0 and 1 of MainCheckListener.
        checkBox.setOnCheckedChangeListener(
                new MainCheckListener(this, 0));

        checkBox = cbReceiveScreenOff;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbReceiveScreenOff");
            throw null;
        }

        checkBox.setOnCheckedChangeListener(
                new MainCheckListener(this, 1));

        // Styles the log buttons for the default LOCAL tab before any tab switch.
        refreshLogTabs();
        if (!StringsKt.isBlank(savedDeviceName)) {
            textView = etDeviceName;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etDeviceName");
                throw null;
            }

            textView.setText(savedDeviceName);
        }

        if (!StringsKt.isBlank(savedGroupCode)) {
            textView = etGroupCode;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("etGroupCode");
                throw null;
            }

            textView.setText(savedGroupCode);
        }

        checkBox = cbReceiveScreenOn;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbReceiveScreenOn");
            throw null;
        }

        // The change listeners were attached above, so restoring a value that differs from the
        // current checked state fires them just as a user tap would. receive_screen_on defaults to
        // true and receive_screen_off to false.
        checkBox.setChecked(prefs.getBoolean("receive_screen_on", true));

        checkBox = cbReceiveScreenOff;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbReceiveScreenOff");
            throw null;
        }

        checkBox.setChecked(prefs.getBoolean("receive_screen_off", false));

        // observeCurrentLogs first runs in onResume, which comes after onCreate, so the repository
        // is set by then.
        repository = DeviceRepository.Companion.getInstance(this);
        refreshMqttSummary();
        View noticeView = tvForwardAppNotice;
        if (noticeView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvForwardAppNotice");
            throw null;
        }

        // The forwarding notice is shown (0) only while AppForwardingStore reports that it is not
        // initialized; onResume repeats this check.
        noticeView.setVisibility(AppForwardingStore.INSTANCE.isInitialized(this) ? 8 : 0);
        TextView statsView = tvStatsSent;
        if (statsView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvStatsSent");
            throw null;
        }

        // Placeholder counters until the stats observer from bindMqttManager delivers real
        // figures.
        statsView.setText("0 \u6b21 / 0 B");
        statsView = tvStatsReceived;
        if (statsView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvStatsReceived");
            throw null;
        }

        statsView.setText("0 \u6b21 / 0 B");
        statsView = tvStatsHeartbeat;
        if (statsView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvStatsHeartbeat");
            throw null;
        }

        statsView.setText("0 \u6b21 / 0 B");

        // Rejoin the saved group when possible, otherwise just start the collector.
        autoStart: {
            // A full rejoin needs a saved device name, a saved group code, an enabled notification
            // listener and a stored MQTT config. The collector is then started with a task that
            // carries the saved group code.
            if (!StringsKt.isBlank(savedDeviceName) && !StringsKt.isBlank(savedGroupCode)) {
                ComponentName componentName = new ComponentName(this,
                        "com.example.notifysync.service.NotificationCollectorService");
                String enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                if (enabledListeners != null) {
                    String serviceName = componentName.flattenToString();
                    Intrinsics.checkNotNullExpressionValue(serviceName, "flattenToString(...)");
                    if (StringsKt.contains(enabledListeners, serviceName, false) && MqttConfigStore.hasConfig(this)) {
                        ensureCollectorRunning(new MainActivityTask(this, savedGroupCode, 0));
                        // Leaving the block here stops the fallback below from starting the
                        // collector a second time.
                        break autoStart;
                    }
                }
            }
            // Fallback: with a stored config and an enabled listener, the collector still starts,
            // without a callback. A disabled listener is left to onResume, which shows the
            // permission dialog, so ensureCollectorRunning is not called here, where it would show
            // that dialog as well.
            if (MqttConfigStore.hasConfig(this)) {
                ComponentName componentName = new ComponentName(this,
                        "com.example.notifysync.service.NotificationCollectorService");
                String enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                if (enabledListeners != null) {
                    String serviceName = componentName.flattenToString();
                    Intrinsics.checkNotNullExpressionValue(serviceName, "flattenToString(...)");
                    if (StringsKt.contains(enabledListeners, serviceName, false)) {
                        ensureCollectorRunning(null);
                    }
                }
            }
        }

        Job checkJob = this.versionCheckJob;
        // The check is launched on the IO dispatcher within the lifecycle scope, so it runs off
        // the main thread and is tied to the activity's lifecycle.
        if (checkJob == null || !checkJob.isActive()) {
            this.versionCheckJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(),
                    CoroutineStart.DEFAULT, new VersionChecker(this, null));
        }

        Intent intent = this.getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "getIntent(...)");

        // Handles a detail request carried by the launching intent. onNewIntent covers intents
        // that arrive while the activity already exists.
        showDetailFromIntent(intent);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops the 500 ms manager poll before the observers are removed.
        mainHandler.removeCallbacks(statusRefreshTask);
        detachManager();
        detachLogObservers();
        Job job = this.versionCheckJob;
        if (job != null) {
            // A null cause cancels the job with the default CancellationException.
            job.cancel((CancellationException) null);
        }

        job = this.downloadJob;
        if (job != null) {
            job.cancel((CancellationException) null);
        }

        // The update dialog is dismissed so its window does not leak; the references are dropped.
        if (this.updateDialog != null) {
            this.updateDialog.dismiss();
        }
        this.updateDownloader = null;
        this.updateDialog = null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // first launched the activity.
        this.setIntent(intent);
        this.showDetailFromIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops polling for MqttManager.instance while the activity is paused; onResume restarts
        // the poll through bindActiveManager.
        this.mainHandler.removeCallbacks(this.statusRefreshTask);
    }

    @Override
    public final void onResume() {
        // awaitingStateSync is set before bindActiveManager, so the sync request inside
        // bindMqttManager can already fire. The later call with this.mqttManager then returns
        // early if that request cleared the flag, or tries again with whatever manager the field
        // holds when no instance was available yet.
        super.onResume();
        refreshPermissionRows();
        refreshMqttSummary();

        View noticeView = this.tvForwardAppNotice;
        if (noticeView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvForwardAppNotice");
            throw null;
        }
        noticeView.setVisibility(AppForwardingStore.INSTANCE.isInitialized(this) ? 8 : 0);
        this.awaitingStateSync = true;
        this.bindActiveManager();
        // Reattached on each resume with a fresh observer for the source that logTab names.
        this.observeCurrentLogs();
        this.requestStateSyncIfNeeded(this.mqttManager);
        // Runs on every resume because the update version may have been set while the activity was
        // paused.
        this.refreshUpdateButton();

        // The permission dialog appears again on every resume while the collector is not among the
        // enabled notification listeners.
        ComponentName componentName = new ComponentName(this, "com.example.notifysync.service.NotificationCollectorService");
        String enabledListeners = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
        if (enabledListeners != null) {
            String serviceName = componentName.flattenToString();
            Intrinsics.checkNotNullExpressionValue(serviceName, "flattenToString(...)");
            if (StringsKt.contains(enabledListeners, serviceName, false)) {
                return;
            }
        }
        this.showNotificationPermissionDialog();
    }

    /**
     * Acts only when the intent has show_detail set. Missing extras fall back to a default source
     * label, empty content and the current time, and detail_is_phone chooses between two titles.
     */
    public final void showDetailFromIntent(Intent intent) {
        if (intent.getBooleanExtra("show_detail", false)) {
            String source = intent.getStringExtra("detail_source");
            if (source == null) {
                source = "\u672a\u77e5\u8bbe\u5907";
            }

            String content = intent.getStringExtra("detail_content");
            if (content == null) {
                content = "";
            }

            long timestamp = intent.getLongExtra("detail_time", System.currentTimeMillis());
            boolean isPhone = intent.getBooleanExtra("detail_is_phone", false);
            // Formatted as yyyy-MM-dd HH:mm:ss in the default locale and time zone; a detail_time
            // of 0 reads 1970-01-01 00:00:00 on a device set to UTC.
            String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timestamp));
            String title = isPhone ? "\u6765\u7535\u8be6\u60c5" : "\u901a\u77e5\u8be6\u60c5";
            String msg = "\u6765\u6e90\uff1a" + source + "\n\n" +
                    "\u8be6\u60c5\uff1a" + content + "\n\n" +
                    "\u65f6\u95f4\uff1a" + timeStr;

            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("\u786e\u5b9a", new MainDialogClickListener(this, 0))
                    .show();
        }
    }

    /**
     * Dispatch is by exact label text, so each case must match a name built in
     * refreshPermissionRows. The first six cases match the six fixed rows there. A vendor name
     * from getVendorPermissionGuide does something only if it equals one of the four vendor cases,
     * and any other label falls to default and does nothing.
     */
    public final void handlePermissionAction(String permissionName) {
        switch (permissionName) {
            case "\u901a\u77e5\u76d1\u542c":
                showNotificationPermissionDialog();
                break;
            case "\u5e94\u7528\u5217\u8868":
                // This label opens AppForwardSettingsActivity inside the app instead of a system
                // screen.
                startActivity(new Intent(this, AppForwardSettingsActivity.class));
                break;
            case "\u7cfb\u7edf\u901a\u77e5":
                NotifyUtils.openNotificationSettings(this);
                break;
            // Both labels open the app's own details page in the system settings.
            case "\u7535\u8bdd":
            case "\u77ed\u4fe1":
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case "\u7535\u6c60\u4f18\u5316":
                NotifyUtils.requestIgnoreBatteryOptimization(this);
                break;
            // Each vendor case follows the same pattern: the guide's second element, then fixed
            // steps, with a different MainDialogClickListener variant on the positive button (2,
            // 1, 4 and 3 in case order).
            case "\u5c0f\u7c73\u540e\u53f0\u6743\u9650": {
                Pair<String, String> vendorInfo = NotifyUtils.getVendorPermissionGuide();
                new AlertDialog.Builder(this)
                        .setTitle("\u5c0f\u7c73\u540e\u53f0\u6743\u9650\u8bbe\u7f6e")
                        .setMessage((vendorInfo != null ? vendorInfo.getSecond() : null) + "\n\n\u8bf7\u6309\u4ee5\u4e0b\u6b65\u9aa4\u64cd\u4f5c\uff1a\n1. \u70b9\u51fb\u300c\u524d\u5f80\u8bbe\u7f6e\u300d\n2. \u627e\u5230\u300c\u901a\u77e5\u540c\u6b65\u300d\u5e94\u7528\n3. \u5f00\u542f\u300c\u81ea\u542f\u52a8\u300d\u5f00\u5173\n4. \u8fd4\u56de\u5e94\u7528\uff0c\u8fdb\u5165\u300c\u8bbe\u7f6e > \u5e94\u7528\u8bbe\u7f6e > \u5e94\u7528\u7ba1\u7406 > \u901a\u77e5\u540c\u6b65 > \u7701\u7535\u7b56\u7565\u300d\n5. \u9009\u62e9\u300c\u65e0\u9650\u5236\u300d")
                        .setPositiveButton("\u524d\u5f80\u8bbe\u7f6e", new MainDialogClickListener(this, 2))
                        .setNegativeButton("\u7a0d\u540e\u518d\u8bf4", null)
                        .show();
            }
            break;
            case "\u534e\u4e3a\u540e\u53f0\u6743\u9650": {
                Pair<String, String> vendorInfo = NotifyUtils.getVendorPermissionGuide();
                new AlertDialog.Builder(this)
                        .setTitle("\u534e\u4e3a\u540e\u53f0\u6743\u9650\u8bbe\u7f6e")
                        .setMessage((vendorInfo != null ? vendorInfo.getSecond() : null) + "\n\n\u8bf7\u6309\u4ee5\u4e0b\u6b65\u9aa4\u64cd\u4f5c\uff1a\n1. \u70b9\u51fb\u300c\u524d\u5f80\u8bbe\u7f6e\u300d\n2. \u627e\u5230\u300c\u901a\u77e5\u540c\u6b65\u300d\u5e94\u7528\n3. \u5173\u95ed\u300c\u81ea\u52a8\u7ba1\u7406\u300d\n4. \u5728\u5f39\u51fa\u7684\u5bf9\u8bdd\u6846\u4e2d\u5f00\u542f\u6240\u6709\u9009\u9879\n5. \u8fd4\u56de\u5e94\u7528\u5373\u53ef")
                        .setPositiveButton("\u524d\u5f80\u8bbe\u7f6e", new MainDialogClickListener(this, 1))
                        .setNegativeButton("\u7a0d\u540e\u518d\u8bf4", null)
                        .show();
            }
            break;
            case "OPPO\u540e\u53f0\u6743\u9650": {
                Pair<String, String> vendorInfo = NotifyUtils.getVendorPermissionGuide();
                new AlertDialog.Builder(this)
                        .setTitle("OPPO \u540e\u53f0\u6743\u9650\u8bbe\u7f6e")
                        .setMessage((vendorInfo != null ? vendorInfo.getSecond() : null) + "\n\n\u8bf7\u6309\u4ee5\u4e0b\u6b65\u9aa4\u64cd\u4f5c\uff1a\n1. \u70b9\u51fb\u300c\u524d\u5f80\u8bbe\u7f6e\u300d\n2. \u627e\u5230\u300c\u901a\u77e5\u540c\u6b65\u300d\u5e94\u7528\n3. \u5f00\u542f\u300c\u5141\u8bb8\u81ea\u542f\u52a8\u300d\n4. \u5f00\u542f\u300c\u5141\u8bb8\u540e\u53f0\u8fd0\u884c\u300d\n5. \u8fd4\u56de\u5e94\u7528\u5373\u53ef")
                        .setPositiveButton("\u524d\u5f80\u8bbe\u7f6e", new MainDialogClickListener(this, 4))
                        .setNegativeButton("\u7a0d\u540e\u518d\u8bf4", null)
                        .show();
            }
            break;
            case "VIVO\u540e\u53f0\u6743\u9650": {
                Pair<String, String> vendorInfo = NotifyUtils.getVendorPermissionGuide();
                new AlertDialog.Builder(this)
                        .setTitle("VIVO \u540e\u53f0\u6743\u9650\u8bbe\u7f6e")
                        .setMessage((vendorInfo != null ? vendorInfo.getSecond() : null) + "\n\n\u8bf7\u6309\u4ee5\u4e0b\u6b65\u9aa4\u64cd\u4f5c\uff1a\n1. \u70b9\u51fb\u300c\u524d\u5f80\u8bbe\u7f6e\u300d\n2. \u627e\u5230\u300c\u901a\u77e5\u540c\u6b65\u300d\u5e94\u7528\n3. \u5f00\u542f\u300c\u81ea\u542f\u52a8\u300d\u5f00\u5173\n4. \u8fd4\u56de\u5e94\u7528\u5373\u53ef")
                        .setPositiveButton("\u524d\u5f80\u8bbe\u7f6e", new MainDialogClickListener(this, 3))
                        .setNegativeButton("\u7a0d\u540e\u518d\u8bf4", null)
                        .show();
            }
            break;
            default:
                break;
        }
    }

    /**
     * The cached file is used only when it exists and was downloaded for this version; any
     * mismatch shows a short toast (duration 0, LENGTH_SHORT) asking for a new download. Without
     * the install-unknown-apps permission, it opens that settings screen and stops, so the user
     * must start the install again afterwards.
     */
    public final void installDownloadedApk(String version) {
        File apkFile = this.downloadedApkFile;
        if (apkFile == null || !Intrinsics.areEqual(this.downloadedApkVersion, version) || !apkFile.exists()) {
            apkFile = null;
        }

        if (apkFile == null) {
            Toast.makeText(this, "\u5b89\u88c5\u5305\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d", 0).show();
        } else {
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                Toast.makeText(this, "\u8bf7\u5141\u8bb8\u6b64\u5e94\u7528\u5b89\u88c5\u672a\u77e5\u6765\u6e90\u5e94\u7528\u540e\u518d\u7ee7\u7eed", 0).show();
                // MANAGE_UNKNOWN_APP_SOURCES with a package: URI opens this app's own entry in
                // that settings list.
                Intent settingsIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.getPackageName()));
                this.startActivity(settingsIntent);
            } else {
                try {
                    // The authority is packageName + ".fileprovider" and must match a FileProvider
                    // declared for this app. getUriForFile throws IllegalArgumentException for a
                    // file outside the provider's configured paths, and the generic catch below
                    // reports that in a toast.
                    Uri apkUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", apkFile);
                    Intent installIntent = new Intent("android.intent.action.VIEW");
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The installer needs the read grant to read the content URI.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.startActivity(installIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "\u672a\u627e\u5230\u53ef\u7528\u7684\u5b89\u88c5\u7a0b\u5e8f", 0).show();
                } catch (Exception e) {
                    String message = e.getMessage();
                    Toast.makeText(this, "\u62c9\u8d77\u5b89\u88c5\u5931\u8d25\uff1a" + (message != null ? message : "\u672a\u77e5\u9519\u8bef"), 0).show();
                }
            }
        }
    }

    /**
     * Settings flow both ways. The manager reloads its saved settings and active config, then the
     * checkbox states overwrite its receive flags, while its device name overwrites the name
     * field. Four observers are registered with this activity as owner: detachManager removes the
     * two stored ones by instance and the other two by owner. The method ends with a sync request,
     * which sends only if awaitingStateSync is set.
     */
    public final void bindMqttManager(MqttManager mqttManager) {
        detachManager();
        this.mqttManager = mqttManager;

        mqttManager.loadSettings();
        // Reloaded from the store on each bind, so a config saved in the service dialog reaches
        // the manager the next time it is bound.
        mqttManager.activeConfig = MqttConfigStore.getActiveConfigOrEmpty(mqttManager.context);
        CheckBox checkBox = this.cbReceiveScreenOn;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbReceiveScreenOn");
            throw null;
        } else {
            boolean receiveScreenOn = checkBox.isChecked();
            checkBox = this.cbReceiveScreenOff;
            if (checkBox == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cbReceiveScreenOff");
                throw null;
            } else {
                boolean receiveScreenOff = checkBox.isChecked();
                mqttManager.receiveScreenOn = receiveScreenOn;
                mqttManager.receiveScreenOff = receiveScreenOff;
                EditText deviceNameInput = this.etDeviceName;
                if (deviceNameInput == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("etDeviceName");
                    throw null;
                } else {
                    // Replaces whatever onCreate restored from preferences with the manager's own
                    // device name.
                    deviceNameInput.setText(mqttManager.deviceName);
                    ConnectionStateObserver stateObserver = new ConnectionStateObserver(this, mqttManager);
                    this.connectionStateObserver = stateObserver;
                    mqttManager.publicConnectionState.observe(this, stateObserver);
                    MainListObserver devicesObserver = new MainListObserver(this, 0);
                    this.devicesObserver = devicesObserver;
                    mqttManager.publicDevicesState.observe(this, devicesObserver);

                    MainActivityCallback connectingCallback = new MainActivityCallback(this, 1);
                    ListenerWrapper connectingListener = new ListenerWrapper(connectingCallback);
                    mqttManager.publicConnectingState.observe(this, connectingListener);

                    // LiveData delivers on the main thread, so the lambda writes the three stat
                    // rows directly. Each row shows a count, a unit word, then a byte total with a
                    // B suffix.
                    Function1<MqttStats, Unit> statsCallback = stats -> {
                        tvStatsSent.setText(stats.sentCount + " \u6b21 / " + stats.sentBytes + " B");
                        tvStatsReceived.setText(stats.receivedCount + " \u6b21 / " + stats.receivedBytes + " B");
                        tvStatsHeartbeat.setText(stats.heartbeatCount + " \u6b21 / " + stats.heartbeatBytes + " B");
                        return Unit.INSTANCE;
                    };
                    ListenerWrapper statsListener = new ListenerWrapper(statsCallback);
                    mqttManager.publicStatsState.observe(this, statsListener);
                    this.requestStateSyncIfNeeded(mqttManager);

                }
            }
        }
    }

    /**
     * Attaches a fresh observer to the one source that logTab selects and updates the subtitle to
     * match. With no repository, or a source that returns null, nothing is observed but the
     * subtitle still changes. Observing while the activity is started makes LiveData deliver the
     * source's latest value at once, if it has one, so the list fills without waiting for a
     * change.
     */
    public final void observeCurrentLogs() {
        // Removing first keeps at most one log observer live, even though this runs on every
        // resume.
        detachLogObservers();
        this.logObserver = new MainListObserver(this, 1);

        switch (this.logTab.ordinal()) {
            case 0 -> {
                DeviceRepository deviceRepository = this.repository;
                if (deviceRepository != null) {
                    LiveData<List<NotificationEntity>> localNotifications = deviceRepository.getLocalNotifications();
                    if (localNotifications != null) {
                        localNotifications.observe(this, this.logObserver);
                    }
                }
            }
            case 1 -> {
                DeviceRepository deviceRepository = this.repository;
                if (deviceRepository != null) {
                    LiveData<List<NotificationEntity>> remoteNotifications = deviceRepository.getRemoteNotifications();
                    if (remoteNotifications != null) {
                        remoteNotifications.observe(this, this.logObserver);
                    }
                }
            }
            case 2 -> {
                DeviceRepository deviceRepository = this.repository;
                if (deviceRepository != null) {
                    LiveData<List<NotificationEntity>> connectionLogs = deviceRepository.getConnectionLogs();
                    if (connectionLogs != null) {
                        connectionLogs.observe(this, this.logObserver);
                    }
                }
            }
            default -> {
            }
        }

        TextView subtitle = this.tvLogSubtitle;
        if (subtitle == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvLogSubtitle");
            throw null;
        } else {
            // The subtitle uses the same ordinal order as the source observed above: 0 local, 1
            // remote, 2 connection.
            subtitle.setText(switch (this.logTab.ordinal()) {
                case 0 -> "\u672c\u673a\u6536\u5230\u5e76\u8bb0\u5f55\u7684\u901a\u77e5\u3002";
                case 1 -> "\u5176\u4ed6\u624b\u673a\u540c\u6b65\u8fc7\u6765\u7684\u901a\u77e5\u8bb0\u5f55\u3002";
                case 2 -> "MQTT \u8fde\u63a5\u72b6\u6001\u53d8\u5316\u8bb0\u5f55\u3002";
                default -> throw new NoWhenBranchMatchedException();
            });
        }
    }

    /**
     * Rebuilt from scratch on every resume from six fixed checks plus, at most, one vendor row
     * that always counts as not granted. Granted rows show a status and hide the action button.
     * The other rows show the button and give both the button and the whole row an
     * ActionClickListener carrying the row's name (variants 0 and 1).
     */
    public final void refreshPermissionRows() {
        LinearLayout container = permissionContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("permissionContainer");
            throw null;
        }
        // Old rows are removed first so repeated calls do not stack duplicates.
        container.removeAllViews();
        ArrayList<Pair<String, Boolean>> permissions = new ArrayList<>();
        permissions.add(new Pair<>("\u901a\u77e5\u76d1\u542c", NotifyUtils.isNotificationListenerEnabled(this)));
        permissions.add(new Pair<>("\u5e94\u7528\u5217\u8868", NotifyUtils.hasQueryAllPackagesPermission(this)));
        permissions.add(new Pair<>("\u7cfb\u7edf\u901a\u77e5", NotifyUtils.canPostNotifications(this)));
        permissions.add(new Pair<>("\u7535\u8bdd", NotifyUtils.hasReadPhoneStatePermission(this)));
        permissions.add(new Pair<>("\u77ed\u4fe1", NotifyUtils.hasReadSmsPermission(this)));
        permissions.add(new Pair<>("\u7535\u6c60\u4f18\u5316", NotifyUtils.isBatteryOptimizationIgnored(this)));
        Pair<String, String> vendorInfo = NotifyUtils.getVendorPermissionGuide();
        if (vendorInfo != null) {
            String vendorName = vendorInfo.getFirst();
            if (!StringsKt.contains(vendorName, "\u5c0f\u7c73", false)) {
                permissions.add(new Pair<>(vendorName, Boolean.FALSE));
            }
        }

        for (Pair<String, Boolean> permission : permissions) {
            String name = permission.getFirst();
            boolean granted = permission.getSecond();
            LayoutInflater layoutInflater = this.getLayoutInflater();
            LinearLayout layout = this.permissionContainer;
            if (layout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("permissionContainer");
                throw null;
            }

            View currentRow = layoutInflater.inflate(2131427387, layout, false);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so this bottom gap is 6 px, not 6 dp.
            rowParams.setMargins(0, 0, 0, 6);
            currentRow.setLayoutParams(rowParams);
            TextView nameText = (TextView) currentRow.findViewById(2131231273);
            TextView statusText = (TextView) currentRow.findViewById(2131231274);
            TextView actionButton = (TextView) currentRow.findViewById(2131230835);
            nameText.setText(name);
            String actionLabel = "\u6388\u6743";
            if (granted) {
                statusText.setText(this.getString(2131689650));
                statusText.setTextColor(this.getColor(2131034214));
                actionButton.setVisibility(8);
                actionButton.setText("\u6388\u6743");
                // Listeners are cleared for granted rows, so tapping them does nothing.
                actionButton.setOnClickListener(null);
                currentRow.setOnClickListener(null);
            } else {
                statusText.setText(this.getString(2131689649));
                statusText.setTextColor(this.getColor(2131034883));
                actionButton.setVisibility(0);
                // A name gets the alternate button text if it contains the suffix shared by the
                // four vendor cases in handlePermissionAction, contains the sixth fixed label, or
                // equals the second fixed label. All other names keep the default text.
                if (StringsKt.contains(name, "\u540e\u53f0\u6743\u9650", false) ||
                        StringsKt.contains(name, "\u7535\u6c60\u4f18\u5316", false) ||
                        name.equals("\u5e94\u7528\u5217\u8868")) {
                    actionLabel = "\u8bbe\u7f6e";
                }
                actionButton.setText(actionLabel);
                actionButton.setOnClickListener(
                        new ActionClickListener(this, name, 0));
                currentRow.setOnClickListener(
                        new ActionClickListener(this, name, 1));
            }

            LinearLayout rowContainer = this.permissionContainer;
            if (rowContainer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("permissionContainer");
                throw null;
            }
            rowContainer.addView(currentRow);
        }
    }
}
