/*
 * Cancel-button handler for the activity's update dialog: it dismisses the dialog only when force
 * is false, so a forced dialog stays up.
 */
package app.reminder2;

import android.app.Dialog;
import android.view.View;

import com.example.notifysync.ui.MainActivity;

public final class DialogCancelClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean force;

    public DialogCancelClickListener(boolean force, MainActivity activity) {
        this.force = force;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        if (!this.force) {
            Dialog dialog = activity.updateDialog;
            // The field may already be null after the dialog was released, hence the check.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
