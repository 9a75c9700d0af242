/*
 * Fetches the scanner settings from the keyboard helper app by a request-and-response broadcast. A
 * receiver for the response is registered first, then the request goes out, and the calling thread
 * blocks on a latch that the receiver releases. The receiver is always unregistered before the
 * method returns.
 */
package com.rscja.team.qcom.scanner2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
    /**
     * The answer's extras, or null for a null context or no answer.
     */
    ScannerParameterEntity read(Context context) {
        if (context == null) {
            return null;
        }
        // A one-element array lets the anonymous receiver hand the intent back to this method. The
        // latch's countDown and await order the write on the handler thread before the read below.
        final Intent[] answer = new Intent[1];
        final CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answer[0] = intent;
                latch.countDown();
            }
        };
        // The receiver runs on its own looper thread. A caller on the main thread that is blocked
        // in await can therefore still have the answer delivered.
        HandlerThread thread = new HandlerThread("ScannerParameterReader");
        thread.start();
        IntentFilter filter = new IntentFilter(ScannerImpl.ACTION_SCAN_KEYBOARD_HELPER_PARAM_RESPONSE);
        Handler handler = new Handler(thread.getLooper());
        // From API 34 a receiver registered at runtime must declare whether it is exported.
        // EXPORTED is needed to get the other app's broadcast. On older versions the permission
        // string admits only senders that hold it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, "com.rscja.scanner.barcode", handler);
        }
        try {
            Intent request = new Intent(ScannerImpl.ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST);
            request.setPackage(ScannerUtility.scanner_pkg);
            context.sendBroadcast(request);
            // The await result is ignored: on timeout answer[0] stays null and the method returns
            // null.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path. An answer that arrives after this point is lost.
            context.unregisterReceiver(receiver);
            thread.quit();
        }
        if (answer[0] == null) {
            return null;
        }
        return new ScannerParameterEntity(answer[0].getExtras());
    }
}
