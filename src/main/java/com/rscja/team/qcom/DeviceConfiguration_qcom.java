/*
 * Derives model-specific settings from the ro.cw.model system property. getModel reads the
 * property and turns it into "MODEL_CPU". builderBDConfiguration rejects an empty model; otherwise
 * it pairs the fixed BD_UART port with the model name, which getUart and getDeviceName return.
 */
package com.rscja.team.qcom;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.lang.reflect.Method;

/**
 * Device settings that depend on the model.
 */
public class DeviceConfiguration_qcom {
    /** The serial device of the BeiDou module. */
    private static final String BD_UART = "/dev/ttyHSL1";

    /**
     * Set only by builderBDConfiguration; an object made with plain new keeps both fields null.
     */
    private String uart;
    private String deviceName;

    /**
     * The BeiDou module's port and the device it is powered on; a device whose model is unknown
     * has none.
     */
    public static DeviceConfiguration_qcom builderBDConfiguration() throws ConfigurationException {
        String model = getModel();
        if (model.isEmpty()) {
            throw new ConfigurationException("unknown device model");
        }
        DeviceConfiguration_qcom config = new DeviceConfiguration_qcom();
        config.uart = BD_UART;
        config.deviceName = model;
        return config;
    }

    public String getUart() {
        return uart;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Model and CPU as "MODEL_CPU" (for example "C66_8953"), read from the "ro.cw.model" property
     * "platform.cpu.model". Empty when the property is missing or has fewer than three parts.
     */
    public static String getModel() {
        String value = "";
        try {
            // SystemProperties is hidden from the public SDK, so it is reached by reflection; any
            // failure leaves value empty.
            Method get = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
            value = (String) get.invoke(null, "ro.cw.model");
        } catch (Exception e) {
        }
        // A null result takes the same path as too few parts. split drops trailing empty parts, so
        // "a.b." has only 2 parts and gives "".
        String[] parts = value == null ? new String[0] : value.split("\\.");
        if (parts.length < 3) {
            return "";
        }
        // Only parts 1 and 2 count, in swapped order: "x.abc.def.g" gives "DEF_ABC".
        return parts[2].toUpperCase() + "_" + parts[1].toUpperCase();
    }
}
