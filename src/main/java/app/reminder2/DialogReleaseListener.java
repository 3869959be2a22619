/*
 * Dismiss handler that drops the activity's update-dialog reference once that dialog closes, so
 * the activity stops holding a closed dialog.
 */
package app.reminder2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.example.notifysync.ui.MainActivity;

public final class DialogReleaseListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogReleaseListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        // Only clear the references if they still point at this dialog.
        if (activity.updateDialog == this.dialog) {
            // A newer dialog already stored in the field is left in place.
            activity.updateDialog = null;
        }
    }
}
