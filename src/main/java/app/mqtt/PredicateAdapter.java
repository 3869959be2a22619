/*
 * Wraps a Kotlin entry lambda as a java.util.function.Predicate so it can be passed to calls such
 * as Collection.removeIf. Kind 2 casts the delegate to ExpiredEntryRemover, and every other kind
 * casts it to StaleEntryFilter; each returns the lambda's Boolean result.
 */
package app.mqtt;

import java.util.function.Predicate;

import kotlin.jvm.internal.Lambda;

public final class PredicateAdapter implements Predicate {
    public final int kind;
    public final Lambda delegate;

    /**
     * Arguments come as delegate then kind, the reverse of field order. A delegate whose class
     * doesn't match kind throws ClassCastException in test.
     */
    public PredicateAdapter(Lambda delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                return ((Boolean) ((StaleEntryFilter) this.delegate).invoke(obj)).booleanValue();
            case 1:
                return ((Boolean) ((StaleEntryFilter) this.delegate).invoke(obj)).booleanValue();
            case 2:
                return ((Boolean) ((ExpiredEntryRemover) this.delegate).invoke(obj)).booleanValue();
            default:
                return ((Boolean) ((StaleEntryFilter) this.delegate).invoke(obj)).booleanValue();
        }
    }
}
