/*
 * Reports the MTK model by delegating to DeviceConfiguration_qcom.getModel, so both platforms
 * share one naming rule.
 */
package com.rscja.team.mtk;

import com.rscja.team.qcom.DeviceConfiguration_qcom;

/**
 * Device settings that depend on the model. MTK devices name their model the same way.
 */
public class DeviceConfiguration_mtk {

    public static String getModel() {
        return DeviceConfiguration_qcom.getModel();
    }
}
