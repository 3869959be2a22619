/*
 * Holds one app in the forward list: its package name, display label and a mutable selected flag.
 * Equality, hashing and toString are all built from these three fields.
 */
package app.reminder2;

import kotlin.jvm.internal.Intrinsics;

public final class ForwardAppItem {
    public final String packageName;
    public final String label;
    /**
     * This is the only mutable field. Toggling it changes the results of equals and hashCode for
     * the same object.
     */
    public boolean selected;

    public ForwardAppItem(String packageName, String label, boolean selected) {
        this.packageName = packageName;
        this.label = label;
        this.selected = selected;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ForwardAppItem)) {
            return false;
        }
        ForwardAppItem forwardAppItem = (ForwardAppItem) obj;
        // Areas are compared null-safely here, so two items with null names or labels can still be
        // equal.
        if (!Intrinsics.areEqual(this.packageName, forwardAppItem.packageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, forwardAppItem.label)) {
            return false;
        }
        return this.selected == forwardAppItem.selected;
    }

    public final int hashCode() {
        // Combines the hashes as (packageName hash * 31 + label hash) * 31 + selected hash. A null
        // label or package name throws NullPointerException here, even though equals accepts
        // nulls.
        return Boolean.hashCode(this.selected) + (this.label.hashCode() + this.packageName.hashCode() * 31) * 31;
    }

    public final String toString() {
        boolean selected = this.selected;
        return "ForwardAppItem(packageName=" + this.packageName + ", label=" + this.label + ", selected=" + selected + ")";
    }
}
