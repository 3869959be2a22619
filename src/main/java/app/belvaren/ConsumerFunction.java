/*
 * Wraps a consumer as a mapping function: apply passes each value to the consumer for its side
 * effect, then returns that same value unchanged.
 */
package app.belvaren;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public final class ConsumerFunction implements Function<Object, Object> {
    public final Consumer<Object> f;

    public ConsumerFunction(Consumer<Object> f) {
        this.f = f;
    }

    @Override
    public Object apply(Object x) throws Exception {
        f.accept(x);
        return x;
    }
}
