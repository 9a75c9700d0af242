/*
 * Receives the UHF module's work state; IScanner.setOnUhfWorkStateListener registers it.
 */
package com.rscja.scanner;

public interface OnUhfWorkStateListener {
    /**
     * True while the UHF module is inventorying.
     */
    void uhfWorkState(boolean isWorking);
}
