/*
 * Tests a map entry with a numeric value and returns true when the value is strictly below
 * threshold, so entries under a cut-off can be removed through PredicateAdapter. All three kinds
 * run the same check.
 */
package app.mqtt;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StaleEntryFilter extends Lambda implements Function1 {
    public final int kind;
    /**
     * An entry equal to the cut-off is kept: with threshold 1000, a value of 999 matches and 1000
     * does not.
     */
    public final long threshold;

    public StaleEntryFilter(int kind, long threshold) {
        super(1);
        this.kind = kind;
        this.threshold = threshold;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Map.Entry entry = (Map.Entry) obj;
                Intrinsics.checkNotNullParameter(entry, "it");
                Object value = entry.getValue();
                // A null entry value throws NullPointerException here, before the comparison.
                Intrinsics.checkNotNullExpressionValue(value, "<get-value>(...)");
                return Boolean.valueOf(((Number) value).longValue() < this.threshold);
            case 1:
                Map.Entry entry2 = (Map.Entry) obj;
                Intrinsics.checkNotNullParameter(entry2, "it");
                Object value2 = entry2.getValue();
                Intrinsics.checkNotNullExpressionValue(value2, "<get-value>(...)");
                return Boolean.valueOf(((Number) value2).longValue() < this.threshold);
            default:
                Map.Entry entry3 = (Map.Entry) obj;
                Intrinsics.checkNotNullParameter(entry3, "it");
                Object value3 = entry3.getValue();
                Intrinsics.checkNotNullExpressionValue(value3, "<get-value>(...)");
                return Boolean.valueOf(((Number) value3).longValue() < this.threshold);
        }
    }
}
