/*
 * Renders one group member for the status line as its name plus battery, and a blank name gets a
 * placeholder.
 */
package app.mqtt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class DeviceLabelFormatter extends Lambda implements Function1 {
    public static final DeviceLabelFormatter INSTANCE = new DeviceLabelFormatter(1);

    public DeviceLabelFormatter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        GroupMember member = (GroupMember) obj;
        Intrinsics.checkNotNullParameter(member, "member");
        String label = member.deviceName;
        if (StringsKt.isBlank(label)) {
            label = "未命名设备";
        }
        int battery = member.batteryLevel;
        // Only 0 to 100 print as a percent: battery 57 gives "Phone(57%)", while -1 or 150 gives
        // "Phone(?%)".
        return label + "(" + (battery >= 0 && battery < 101 ? battery + "%" : "?%") + ")";
    }
}
