/*
 * Runs when the add or edit reminder dialog is shown and replaces its positive button's click
 * handler with a SaveReminderListener built from the same inputs. Setting it after show matters.
 * The default AlertDialog button handler dismisses the dialog, whereas SaveReminderListener
 * dismisses only when validation passes, so a bad entry keeps the dialog open with its errors
 * visible.
 */
package app.reminder2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.example.notifysync.ui.DailyReminderActivity;

import app.reminder.DailyReminderItem;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ReminderDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText titleInput;
    public final EditText intervalInput;
    public final Ref.IntRef endTime;
    public final Ref.IntRef startTime;
    public final DailyReminderActivity activity;
    public final DailyReminderItem item;

    public ReminderDialogShowListener(Ref.IntRef endTime, Ref.IntRef startTime, AlertDialog alertDialog, EditText titleInput, EditText intervalInput, DailyReminderActivity activity, DailyReminderItem item) {
        this.dialog = alertDialog;
        this.titleInput = titleInput;
        this.intervalInput = intervalInput;
        this.endTime = endTime;
        this.startTime = startTime;
        this.activity = activity;
        this.item = item;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface it) {
        Ref.IntRef endRef = this.endTime;
        Ref.IntRef startRef = this.startTime;
        DailyReminderActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        AlertDialog alertDialog = this.dialog;
        // The IntRefs are passed as shared references, so the saver reads whatever start and end
        // times the time pickers have written since the dialog opened.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveReminderListener(endRef, startRef, alertDialog, this.titleInput, this.intervalInput, activity, this.item));
    }
}
