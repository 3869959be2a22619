/*
 * Function1 whose behaviour is picked by kind. Kind 0 takes a NotificationEntity and shows a
 * dialog listing source, title, content and a full date-time. The dialog's title depends on
 * whether the entry is a connection log, and its OK button uses MainDialogClickListener kind 0.
 * Every other kind takes a Boolean and sets the join button's enabled state from it.
 */
package app.reminder2;

import android.app.AlertDialog;
import android.widget.TextView;

import com.example.notifysync.data.NotificationEntity;
import com.example.notifysync.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Callback of MainActivity. Kind 0 shows the detail dialog of a log entry, kind 1 receives
 * publicConnectingState and keeps the join button disabled while a connection is being made.
 */
public final class MainActivityCallback extends Lambda implements Function1 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity mainActivity = this.activity;
        // Only 0 selects the entity branch; every other kind takes the Boolean branch.
        switch (this.kind) {
            case 0:
                {
                    NotificationEntity entity = (NotificationEntity) obj;
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    Intrinsics.checkNotNullParameter(entity, "entity");
                    // Local entries carry no source name, so they are labelled as this device.
                    String source = entity.getSourceDeviceName();
                    if (StringsKt.isBlank(source)) {
                        // A remote entry with a blank name gets the unknown-device label instead.
                        source = entity.isRemote() ? "未知设备" : "本机";
                    }
                    String title = entity.getTitle();
                    if (StringsKt.isBlank(title)) {
                        // A blank title falls back to the package name, as the list rows do.
                        title = entity.getPackageName();
                    }
                    // A new formatter is made on each call. The timestamp is epoch milliseconds,
                    // shown here with the year, unlike the list's month-day format.
                    String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(entity.getTimestamp()));
                    // Only an exact match with LOG_TYPE_CONNECTION gets the connection-log title;
                    // every other type is titled as a notification.
                    boolean isConnection = Intrinsics.areEqual(entity.getLogType(), NotificationEntity.LOG_TYPE_CONNECTION);
                    String msg = "来源：" + source + "\n\n"
                            + "标题：" + title + "\n\n"
                            + "详情：" + entity.getContent() + "\n\n"
                            + "时间：" + timeStr;
                    new AlertDialog.Builder(mainActivity)
                            .setTitle(isConnection ? "连接日志详情" : "通知详情")
                            .setMessage(msg)
                            .setPositiveButton("确定", new MainDialogClickListener(mainActivity, 0))
                            .show();
                    return Unit.INSTANCE;
                }
            default:
                {
                    Boolean connecting = (Boolean) obj;
                    Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                    TextView joinButton = mainActivity.btnJoinGroup;
                    if (joinButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnJoinGroup");
                        throw null;
                    }
                    // A second join cannot start while the first is still connecting.
                    joinButton.setEnabled(connecting == null || !connecting);
                    return Unit.INSTANCE;
                }
        }
    }
}
