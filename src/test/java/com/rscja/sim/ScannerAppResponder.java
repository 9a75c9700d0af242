/*
 * Registers one receiver for the scanner app's actions, with a handler on its own HandlerThread so
 * that every onReceive runs there. Set actions fill its map and bundle. Request actions send back
 * a reply broadcast built from them. stop() must be called to unregister the receiver and end the
 * thread.
 */
package com.rscja.sim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Test stand-in for the keyboard helper app: keeps the zebra parameters and the settings (output
 * mode, prefix) that the library sends it, and answers a zebra parameter query and a settings
 * request from them, and an image request with the given bytes, from its own thread as another
 * app would.
 */
public class ScannerAppResponder extends BroadcastReceiver {
    /**
     * Every onReceive runs on this thread, so the map and the bundle are only touched here.
     */
    private final HandlerThread thread = new HandlerThread("ScannerApp");
    private final byte[] image;
    private final Map<Integer, Integer> zebraParameters = new HashMap<>();
    private final Bundle settings = new Bundle();

    public ScannerAppResponder(Context context, byte[] image) {
        this.image = image;
        thread.start();
        IntentFilter filter = new IntentFilter("com.rscja.scanner.action.SCAN_ZEBRA_PARAM_GET");
        filter.addAction("com.rscja.scanner.action.SCAN_ZEBRA_PARAM_SET");
        filter.addAction("com.rscja.scanner.action.REQUEST_LAST_DEC_IMAGE");
        filter.addAction("com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST");
        filter.addAction("com.rscja.scanner.action.OUTPUT_BARCODE_RFID");
        filter.addAction("com.rscja.scanner.action.PREFIX_CHARACTER_BARCODE_RFID");
        // A handler on the thread's looper delivers broadcasts there rather than on the main
        // thread. RECEIVER_EXPORTED lets broadcasts from outside the app reach the receiver.
        context.registerReceiver(this, filter, null, new Handler(thread.getLooper()), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.rscja.scanner.action.SCAN_ZEBRA_PARAM_SET":
                // Both the id and the value default to 0 when their extra is missing. A later set
                // for the same id replaces the earlier value.
                zebraParameters.put(intent.getIntExtra("paramId", 0), intent.getIntExtra("paramValue", 0));
                break;
            case "com.rscja.scanner.action.SCAN_ZEBRA_PARAM_GET":
                Intent reply = new Intent("com.rscja.scanner.barcode.ZEBRA_PARAMETER_RESPONSE");
                Integer value = zebraParameters.get(intent.getIntExtra("paramId", 0));
                // An unknown id still gets a reply, but without paramValue, which the test sees as
                // -1.
                if (value != null) {
                    reply.putExtra("paramValue", value);
                }
                context.sendBroadcast(reply);
                break;
            case "com.rscja.scanner.action.REQUEST_LAST_DEC_IMAGE":
                context.sendBroadcast(new Intent("com.rscja.scanner.action.GET_LAST_DEC_IMAGE")
                        .putExtra("imageData", image));
                break;
            case "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST":
                context.sendBroadcast(new Intent("com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE")
                        .putExtras(settings));
                break;
            default:
                // OUTPUT and PREFIX broadcasts land here. Their extras are merged, so a later key
                // overwrites an earlier one and the settings reply carries all of them.
                settings.putAll(intent.getExtras());
        }
    }

    public void stop(Context context) {
        // Unregisters first so no broadcast is handed to a thread that is quitting.
        context.unregisterReceiver(this);
        thread.quit();
    }
}
