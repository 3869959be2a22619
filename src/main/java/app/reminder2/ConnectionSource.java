/*
 * Fixed set of three source values; only their names and declaration order are defined.
 */
package app.reminder2;

public enum ConnectionSource {
    LOCAL,
    REMOTE,
    CONNECTION;

    ConnectionSource() {
    }
}
