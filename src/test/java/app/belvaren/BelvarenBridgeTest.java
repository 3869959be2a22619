/*
 * Tests SingleToFlowable, which turns a HiveMQ FlowableWithSingle into a plain Flowable of its
 * items plus a CompletableFuture for its single value, reached through pendingFuture. A
 * hand-driven Source records demand and cancellation and lets each test push signals directly. The
 * first test checks that items pass through with their demand, that the single completes the
 * future and that pendingFuture is cleared afterwards. The second test checks each way the stream
 * or the future can end early.
 */
package app.belvaren;

import static org.junit.Assert.*;

import com.hivemq.client.rx.FlowableWithSingle;
import com.hivemq.client.rx.reactivestreams.WithSingleSubscriber;

import io.reactivex.subscribers.TestSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class BelvarenBridgeTest {

    /** A HiveMQ FlowableWithSingle driven by hand, recording requests and cancels. */
    static final class Source extends FlowableWithSingle<Object, Object> {
        WithSingleSubscriber<? super Object, ? super Object> subscriber;
        long requested;
        boolean cancelled;

        @Override
        protected void subscribeActual(Subscriber<? super Object> s) {
            // Throwing here proves that the bridge subscribes only through subscribeBoth, since
            // any plain subscribe would fail the test.
            throw new UnsupportedOperationException("the bridge subscribes to both");
        }

        @Override
        protected void subscribeBothActual(WithSingleSubscriber<? super Object, ? super Object> s) {
            subscriber = s;
            s.onSubscribe(new Subscription() {
                // Requests add up, so requested ends as the total demand the bridge passed on.
                public void request(long n) { requested += n; }
                public void cancel() { cancelled = true; }
            });
        }
    }

    private static Throwable failure(CompletableFuture<Object> future) throws InterruptedException {
        try {
            future.get();
            // null marks normal completion. A cancelled future throws CancellationException out of
            // this helper instead.
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        }
    }

    @Test
    public void bridgeStreamsItemsAndSettlesTheFutureWithTheSingle() throws Exception {
        // The single passes HiveMQ's own mapSingle with ConsumerFunction, the side effect of doOnSingle.
        List<Object> singles = new ArrayList<>();
        Source source = new Source();
        SingleToFlowable<Object> bridge = new SingleToFlowable<>(source.mapSingle(new ConsumerFunction(singles::add)));
        CompletableFuture<Object> future = bridge.pendingFuture.get();
        TestSubscriber<Object> items = bridge.test(2);
        // test(2) asks for two items, and the bridge is expected to pass that demand straight to
        // the source.
        assertEquals(2, source.requested);
        source.subscriber.onNext("a");
        source.subscriber.onSingle("connack");
        source.subscriber.onNext("b");
        source.subscriber.onComplete();
        items.assertValues("a", "b").assertComplete();
        assertEquals("connack", future.get());
        assertEquals(List.of("connack"), singles);
        assertNull(bridge.pendingFuture.get());
    }

    @Test
    public void cancellingEitherSideCancelsTheUpstreamAndEndsWithoutSingleSettleTheFuture() throws Exception {
        Source[] sources = {new Source(), new Source(), new Source(), new Source()};
        List<SingleToFlowable<Object>> bridges = new ArrayList<>();
        List<CompletableFuture<Object>> futures = new ArrayList<>();
        List<TestSubscriber<Object>> items = new ArrayList<>();
        for (Source source : sources) {
            bridges.add(new SingleToFlowable<>(source));
            futures.add(bridges.get(bridges.size() - 1).pendingFuture.get());
            items.add(bridges.get(bridges.size() - 1).test());
        }
        // Case 0 cancels the item stream. Case 1 cancels the future, then sends a single that must
        // be ignored. Case 2 fails with an error, and case 3 completes without any single.
        items.get(0).cancel();
        assertTrue(sources[0].cancelled && futures.get(0).isCancelled());
        assertTrue(futures.get(1).cancel(false));
        sources[1].subscriber.onSingle("late");
        assertTrue(sources[1].cancelled && futures.get(1).isCancelled());

        IllegalStateException boom = new IllegalStateException("boom");
        sources[2].subscriber.onError(boom);
        items.get(2).assertError(boom);
        assertSame(boom, failure(futures.get(2)));
        sources[3].subscriber.onComplete();
        items.get(3).assertNoValues().assertComplete();
        // Completing without ever emitting a single fails the future with NoSuchElementException
        // instead of leaving it pending.
        assertTrue(failure(futures.get(3)) instanceof NoSuchElementException);
        // Terminal signals that come from upstream need no cancel sent back to it.
        assertFalse(sources[2].cancelled || sources[3].cancelled);
    }
}
