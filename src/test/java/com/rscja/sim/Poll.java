/*
 * Retries a condition every 10 ms, at most 1000 times, idling the main looper between tries.
 */
package com.rscja.sim;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: waits up to 10 s for what the library delivers from its own threads, running the
 * main looper meanwhile so that callbacks posted there arrive too.
 */
public class Poll {

    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that is already true returns at once.
        // After 1000 tries the method returns without failing and leaves the verdict to the
        // caller's assertions.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
