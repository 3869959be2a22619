/*
 * Single no-argument callback; implementations must be serializable together with everything they
 * capture.
 */
package app.reminder2;

import java.io.Serializable;

/**
 * Told when the user changes the selection of the forwarded app list. MemberListAdapter keeps it
 * in a Serializable field, so it extends Serializable.
 */
public interface SelectionChangeCallback extends Serializable {
    void onSelectionChanged();
}
