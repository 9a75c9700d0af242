/*
 * Replaces SystemClock.sleep for the tests that use this shadow. Library waits then take real
 * time, while Robolectric's paused clock moves forward by the same amount.
 */
package com.rscja.sim;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Test shadow: SystemClock.sleep really waits, then moves Robolectric's clock by the same amount.
 * The library's poll-until-timeout loops then wait for replies that come from other threads
 * (sockets, stand-in devices) as they would on a device, and the main looper keeps its clock.
 */
@Implements(SystemClock.class)
public class RealClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it. The clock then moves by
            // the full ms even when the sleep was cut short.
            Thread.currentThread().interrupt();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }
}
