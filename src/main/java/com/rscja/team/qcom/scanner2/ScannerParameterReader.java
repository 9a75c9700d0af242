package com.rscja.team.qcom.scanner2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.rscja.deviceapi.entity.ScannerParameterEntity;
import com.rscja.scanner.utility.ScannerUtility;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks the keyboard helper app for its settings and waits up to 500 ms for its answer.
 */
class ScannerParameterReader {
    private static final String REQUEST_ACTION = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST";
    private static final String RESPONSE_ACTION = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE";

    /**
     * The answer's extras, or null for a null context or no answer.
     */
    ScannerParameterEntity read(Context context) {
        if (context == null) {
            return null;
        }
        final Intent[] answer = new Intent[1];
        final CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answer[0] = intent;
                latch.countDown();
            }
        };
        HandlerThread thread = new HandlerThread("ScannerParameterReader");
        thread.start();
        context.registerReceiver(receiver, new IntentFilter(RESPONSE_ACTION), null, new Handler(thread.getLooper()), Context.RECEIVER_EXPORTED);
        try {
            Intent request = new Intent(REQUEST_ACTION);
            request.setPackage(ScannerUtility.scanner_pkg);
            context.sendBroadcast(request);
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            context.unregisterReceiver(receiver);
            thread.quit();
        }
        if (answer[0] == null) {
            return null;
        }
        return new ScannerParameterEntity(answer[0].getExtras());
    }
}
