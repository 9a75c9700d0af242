/*
 * Checks how CWDeviceInfo derives the team, model, platform and CPU from the ro.cw.model property.
 * Each case overrides the property and clears the cached static instance, so that getDeviceInfo
 * parses the property again instead of returning the first result.
 */
package com.rscja;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CWDeviceInfoTest {

    private static CWDeviceInfo read(String model) {
        ShadowSystemProperties.override("ro.cw.model", model);
        // getDeviceInfo caches its result in this static field. Without the reset, the second read
        // would still return the first model.
        ReflectionHelpers.setStaticField(CWDeviceInfo.class, "deviceInfo", null);
        return CWDeviceInfo.getDeviceInfo();
    }

    @After
    public void tearDown() {
        // Clears the cache so that later tests do not inherit a model from this one.
        ReflectionHelpers.setStaticField(CWDeviceInfo.class, "deviceInfo", null);
    }

    @Test
    public void teamAndModelFromProperty() {
        // "mtk.6765.c72" gives team MTK, platform "mtk" and model "C72" (upper-cased). ModelAndCpu
        // joins the model and CPU as "C72_6765".
        CWDeviceInfo mtk = read("mtk.6765.c72");
        assertEquals(CWDeviceInfo.TEAM_MTK, mtk.getTeam());
        assertEquals("C72", mtk.getModel());
        assertEquals("mtk", mtk.getPlatform());
        assertEquals("C72_6765", mtk.getModelAndCpu());

        CWDeviceInfo qcom = read("qualcomm.8953.c66");
        assertEquals(CWDeviceInfo.TEAM_QCOM, qcom.getTeam());
        assertEquals("C66_8953", qcom.getModelAndCpu());
    }

    @Test
    public void missingPropertyMeansQcomAndUnknownModelNoTeam() {
        // An empty property falls back to QCOM. An unrecognised platform such as "x" gives team 0.
        assertEquals(CWDeviceInfo.TEAM_QCOM, read("").getTeam());
        assertEquals(0, read("x.1.zz9").getTeam());
    }
}
