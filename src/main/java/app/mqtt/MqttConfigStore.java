/*
 * Stores the MQTT connection configs as a JSON array in the notifysync shared preferences, along
 * with the id of the active config. Every read goes through loadConfigs, which first migrates a
 * single legacy connection kept under separate keys, then parses the list. Entries without a name,
 * a host or a positive port are dropped. getActiveConfig returns the entry matching the stored
 * active id and falls back to the first one. setActiveConfig stores only ids found in the list.
 */
package app.mqtt;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.google.gson.Gson;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class MqttConfigStore {
    public static final Set<String> validSchemes = ArraysKt.toSet(new String[]{"ws", "wss", "mqtt", "mqtts"});
    /**
     * One shared Gson instance parses the stored array and serializes the list in saveConfigs.
     */
    public static final Gson gson = new Gson();

    /**
     * Returns null only when no valid config exists. A missing or unknown active id gives the
     * first config: with ids [a, b] and stored id c, the result is a.
     */
    public static MqttConnectionConfig getActiveConfig(Context context) {
        Object match;
        Intrinsics.checkNotNullParameter(context, "context");
        List<MqttConnectionConfig> loadConfigs = loadConfigs(context);
        if (loadConfigs.isEmpty()) {
            return null;
        }
        // Mode 0 is Context.MODE_PRIVATE. A null default means "no active id stored", which
        // matches no config id.
        String activeId = context.getSharedPreferences("notifysync", 0).getString("mqtt_active_config_id", null);
        Iterator<MqttConnectionConfig> it = loadConfigs.iterator();
        while (true) {
            if (!it.hasNext()) {
                match = null;
                break;
            }
            match = it.next();
            if (Intrinsics.areEqual(((MqttConnectionConfig) match).id, activeId)) {
                break;
            }
        }
        MqttConnectionConfig mqttConnectionConfig = (MqttConnectionConfig) match;
        if (mqttConnectionConfig == null) {
            // The list was checked non-empty above, so this always returns the first entry.
            return loadConfigs.isEmpty() ^ true ? loadConfigs.get(0) : null;
        }
        return mqttConnectionConfig;
    }

    public static boolean hasConfig(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getActiveConfig(context) != null;
    }

    public static MqttConnectionConfig getActiveConfigOrEmpty(ContextWrapper wrapper) {
        MqttConnectionConfig config = getActiveConfig(wrapper);
        // The fallback has a fresh random id, blank fields and port 0, the same shape that
        // loadConfigs filters out of the stored list.
        return config == null ? new MqttConnectionConfig("", "", "", 0, "", "", "") : config;
    }

    /**
     * Never returns null: no stored JSON, a JSON null or a parse failure each yields an empty
     * list.
     */
    public static List loadConfigs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("notifysync", 0);
        // Migrate the single legacy connection into the config list
        if (!sharedPreferences.contains("mqtt_config_list") && sharedPreferences.getBoolean("mqtt_configured", false)) {
            String protocol = sharedPreferences.getString("mqtt_protocol", "");
            if (protocol == null) {
                protocol = "";
            }
            String host = sharedPreferences.getString("mqtt_host", "");
            if (host == null) {
                host = "";
            }
            int port = sharedPreferences.getInt("mqtt_port", 0);
            String storedPath = sharedPreferences.getString("mqtt_path", "");
            String path = storedPath == null ? "" : storedPath;
            String storedUsername = sharedPreferences.getString("mqtt_username", "");
            String username = storedUsername == null ? "" : storedUsername;
            String storedPassword = sharedPreferences.getString("mqtt_password", "");
            String password = storedPassword == null ? "" : storedPassword;
            if (!StringsKt.isBlank(protocol) && !StringsKt.isBlank(host) && port > 0) {
                // The migrated entry gets a new random id, is normalized, and becomes the active
                // config.
                MqttConnectionConfig migrated = normalize(new MqttConnectionConfig("默认服务", protocol, host, port, path, username, password));
                saveConfigs(context, CollectionsKt.listOf(migrated), migrated.id);
            }
        }
        Object result = null;
        String json = context.getSharedPreferences("notifysync", 0).getString("mqtt_config_list", null);
        List emptyList = CollectionsKt.emptyList();
        if (json == null) {
            return emptyList;
        }
        try {
            MqttConnectionConfig[] configs = gson.fromJson(json, MqttConnectionConfig[].class);
            if (configs != null) {
                Iterable iterable = ArraysKt.asList(configs);
                ArrayList list = new ArrayList<>();
                result = list;
                for (Object item : iterable) {
                    MqttConnectionConfig config = (MqttConnectionConfig) item;
                    // An entry with a blank name or host, or a port of 0 or less, is dropped
                    // without notice, so callers never see it.
                    if (!StringsKt.isBlank(config.name) && !StringsKt.isBlank(config.host) && config.port > 0) {
                        list.add(item);
                    }
                }
            }
            if (result == null) {
                result = emptyList;
            }
        } catch (Throwable e) {
            // Any parse error, such as malformed JSON, becomes a failure value, and the return
            // below turns it into the empty list.
            result = ResultKt.createFailure(e);
        }
        return (List) (!(result instanceof Result.Failure) ? result : emptyList);
    }

    /**
     * Keeps id and port as they are. It trims name, host and username, lowercases protocol, gives
     * path a leading slash (or /mqtt when blank), and leaves password untouched.
     */
    public static MqttConnectionConfig normalize(MqttConnectionConfig config) {
        return new MqttConnectionConfig(config.id, StringsKt.trim(config.name).toString(), config.getNormalizedProtocol(), StringsKt.trim(config.host).toString(), config.port, config.getNormalizedPath(), StringsKt.trim(config.username).toString(), config.password);
    }

    public static void saveConfigs(Context context, List configs, String activeId) {
        // mqtt_configured is set to whether the list is non-empty. apply writes to disk
        // asynchronously, but reads in the same process see the new values at once.
        context.getSharedPreferences("notifysync", 0).edit().putBoolean("mqtt_configured", !configs.isEmpty()).putString("mqtt_config_list", gson.toJson(configs)).putString("mqtt_active_config_id", activeId).apply();
    }

    /**
     * An unknown id changes nothing, so this method never stores an id that is absent from the
     * list.
     */
    public static void setActiveConfig(Context context, String configId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(configId, "configId");
        List<MqttConnectionConfig> loadConfigs = loadConfigs(context);
        if (loadConfigs.isEmpty()) {
            return;
        }
        Iterator<MqttConnectionConfig> it = loadConfigs.iterator();
        while (true) {
            if (!it.hasNext()) {
                return;
            }
            if (Intrinsics.areEqual(it.next().id, configId)) {
                context.getSharedPreferences("notifysync", 0).edit().putString("mqtt_active_config_id", configId).apply();
                return;
            }
        }
    }
}
