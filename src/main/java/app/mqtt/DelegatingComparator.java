/*
 * Compares group members, forwarding app items or toggle-group buttons, and kind picks the rule.
 * Kinds 0 and 1 first ask the delegate comparator and break a tie by name. Kind 0 compares
 * deviceName as it is, and kind 1 compares labels lowercased in Locale.ROOT. Any other kind treats
 * delegate as the toggle group, and a button's child index in that group is the final tiebreak.
 */
package app.mqtt;

import android.view.View;
import android.widget.Checkable;

import app.reminder2.ForwardAppItem;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DelegatingComparator implements Comparator {
    /**
     * Selects the branch in compare: 0 for GroupMember, 1 for ForwardAppItem, anything else for
     * views. If kind and element type don't match, the cast throws ClassCastException.
     */
    public final int kind;
    public final Object delegate;

    public DelegatingComparator(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int compareTo;
        switch (this.kind) {
            case 0:
                // StatusObserver passes a comparator on !isSelf, where false sorts before true, so
                // the own device comes first and the others follow by name.
                int compare = ((Comparator) this.delegate).compare(obj, obj2);
                if (compare == 0) {
                    return ComparisonsKt.compareValues(((GroupMember) obj).deviceName, ((GroupMember) obj2).deviceName);
                }
                return compare;
            case 1:
                int compare2 = ((Comparator) this.delegate).compare(obj, obj2);
                if (compare2 == 0) {
                    // Locale.ROOT keeps lowercasing independent of the device language, so labels
                    // such as "Mail" and "mail" tie at this step.
                    Locale locale = Locale.ROOT;
                    String lowerCase = ((ForwardAppItem) obj).label.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    String lowerCase2 = ((ForwardAppItem) obj2).label.toLowerCase(locale);
                    Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                    return ComparisonsKt.compareValues(lowerCase, lowerCase2);
                }
                return compare2;
            default:
                View materialButton = (View) obj;
                View materialButton2 = (View) obj2;
                // Buttons order by checked state, then pressed state, then child index in the group;
                // false sorts before true.
                compareTo = Boolean.valueOf(((Checkable) materialButton).isChecked()).compareTo(Boolean.valueOf(((Checkable) materialButton2).isChecked()));
                if (compareTo == 0) {
                    compareTo = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()));
                    if (compareTo == 0) {
                        // Reached only when both checked and pressed states tie. indexOfChild
                        // returns -1 for a button not in the group, so such a button sorts first.
                        MaterialButtonToggleGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) this.delegate;
                        compareTo = Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton)).compareTo(Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton2)));
                    }
                }
                return compareTo;
        }
    }
}
