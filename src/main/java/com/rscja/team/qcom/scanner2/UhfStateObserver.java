/*
 * Forwards changes to the UHF working settings key to an OnUhfWorkStateListener. On each change it
 * re-reads the current state through ScannerImpl.isUhfWorking and passes that boolean to the
 * listener on the Handler's thread.
 */
package com.rscja.team.qcom.scanner2;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.rscja.scanner.OnUhfWorkStateListener;

class UhfStateObserver extends ContentObserver {
    final ScannerImpl scanner;
    final OnUhfWorkStateListener listener;
    final Context context;

    UhfStateObserver(ScannerImpl sc, Handler handler, OnUhfWorkStateListener l, Context con) {
        super(handler);
        scanner = sc;
        listener = l;
        context = con;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (listener != null) {
            listener.uhfWorkState(scanner.isUhfWorking(context));
        }
    }
}
