/*
 * Immutable snapshot of one device in the group, used to build the foreground service's status
 * line. equals and hashCode cover every field, so two snapshots that differ only in lastActiveAt
 * are unequal.
 */
package app.mqtt;

import kotlin.jvm.internal.Intrinsics;

public final class GroupMember {
    public final String deviceId;
    public final String deviceName;
    public final boolean screenOn;
    public final boolean isSelf;
    /**
     * Percent charge; DeviceLabelFormatter shows any value outside 0 to 100 as unknown.
     */
    public final int batteryLevel;
    public final boolean isCharging;
    public final boolean hasNewNotification;
    public final String lastNotificationSummary;
    public final long lastActiveAt;

    /**
     * hasNewNotification and lastNotificationSummary are not parameters, so every instance starts
     * with false and an empty summary.
     */
    public GroupMember(String deviceId, String deviceName, boolean screenOn, int batteryLevel, boolean isSelf, boolean isCharging, long lastActiveAt) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(deviceName, "deviceName");
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.screenOn = screenOn;
        this.isSelf = isSelf;
        this.batteryLevel = batteryLevel;
        this.isCharging = isCharging;
        this.hasNewNotification = false;
        this.lastNotificationSummary = "";
        this.lastActiveAt = lastActiveAt;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupMember)) {
            return false;
        }
        GroupMember other = (GroupMember) o;
        if (!Intrinsics.areEqual(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.deviceName, other.deviceName)) {
            return false;
        }
        if (this.screenOn != other.screenOn) {
            return false;
        }
        if (this.isSelf != other.isSelf) {
            return false;
        }
        if (this.batteryLevel != other.batteryLevel) {
            return false;
        }
        if (this.isCharging != other.isCharging) {
            return false;
        }
        if (this.hasNewNotification != other.hasNewNotification) {
            return false;
        }
        if (!this.lastNotificationSummary.equals(other.lastNotificationSummary)) {
            return false;
        }
        // Timestamps must match exactly, so a fresher snapshot of the same device is never equal
        // to an older one.
        return this.lastActiveAt == other.lastActiveAt;
    }

    @Override
    public final int hashCode() {
        int result = this.deviceId.hashCode() * 31;
        // This step multiplies by 961, which is 31 squared, instead of 31. The hash still depends
        // only on fields that equals compares, so equal members hash alike.
        result = (this.deviceName.hashCode() + result) * 961;
        result = (Boolean.hashCode(this.screenOn) + result) * 31;
        result = (Boolean.hashCode(this.isSelf) + result) * 31;
        result = (Integer.hashCode(this.batteryLevel) + result) * 31;
        result = (Boolean.hashCode(this.isCharging) + result) * 31;
        result = (Boolean.hashCode(this.hasNewNotification) + result) * 31;
        result = (this.lastNotificationSummary.hashCode() + result) * 31;
        return Long.hashCode(this.lastActiveAt) + result;
    }

    @Override
    public final String toString() {
        return "GroupMember(deviceId=" + this.deviceId + ", deviceName=" + this.deviceName + ", ipAddress=, screenOn=" + this.screenOn + ", isSelf=" + this.isSelf
                + ", batteryLevel=" + this.batteryLevel + ", isCharging=" + this.isCharging + ", hasNewNotification=" + this.hasNewNotification
                + ", lastNotificationSummary=" + this.lastNotificationSummary + ", lastActiveAt=" + this.lastActiveAt + ")";
    }
}
