/*
 * Observes live data for the foreground service and refreshes its notification. Kind 0 receives
 * the member list and rebuilds deviceStatus from it. Any other kind receives a ConnectionState and
 * resets deviceStatus to the no-devices text on DISCONNECTED. Both branches end by calling
 * showNotification.
 */
package app.mqtt;

import androidx.lifecycle.Observer;

import com.example.notifysync.service.MainForegroundService;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StatusObserver implements Observer {
    public final int kind;
    public final MainForegroundService service;

    public StatusObserver(MainForegroundService mainForegroundService, int kind) {
        this.kind = kind;
        this.service = mainForegroundService;
    }

    @Override
    public final void onChanged(Object obj) {
        String status;
        switch (this.kind) {
            case 0:
                List<GroupMember> members = (List) obj;
                Intrinsics.checkNotNullParameter(this.service, "this$0");
                Intrinsics.checkNotNullParameter(members, "members");
                MainForegroundService mainForegroundService = this.service;
                if (!members.isEmpty()) {
                    // Puts the own device first and the rest by deviceName, then joins them with "
                    // | ". For example, self "A" at 80% and "B" with battery -1 give "A(80%) |
                    // B(?%)". A limit of -1 means the list is never truncated.
                    status = CollectionsKt.joinToString(CollectionsKt.sortedWith(members, new DelegatingComparator(0, Comparator.comparing((GroupMember member) -> !member.isSelf))), " | ", "", "", -1, "...", DeviceLabelFormatter.INSTANCE);
                } else {
                    status = "暂无在线设备";
                }
                mainForegroundService.deviceStatus = status;
                this.service.showNotification();
                return;
            default:
                ConnectionState state = (ConnectionState) obj;
                Intrinsics.checkNotNullParameter(this.service, "this$0");
                Intrinsics.checkNotNullParameter(state, "state");
                // CONNECTING and CONNECTED keep the last member text and only redraw the
                // notification.
                if (state == ConnectionState.DISCONNECTED) {
                    this.service.deviceStatus = "暂无在线设备";
                }
                this.service.showNotification();
                return;
        }
    }
}
