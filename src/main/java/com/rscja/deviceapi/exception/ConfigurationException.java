/*
 * A checked exception that callers must catch or declare; neither constructor sets a cause.
 */
package com.rscja.deviceapi.exception;

public class ConfigurationException extends Exception {
    public ConfigurationException() {
    }

    public ConfigurationException(String message) {
        super(message);
    }
}
