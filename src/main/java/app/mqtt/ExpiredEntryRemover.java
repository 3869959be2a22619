/*
 * Predicate for removing member entries whose device was last seen more than MEMBER_EXPIRE_MS
 * before now. For each expired device it also drops the battery record and reports through two
 * shared flags. changedFlag is set whenever any entry expires, and removedFlag only when a battery
 * record actually existed.
 */
package app.mqtt;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class ExpiredEntryRemover extends Lambda implements Function1 {
    public final MqttManager owner;
    /**
     * One timestamp for the whole pass, so every entry is judged against the same moment.
     */
    public final long now;
    public final Ref.BooleanRef removedFlag;
    public final Ref.BooleanRef changedFlag;

    public ExpiredEntryRemover(MqttManager mqttManager, long now, Ref.BooleanRef removedFlag, Ref.BooleanRef changedFlag) {
        super(1);
        this.owner = mqttManager;
        this.now = now;
        this.removedFlag = removedFlag;
        this.changedFlag = changedFlag;
    }

    @Override
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        Intrinsics.checkNotNullParameter(entry, "<name for destructuring parameter 0>");
        String key = (String) entry.getKey();
        MqttManager mqttManager = this.owner;
        // The own device never expires
        if (Intrinsics.areEqual(key, mqttManager.deviceId)) {
            return Boolean.FALSE;
        }
        Long lastSeen = (Long) mqttManager.lastSeenTimes.get(key);
        // A device with no recorded time counts as last seen at 0, so it expires as soon as now
        // exceeds MEMBER_EXPIRE_MS.
        if (lastSeen == null) {
            lastSeen = 0L;
        }
        // With now 100000 and lastSeen 40000 the gap is 60000, and the entry expires only if 60000
        // is greater than MEMBER_EXPIRE_MS; an equal gap keeps it.
        boolean expired = this.now - lastSeen.longValue() > MqttManager.MEMBER_EXPIRE_MS;
        if (expired) {
            if (mqttManager.batteryByDevice.remove(key) != null) {
                this.removedFlag.element = true;
            }
            this.changedFlag.element = true;
        }
        return Boolean.valueOf(expired);
    }
}
