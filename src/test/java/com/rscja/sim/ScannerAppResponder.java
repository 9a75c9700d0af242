package com.rscja.sim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Test stand-in for the keyboard helper app's replies: answers a zebra parameter query with ten
 * times its id, an image request with the given bytes and a settings request with its extras, from
 * its own thread as another app would.
 */
public class ScannerAppResponder extends BroadcastReceiver {
    private final HandlerThread thread = new HandlerThread("ScannerApp");
    private final byte[] image;

    public ScannerAppResponder(Context context, byte[] image) {
        this.image = image;
        thread.start();
        IntentFilter filter = new IntentFilter("com.rscja.scanner.action.SCAN_ZEBRA_PARAM_GET");
        filter.addAction("com.rscja.scanner.action.REQUEST_LAST_DEC_IMAGE");
        filter.addAction("com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST");
        context.registerReceiver(this, filter, null, new Handler(thread.getLooper()), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.rscja.scanner.action.SCAN_ZEBRA_PARAM_GET":
                context.sendBroadcast(new Intent("com.rscja.scanner.barcode.ZEBRA_PARAMETER_RESPONSE")
                        .putExtra("paramValue", intent.getIntExtra("paramId", 0) * 10));
                break;
            case "com.rscja.scanner.action.REQUEST_LAST_DEC_IMAGE":
                context.sendBroadcast(new Intent("com.rscja.scanner.action.GET_LAST_DEC_IMAGE")
                        .putExtra("imageData", image));
                break;
            default:
                context.sendBroadcast(new Intent("com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE")
                        .putExtra("outputMode", 2));
        }
    }

    public void stop(Context context) {
        context.unregisterReceiver(this);
        thread.quit();
    }
}
