/*
 * Wraps the settings bundle by reference, so changes made through getParameters show in this
 * entity as well.
 */
package com.rscja.deviceapi.entity;

import android.os.Bundle;

/**
 * The keyboard helper app's settings, as it reported them.
 */
public class ScannerParameterEntity {
    private final Bundle parameters;

    public ScannerParameterEntity(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }
}
