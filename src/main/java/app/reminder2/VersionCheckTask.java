/*
 * Coroutine body that applies a version-check response to the activity. A response counts only if
 * it is non-null with code 200. The remote version is then compared numerically with the app's
 * version, and only a strictly newer remote sets updateVersion and takes the response's
 * importance. Every other outcome clears both. Afterwards the update button is refreshed, and a
 * newer version with positive importance opens the update dialog at once.
 */
package app.reminder2;

import kotlin.ResultKt;

import com.example.notifysync.ui.MainActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class VersionCheckTask extends ContinuationImpl implements Function2 {
    public final MainActivity activity;
    public final VersionResponse response;

    public VersionCheckTask(MainActivity mainActivity, VersionResponse response, Continuation continuation) {
        super(continuation);
        this.activity = mainActivity;
        this.response = response;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new VersionCheckTask(this.activity, this.response, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // invoke creates a fresh task and runs its body once synchronously, returning Unit.
        VersionCheckTask task = (VersionCheckTask) create(scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int fallback = 0;
        ResultKt.throwOnFailure(obj);
        String newVersion = null;
        VersionResponse versionResponse = this.response;
        MainActivity mainActivity = this.activity;
        // The labelled block lets a newer version jump past the reset of updateImportance below.
        check: {
            if (versionResponse != null && versionResponse.code == 200) {
                String remoteVersion = versionResponse.version;
                String localVersion = mainActivity.appVersionName;
                // Splits on dots with no limit; e.g. "1.10.0" gives three parts.
                List remoteParts = StringsKt.split(remoteVersion, new char[]{'.'}, false, 0);
                List localParts = StringsKt.split(localVersion, new char[]{'.'}, false, 0);
                // Comparing up to the longer list treats missing parts as 0, so "1.2" and "1.2.0"
                // are equal and give no update.
                int max = Math.max(remoteParts.size(), localParts.size());
                // Compare the versions part by part; a missing or non-numeric part counts as 0.
                for (int index = 0; index < max; index++) {
                    String remotePart = (String) (index >= 0 && index <= CollectionsKt.getLastIndex(remoteParts) ? remoteParts.get(index) : null);
                    Integer remoteInteger;
                    int remoteNumber;
                    if (remotePart != null && (remoteInteger = StringsKt.toIntOrNull(remotePart)) != null) {
                        remoteNumber = remoteInteger;
                    } else {
                        remoteNumber = 0;
                    }
                    String localPart = (String) (index >= 0 && index <= CollectionsKt.getLastIndex(localParts) ? localParts.get(index) : null);
                    Integer localInteger;
                    int localNumber;
                    if (localPart != null && (localInteger = StringsKt.toIntOrNull(localPart)) != null) {
                        localNumber = localInteger;
                    } else {
                        localNumber = 0;
                    }
                    // The first differing part decides: remote "1.10" against local "1.9" gives 10
                    // > 9 at index 1, an update, while an older remote ends the loop with no
                    // update.
                    if (remoteNumber != localNumber) {
                        if (remoteNumber < localNumber || remoteNumber == localNumber) {
                            break;
                        }
                        int important = versionResponse.important;
                        // A negative importance falls back to 0, which records the version without
                        // opening the dialog.
                        mainActivity.updateImportance = important >= 0 ? important : fallback;
                        newVersion = remoteVersion;
                        break check;
                    }
                }
            }
            // Reached when the response is missing, its code is not 200, or its version is equal
            // or older.
            mainActivity.updateImportance = 0;
        }
        mainActivity.updateVersion = newVersion;
        mainActivity.refreshUpdateButton();
        if (mainActivity.updateVersion != null && mainActivity.updateImportance > 0) {
            // A zero importance leaves the newer version only in updateVersion and the refreshed
            // button.
            mainActivity.showUpdateDialog(true);
        }
        return Unit.INSTANCE;
    }
}
