/*
 * Holds global static state with no locking, so every reader in the process shares the flag and
 * the listener.
 */
package com.rscja;

/**
 * Research switch: with it on, a Bluetooth reader's raw log frames go to the log file and to the
 * listener.
 */
public class RDTest {
    public static boolean enabled = false;
    public static IRawData rawDataListener = null;

    public interface IRawData {
        void onData(byte[] data);
    }
}
