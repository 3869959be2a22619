/*
 * Adapts TimePickerDialog to a one-argument callback by converting the picked hour and minute to
 * minutes since midnight and passing that value on. For example, 9:30 becomes 9 * 60 + 30 = 570.
 */
package app.reminder2;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final Lambda callback;

    public TimeSetListener(Function1 function1) {
        this.callback = (Lambda) function1;
    }

    @Override // android.app.TimePickerDialog.OnTimeSetListener
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        ((Function1) this.callback).invoke(Integer.valueOf((hour * 60) + minute));
    }
}
