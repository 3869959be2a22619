/*
 * Kotlin function object that the reminder adapter calls with a clicked item. Mode 0 opens the
 * activity's edit dialog for that item. Any other mode opens a confirmation dialog whose positive
 * button runs DeleteReminderListener for the item.
 */
package app.reminder2;

import android.app.AlertDialog;

import com.example.notifysync.ui.DailyReminderActivity;

import app.reminder.DailyReminderItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ItemActionLambda extends Lambda implements Function1 {
    public final int mode;
    public final DailyReminderActivity activity;

    public ItemActionLambda(DailyReminderActivity activity, int i) {
        super(1);
        this.mode = i;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        DailyReminderActivity dailyReminderActivity = this.activity;
        // Only mode 0 is tested, so every nonzero mode takes the delete path. The return value is
        // always Unit.
        switch (this.mode) {
            case 0:
                DailyReminderItem item = (DailyReminderItem) obj;
                Intrinsics.checkNotNullParameter(item, "item");
                dailyReminderActivity.showEditDialog(item);
                return unit;
            default:
                DailyReminderItem item2 = (DailyReminderItem) obj;
                Intrinsics.checkNotNullParameter(item2, "item");
                // The negative button has no listener, so cancelling only closes the dialog and
                // nothing is changed.
                new AlertDialog.Builder(dailyReminderActivity).setTitle("删除每日周期提醒").setMessage("确定删除 " + item2.title + " 吗？").setPositiveButton("删除", new DeleteReminderListener(dailyReminderActivity, item2)).setNegativeButton("取消", null).show();
                return unit;
        }
    }
}
