package com.rscja.team.mtk.deviceapi;

/**
 * Stand-in for the MTK JNI driver, whose native library can't be had here. Its UHF calls have
 * the names and work of the QCOM driver's, on the same simulated module.
 */
public class DeviceAPI extends com.rscja.team.qcom.deviceapi.DeviceAPI {
    private static final DeviceAPI instance = new DeviceAPI();

    public static DeviceAPI getInstance() {
        return instance;
    }
}
