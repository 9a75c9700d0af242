/*
 * A checked exception that callers must catch or declare; neither constructor sets a cause.
 */
package com.rscja.deviceapi.exception;

public class LowBatteryException extends Exception {
    public LowBatteryException() {
    }

    public LowBatteryException(String message) {
        super(message);
    }
}
