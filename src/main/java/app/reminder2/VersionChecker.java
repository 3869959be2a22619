/*
 * Coroutine body for the update check. invokeSuspend fetches the version resource with 10 s
 * timeouts and parses the body with Gson into VersionResponse. Only a 200 answer with a non-null
 * result launches VersionCheckTask, in the activity's lifecycle scope on the main dispatcher.
 * Every failure is logged and ends the coroutine with Unit.
 */
package app.reminder2;

import android.util.Log;

import androidx.lifecycle.LifecycleOwnerKt;

import com.example.notifysync.R;
import com.example.notifysync.ui.MainActivity;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Runs on the IO dispatcher from MainActivity.onCreate: asks the update server for the newest
 * version (GET &lt;update_server_url&gt;version) and hands the answer to VersionCheckTask on the main
 * thread. A server that is down or answers with an error changes nothing.
 */
public final class VersionChecker extends ContinuationImpl implements Function2 {
    public final MainActivity activity;

    public VersionChecker(MainActivity mainActivity, Continuation continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new VersionChecker(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        VersionChecker task = (VersionChecker) create(scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        MainActivity mainActivity = this.activity;
        ResultKt.throwOnFailure(obj);
        VersionResponse response;
        try {
            // The literal "version" is appended directly, so the configured server string must end
            // with a slash.
            URL url = new URL(mainActivity.getString(R.string.update_server_url) + "version");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int status = connection.getResponseCode();
                // The early return still passes through the finally, so the connection is
                // disconnected.
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.w("VersionChecker", "version check answered HTTP " + status);
                    return Unit.INSTANCE;
                }
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty body, which is handled below; malformed JSON
                    // throws and is caught as a failure.
                    response = new Gson().fromJson(reader, VersionResponse.class);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("VersionChecker", "version check failed", e);
            return Unit.INSTANCE;
        }
        if (response == null) {
            return Unit.INSTANCE;
        }
        // lifecycleScope is cancelled when the activity is destroyed, so a task still pending then
        // is dropped; Dispatchers.Main runs VersionCheckTask on the UI thread.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getMain(), CoroutineStart.DEFAULT,
                new VersionCheckTask(mainActivity, response, null));
        return Unit.INSTANCE;
    }
}
