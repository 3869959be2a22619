/*
 * Immutable daily MQTT traffic counters: message counts and byte totals for sent, received and
 * heartbeat traffic, tagged with a date string. copy builds updated values, taking each counter
 * either from the existing instance or from an argument according to a bit mask. copy always keeps
 * the existing date. equals and hashCode cover all six counters and the date.
 */
package app.mqtt;

import kotlin.jvm.internal.Intrinsics;

public final class MqttStats {
    public final long sentCount;
    public final long receivedCount;
    public final long heartbeatCount;
    public final long sentBytes;
    public final long receivedBytes;
    public final long heartbeatBytes;
    /**
     * Never null; the mask constructor can set it to an empty string.
     */
    public final String date;

    public MqttStats(long sentCount, long receivedCount, long heartbeatCount, long sentBytes, long receivedBytes, long heartbeatBytes, String date) {
        Intrinsics.checkNotNullParameter(date, "date");
        this.sentCount = sentCount;
        this.receivedCount = receivedCount;
        this.heartbeatCount = heartbeatCount;
        this.sentBytes = sentBytes;
        this.receivedBytes = receivedBytes;
        this.heartbeatBytes = heartbeatBytes;
        this.date = date;
    }

    /**
     * All counters start at zero. Bit 64 of mask replaces date with an empty string: mask 0 keeps
     * the given date, and mask 64 gives "".
     */
    public MqttStats(String date, int mask) {
        this(0L, 0L, 0L, 0L, 0L, 0L, (mask & 64) != 0 ? "" : date);
    }

    // Bits of mask select which counters are taken from stats instead of the arguments
    public static MqttStats copy(MqttStats stats, long sentCount, long receivedCount, long heartbeatCount, long sentBytes, long receivedBytes, long heartbeatBytes, int mask) {
        // Example: mask 9 (1 | 8) keeps stats.sentCount and stats.sentBytes and takes the other
        // four counters from the arguments. Mask 0 takes all six from the arguments.
        long newSentCount = (mask & 1) != 0 ? stats.sentCount : sentCount;
        long newReceivedCount = (mask & 2) != 0 ? stats.receivedCount : receivedCount;
        long newHeartbeatCount = (mask & 4) != 0 ? stats.heartbeatCount : heartbeatCount;
        long newSentBytes = (mask & 8) != 0 ? stats.sentBytes : sentBytes;
        long newReceivedBytes = (mask & 16) != 0 ? stats.receivedBytes : receivedBytes;
        long newHeartbeatBytes = (mask & 32) != 0 ? stats.heartbeatBytes : heartbeatBytes;
        // copy never changes the date, so starting a new day needs the constructor.
        String date = stats.date;
        return new MqttStats(newSentCount, newReceivedCount, newHeartbeatCount, newSentBytes, newReceivedBytes, newHeartbeatBytes, date);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MqttStats)) {
            return false;
        }
        MqttStats other = (MqttStats) o;
        if (this.sentCount != other.sentCount) {
            return false;
        }
        if (this.receivedCount != other.receivedCount) {
            return false;
        }
        if (this.heartbeatCount != other.heartbeatCount) {
            return false;
        }
        if (this.sentBytes != other.sentBytes) {
            return false;
        }
        if (this.receivedBytes != other.receivedBytes) {
            return false;
        }
        if (this.heartbeatBytes != other.heartbeatBytes) {
            return false;
        }
        if (!Intrinsics.areEqual(this.date, other.date)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.sentCount) * 31;
        result = (Long.hashCode(this.receivedCount) + result) * 31;
        result = (Long.hashCode(this.heartbeatCount) + result) * 31;
        result = (Long.hashCode(this.sentBytes) + result) * 31;
        result = (Long.hashCode(this.receivedBytes) + result) * 31;
        result = (Long.hashCode(this.heartbeatBytes) + result) * 31;
        return this.date.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "MqttStats(sentCount=" + this.sentCount + ", receivedCount=" + this.receivedCount + ", heartbeatCount=" + this.heartbeatCount + ", sentBytes=" + this.sentBytes
                + ", receivedBytes=" + this.receivedBytes + ", heartbeatBytes=" + this.heartbeatBytes + ", date=" + this.date + ")";
    }
}
