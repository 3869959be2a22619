/*
 * Describes one saved MQTT broker connection and derives normalized forms from its raw fields: a
 * lowercased protocol, a path with a leading slash, and a display URL. MqttConfigStore serializes
 * instances with Gson and normalizes them before storing. equals compares all raw fields including
 * id, so two entries with identical settings but different ids are unequal.
 */
package app.mqtt;

import java.util.Locale;
import java.util.UUID;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MqttConnectionConfig {
    /**
     * Key matched against the stored active id. The seven-argument constructor fills it with a
     * random UUID.
     */
    public final String id;
    public final String name;
    /**
     * The constructor does not null-check protocol; a null value makes hashCode and
     * getNormalizedProtocol throw NullPointerException.
     */
    public final String protocol;
    public final String host;
    public final int port;
    public final String path;
    public final String username;
    public final String password;

    public MqttConnectionConfig(String id, String name, String protocol, String host, int port, String path, String username, String password) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        this.id = id;
        this.name = name;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.username = username;
        this.password = password;
    }

    public MqttConnectionConfig(String name, String protocol, String host, int port, String path, String username, String password) {
        this(UUID.randomUUID().toString(), name, protocol, host, port, path, username, password);
    }

    public final String getDisplayUrl() {
        String host = this.host;
        if (!StringsKt.isBlank(host)) {
            int port = this.port;
            if (port > 0 && !StringsKt.isBlank(getNormalizedProtocol())) {
                String url = getNormalizedProtocol() + "://" + host + ":" + port;
                // WebSocket transports carry the path
                return ArraysKt.toSet(new String[]{"ws", "wss"}).contains(getNormalizedProtocol()) ? url + getNormalizedPath() : url;
            }
        }
        return "尚未配置";
    }

    /**
     * A blank path becomes "/mqtt", "mqtt" becomes "/mqtt", and "/ws" stays as it is.
     */
    public final String getNormalizedPath() {
        String trimmed = StringsKt.trim(this.path).toString();
        if (trimmed.length() == 0) {
            return "/mqtt";
        }
        return !trimmed.startsWith("/") ? "/".concat(trimmed) : trimmed;
    }

    public final String getNormalizedProtocol() {
        // Locale.ROOT keeps case rules independent of the device language, so "MQTTS" always
        // becomes "mqtts".
        return StringsKt.trim(this.protocol).toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MqttConnectionConfig)) {
            return false;
        }
        MqttConnectionConfig other = (MqttConnectionConfig) o;
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.protocol, other.protocol)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.host, other.host)) {
            return false;
        }
        if (this.port != other.port) {
            return false;
        }
        if (!Intrinsics.areEqual(this.path, other.path)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.username, other.username)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.password, other.password)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.id.hashCode() * 31;
        result = (this.name.hashCode() + result) * 31;
        result = (this.protocol.hashCode() + result) * 31;
        result = (this.host.hashCode() + result) * 31;
        result = (Integer.hashCode(this.port) + result) * 31;
        result = (this.path.hashCode() + result) * 31;
        result = (this.username.hashCode() + result) * 31;
        return this.password.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "MqttConnectionConfig(id=" + this.id + ", name=" + this.name + ", protocol=" + this.protocol + ", host=" + this.host + ", port=" + this.port
                + ", path=" + this.path + ", username=" + this.username + ", password=" + this.password + ")";
    }
}
