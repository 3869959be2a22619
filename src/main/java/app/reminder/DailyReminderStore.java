/*
 * Persists the reminder list as one JSON array string in private SharedPreferences. save
 * overwrites the whole list. load parses it back, drops entries that break the item rules, and
 * falls back to an empty list when data is missing or unreadable.
 */
package app.reminder;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class DailyReminderStore {

    /**
     * 定时提醒列表的持久化存储（SharedPreferences）。
     */

    private static final String PREF_NAME = "notifysync";
    private static final String KEY_DAILY_REMINDER_LIST = "daily_reminder_list";

    public static final Gson gson = new Gson();

    @NonNull
    public static List<DailyReminderItem> load(@NonNull Context context) {
        String json = context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_DAILY_REMINDER_LIST, null);
        // When nothing has been saved yet, the result is this immutable empty list.
        List<DailyReminderItem> list = CollectionsKt.emptyList();
        if (json == null) return list;
        try {
            // Gson fills the final fields through reflection. fromJson may return null, which is
            // handled below as an empty result.
            DailyReminderItem[] array = gson.fromJson(json, DailyReminderItem[].class);
            if (array != null) {
                list = new ArrayList<>();
                for (DailyReminderItem it : ArraysKt.asList(array)) {
                    //检查非法数据项
                    if (StringsKt.isBlank(it.title)) continue;
                    // 1440 is the number of minutes in a day, so the valid range is 0 to 1439. For
                    // example, start 600 with end 540 passes these two checks but is dropped by
                    // the next one.
                    if (it.startMinute < 0 || it.startMinute >= 1440) continue;
                    if (it.endMinute < 0 || it.endMinute >= 1440) continue;
                    if (it.endMinute <= it.startMinute) continue;
                    // A zero or negative interval is rejected.
                    if (it.intervalMinutes <= 0) continue;
                    list.add(it);
                }
            }
        } catch (Throwable e) {
            // Any parse or field error discards the whole list rather than keeping a partial one.
            list = CollectionsKt.emptyList();
        }
        return list;
    }

    public static void save(@NonNull Context context, @NonNull List<DailyReminderItem> list) {
        // apply commits the change in memory at once and writes it to disk in the background.
        context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_DAILY_REMINDER_LIST, gson.toJson(list))
                .apply();
    }
}
