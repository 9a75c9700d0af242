/*
 * Reports how far an upgrade has got, as a whole percent per call.
 */
package com.rscja.deviceapi.interfaces;

public interface IUpgradeProgress {
    /**
     * How much of the image has been sent, 0 to 100.
     */
    void onProgress(int percent);
}
