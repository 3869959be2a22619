/*
 * Lets a Kotlin function act as an androidx Observer, so LiveData can call it through onChanged.
 * The kind field records which constructor was used, yet both branches of every method forward to
 * the same delegate. Equality and hash code come from the delegate, so a new wrapper around the
 * same function matches an existing one in equals-based lookups.
 */
package app.mqtt;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

/**
 * Observer adapter around a lambda; kind 0 wraps a {@link ConnectionStateListener},
 * any other kind wraps a plain {@link Function1}.
 */
public final class ListenerWrapper implements Observer {
    public final int kind;
    public final Object delegate;

    public ListenerWrapper(Function1 function) {
        this.kind = 1;
        this.delegate = function;
    }

    public ListenerWrapper(ConnectionStateListener listener) {
        this.kind = 0;
        this.delegate = listener;
    }

    @Override
    public final void onChanged(Object value) {
        switch (this.kind) {
            case 0:
                {
                    ((ConnectionStateListener) this.delegate).invoke(value);
                    return;
                }
            default:
                {
                    ((Function1) this.delegate).invoke(value);
                    return;
                }
        }
    }

    /**
     * Returns the delegate typed as Function1 for the equality check; both constructors store a
     * Function1.
     */
    public final Function1 getDelegate() {
        switch (this.kind) {
            case 0:
                return (ConnectionStateListener) this.delegate;
            default:
                return (Function1) this.delegate;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    boolean isObserver = obj instanceof Observer;
                    boolean result = false;
                    // Only another ListenerWrapper can be equal, and its delegate is compared
                    // through this delegate's own equals.
                    if (isObserver && obj instanceof ListenerWrapper) {
                        Function1 other = ((ListenerWrapper) obj).getDelegate();
                        result = this.delegate.equals(other);
                    }
                    return result;
                }
            default:
                {
                    boolean isObserver = obj instanceof Observer;
                    boolean result = false;
                    if (isObserver && obj instanceof ListenerWrapper) {
                        Function1 other = ((ListenerWrapper) obj).getDelegate();
                        result = this.delegate.equals(other);
                    }
                    return result;
                }
        }
    }

    @Override
    public final int hashCode() {
        switch (this.kind) {
            case 0:
                // Hashing the delegate keeps hashCode consistent with equals, which also compares
                // delegates.
                return this.delegate.hashCode();
            default:
                return this.delegate.hashCode();
        }
    }
}
