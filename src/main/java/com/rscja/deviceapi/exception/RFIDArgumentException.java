/*
 * A checked exception for rejected arguments; neither constructor sets a cause.
 */
package com.rscja.deviceapi.exception;

public class RFIDArgumentException extends Exception {
    public RFIDArgumentException() {
    }

    public RFIDArgumentException(String message) {
        super(message);
    }
}
