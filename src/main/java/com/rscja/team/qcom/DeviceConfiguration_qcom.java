package com.rscja.team.qcom;

import java.lang.reflect.Method;

/**
 * Device settings that depend on the model.
 */
public class DeviceConfiguration_qcom {

    /**
     * Model and CPU as "MODEL_CPU" (for example "C66_8953"), read from the "ro.cw.model" property
     * "platform.cpu.model". Empty when the property is missing or has fewer than three parts.
     */
    public static String getModel() {
        String value = "";
        try {
            Method get = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
            value = (String) get.invoke(null, "ro.cw.model");
        } catch (Exception e) {
        }
        String[] parts = value == null ? new String[0] : value.split("\\.");
        if (parts.length < 3) {
            return "";
        }
        return parts[2].toUpperCase() + "_" + parts[1].toUpperCase();
    }
}
