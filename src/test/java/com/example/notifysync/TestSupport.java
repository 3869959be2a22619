/*
 * Polls a condition while draining the main looper, so results that background threads post there
 * reach their observers and listeners during a test.
 */
package com.example.notifysync;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Shared by the tests: waits for work that other threads hand to the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling runs every task already queued on Robolectric's paused main looper; without
            // it, posted callbacks would never run and the condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            // The condition is checked before the deadline, so even a timeout of 0 gives it one
            // try.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
