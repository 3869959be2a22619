/*
 * One click listener shared by several MainActivity dialogs, with kind choosing the action. The
 * activity is held only to pass to the NotifyUtils calls, and the DialogInterface is used only by
 * kind 0.
 */
package app.reminder2;

import android.content.DialogInterface;

import app.notify.util.NotifyUtils;

import com.example.notifysync.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Positive buttons of MainActivity's dialogs. Kind 0 closes the detail dialog, 5 opens the
 * notification listener settings, 1 to 4 (the Huawei, Xiaomi, VIVO and OPPO dialogs) open the
 * phone maker's autostart page, or the app's details page where there is none.
 */
public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        // Every kind above 4, not just 5, and any negative kind falls to default and opens the
        // listener settings.
        switch (this.kind) {
            case 0:
                // Only closes the dialog; nothing else happens.
                dialogInterface.dismiss();
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                // Each vendor dialog is only offered on that maker's phones, so the maker's page
                // is the one the dialog describes.
                NotifyUtils.openAutoStartSettings(mainActivity);
                return;
            default:
                NotifyUtils.openListenerSettings(mainActivity);
                return;
        }
    }
}
