/*
 * Validates and saves the add or edit reminder dialog when its positive button is pressed. It
 * checks the title, the start and end minutes and the interval, and allows at most ten reminders
 * when adding. The item is inserted or replaced by id in the stored list. Every enabled reminder
 * is then re-scheduled, the activity's list is reloaded and the dialog is closed; any failure
 * returns early and leaves the dialog open.
 */
package app.reminder2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.notifysync.ui.DailyReminderActivity;

import app.notify.util.NotifyUtils;
import app.reminder.DailyReminderItem;
import app.reminder.DailyReminderStore;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class SaveReminderListener implements View.OnClickListener {
    public final EditText titleInput;
    public final EditText intervalInput;
    public final Ref.IntRef endTime;
    public final Ref.IntRef startTime;
    public final DailyReminderActivity activity;
    /**
     * Null when adding a new reminder; otherwise the item being edited.
     */
    public final DailyReminderItem item;
    public final AlertDialog dialog;

    public SaveReminderListener(Ref.IntRef endTime, Ref.IntRef startTime, AlertDialog alertDialog, EditText titleInput, EditText intervalInput, DailyReminderActivity activity, DailyReminderItem item) {
        this.titleInput = titleInput;
        this.intervalInput = intervalInput;
        this.endTime = endTime;
        this.startTime = startTime;
        this.activity = activity;
        this.item = item;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        // i works as an all-valid flag. Each check can clear it but none sets it back, so every
        // failing field shows its error in one pass rather than stopping at the first.
        int i;
        Ref.IntRef endRef = this.endTime;
        Ref.IntRef startRef = this.startTime;
        DailyReminderActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        EditText titleEdit = this.titleInput;
        String title = StringsKt.trim((CharSequence) titleEdit.getText().toString()).toString();
        EditText intervalEdit = this.intervalInput;
        // toIntOrNull yields null for empty or non-numeric text, which the interval check below
        // rejects.
        Integer interval = StringsKt.toIntOrNull(StringsKt.trim((CharSequence) intervalEdit.getText().toString()).toString());
        if (StringsKt.isBlank(title)) {
            titleEdit.setError("标题不能为空");
            i = 0;
        } else {
            i = 1;
        }
        // Times are minutes since midnight, and the end must be strictly later than the start, so
        // a range from 9:00 to 9:00 (540 and 540) is rejected.
        if (endRef.element <= startRef.element) {
            Toast.makeText(activity, "结束时间必须大于起始时间", 0).show();
            i = 0;
        }
        if (interval == null || interval.intValue() <= 0) {
            intervalEdit.setError("提醒周期需大于 0");
            i = 0;
        }
        // The null test repeats the interval check so that interval can be unboxed below without a
        // null.
        if (i == 0 || interval == null) {
            return;
        }
        DailyReminderItem existing = this.item;
        // The limit applies only when adding, so an existing reminder can still be edited when ten
        // are stored.
        if (existing == null && DailyReminderStore.load(activity).size() >= 10) {
            Toast.makeText(activity, "每日周期提醒最多只能保存 10 条", 0).show();
            return;
        }
        // An edit keeps its id and the stored entry's enabled state. A new reminder gets a random
        // UUID and starts enabled.
        String id;
        if (existing != null) {
            id = existing.id;
        } else {
            id = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
        }
        DailyReminderItem newItem = new DailyReminderItem(startRef.element, endRef.element, interval.intValue(), id, title, existing != null ? existing.enabled : true);
        DailyReminderItem trimmedItem = DailyReminderItem.copy(newItem, StringsKt.trim((CharSequence) title).toString(), false, 61);
        List list = CollectionsKt.toMutableList(DailyReminderStore.load(activity));
        Iterator iterator = list.iterator();
        // i3 becomes the index of the stored entry with this id, or -1. A fresh UUID is not
        // expected to match, so new items take the add branch.
        int i3 = 0;
        while (true) {
            if (!iterator.hasNext()) {
                i3 = -1;
                break;
            } else if (((DailyReminderItem) iterator.next()).id.equals(trimmedItem.id)) {
                break;
            } else {
                i3++;
            }
        }
        if (i3 >= 0) {
            // On replace, the enabled flag comes from the stored entry rather than from the item
            // the dialog was opened with. A switch toggled while the dialog was open is therefore
            // kept.
            list.set(i3, DailyReminderItem.copy(trimmedItem, null, ((DailyReminderItem) list.get(i3)).enabled, 31));
        } else {
            // Second limit check, made against the freshly loaded list; here a full store throws
            // instead of showing a toast.
            if (list.size() >= 10) {
                throw new IllegalArgumentException("每日周期提醒最多只能保存 10 条");
            }
            list.add(trimmedItem);
        }
        DailyReminderStore.save(activity, list);
        // Reschedule every enabled reminder
        ArrayList<DailyReminderItem> enabledItems = new ArrayList<>();
        for (Object o : DailyReminderStore.load(activity)) {
            DailyReminderItem candidate = (DailyReminderItem) o;
            if (candidate.enabled) {
                enabledItems.add(candidate);
            }
        }
        // Each enabled reminder is cancelled and re-scheduled from now, so changed times or
        // intervals take effect immediately.
        for (DailyReminderItem enabledItem : enabledItems) {
            NotifyUtils.cancelReminder(activity, enabledItem.id);
            NotifyUtils.scheduleNextReminder(activity, enabledItem, System.currentTimeMillis());
        }
        activity.reloadReminders();
        // Dismissing last means the dialog closes only after a successful save.
        this.dialog.dismiss();
    }
}
