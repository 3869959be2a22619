/*
 * Callback for a picked time. It stores the minutes since midnight in the shared IntRef that the
 * save dialog reads, and shows that time on the label as HH:MM. Both modes run the same code.
 */
package app.reminder2;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import java.util.Arrays;

public final class TimeFormatLambda extends Lambda implements Function1 {
    public final int mode;
    public final Ref.IntRef time;
    public final TextView label;

    public TimeFormatLambda(Ref.IntRef intRef, TextView textView, int i) {
        super(1);
        this.mode = i;
        this.time = intRef;
        this.label = textView;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                int minutes = ((Number) obj).intValue();
                // The raw value is stored, and only the displayed text is clamped to 1439, which
                // is 23:59. For 570 the label shows 09:30.
                this.time.element = minutes;
                int clamped = RangesKt.coerceAtMost(minutes, 1439);
                this.label.setText(String.format("%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(clamped / 60), Integer.valueOf(clamped % 60)}, 2)));
                return Unit.INSTANCE;
            default:
                int minutes2 = ((Number) obj).intValue();
                this.time.element = minutes2;
                int clamped2 = RangesKt.coerceAtMost(minutes2, 1439);
                this.label.setText(String.format("%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(clamped2 / 60), Integer.valueOf(clamped2 % 60)}, 2)));
                return Unit.INSTANCE;
        }
    }
}
