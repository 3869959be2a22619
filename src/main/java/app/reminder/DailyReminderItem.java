/*
 * Immutable value for one daily reminder: a time window in minutes since midnight, a repeat
 * interval, an id, a title and an enabled flag. equals, hashCode and toString all cover the same
 * six fields, in the manner of a Kotlin data class. copy builds a variant that keeps the timing
 * and id and takes the title and enabled flag from its arguments unless mask bits say otherwise.
 * The documented ranges are not checked here; DailyReminderStore.load drops items that break them.
 */
package app.reminder;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;


public final class DailyReminderItem {

    /**
     * 唯一标识。
     */
    @NonNull
    public final String id;

    /**
     * 提醒标题文本。
     */
    @NonNull
    public final String title;

    /**
     * 开始时间（从当天零点起算的分钟数，0~1439）
     */
    public final int startMinute;

    /**
     * 结束时间（从当天零点起算的分钟数，0~1439），必须大于 startMinute。
     */
    public final int endMinute;

    /**
     * 提醒间隔（分钟）。
     */
    public final int intervalMinutes;

    /**
     * 是否启用该提醒项。
     */
    public final boolean enabled;

    /**
     * Timing comes first in the parameter list, while the fields store id first. No range check is
     * made, so an item with end before start can be built.
     */
    public DailyReminderItem(int startMinute, int endMinute, int intervalMinutes,
                             @NonNull String id, @NonNull String title, boolean enabled) {
        this.id = id;
        this.title = title;
        this.startMinute = startMinute;
        this.endMinute = endMinute;
        this.intervalMinutes = intervalMinutes;
        this.enabled = enabled;
    }

    /**
     * 复制提醒项：mask 含 0x2 时保留原标题，含 0x20 时保留原启用状态。
     */
    public static DailyReminderItem copy(DailyReminderItem item, String title, boolean enabled, int mask) {
        // Example: mask 0x22 keeps both the original title and the enabled flag and ignores both
        // arguments. mask 0 takes both arguments, and mask 0x20 takes only the new title.
        String newTitle = (mask & 2) != 0 ? item.title : title;
        boolean newEnabled = (mask & 0x20) != 0 ? item.enabled : enabled;
        return new DailyReminderItem(item.startMinute, item.endMinute, item.intervalMinutes,
                item.id, newTitle, newEnabled);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DailyReminderItem)) {
            return false;
        }
        DailyReminderItem other = (DailyReminderItem) o;
        // Intrinsics.areEqual is a null-tolerant equals, so two null ids compare equal.
        if (!Intrinsics.areEqual(id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (startMinute != other.startMinute) {
            return false;
        }
        if (endMinute != other.endMinute) {
            return false;
        }
        if (intervalMinutes != other.intervalMinutes) {
            return false;
        }
        return enabled == other.enabled;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order equals checks them, multiplying by 31 at each step,
        // so equal items hash equally. int overflow simply wraps. id and title must be non-null
        // here.
        int result = id.hashCode() * 31;
        result = (title.hashCode() + result) * 31;
        result = (Integer.hashCode(startMinute) + result) * 31;
        result = (Integer.hashCode(endMinute) + result) * 31;
        result = (Integer.hashCode(intervalMinutes) + result) * 31;
        return Boolean.hashCode(enabled) + result;
    }

    @Override
    public final String toString() {
        return "DailyReminderItem(id=" + id + ", title=" + title + ", startMinute=" + startMinute
                + ", endMinute=" + endMinute + ", intervalMinutes=" + intervalMinutes
                + ", enabled=" + enabled + ")";
    }
}
