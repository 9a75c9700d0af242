/*
 * Runs the MTK device's built-in UHF readers against a simulated module reached through the
 * simulated JNI driver: the M775 authenticator, the e-paper block writer and the temperature,
 * contact-resistance and pressure sensor reader. setUp and tearDown clear the cached device info
 * and authenticator so each test chooses its implementation from the model property it sets. Each
 * test frees its reader at the end so the driver is closed for the next one.
 */
package com.rscja.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rscja.CWDeviceInfo;
import com.rscja.sim.RealClock;
import com.rscja.sim.SimulatedJniDriver;
import com.rscja.sim.SimulatedTag;
import com.rscja.sim.SimulatedUhfModule;
import com.rscja.team.mtk.custom.M775Authenticate_mtk;
import com.rscja.team.mtk.custom.UHFUartFoxconn_mtk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The MTK device's built-in UHF module readers, on the simulated module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class MtkReadersTest {
    static final String EPC1 = "E20000000000000000000001";
    static final String EPC2 = "E20000000000000000000002";

    private final Context context = RuntimeEnvironment.getApplication();
    private SimulatedUhfModule module;

    @Before
    public void setUp() {
        module = new SimulatedUhfModule();
        // Only this tag has authentication data and a sensor TID. The TID fields are stored
        // byte-swapped, so "3409" reads as 0x0934 and "F401" as 0x01F4, the 500 later asserted as
        // pressure.
        module.addTag(new SimulatedTag(EPC1).authentication("A1A2A3A4A5A6", "B1B2B3B4B5B6B7B8", "C1C2C3C4C5C6C7C8")
                // Ambient 23.56 (0x0934), contact resistance 10000 ohm (0x2710, 25.0), pressure 0x01F4.
                .tid("E280" + "3409" + "1027" + "F401" + "0000"));
        module.addTag(new SimulatedTag(EPC2));
        SimulatedJniDriver.attach(module);
        // The MTK model string is what makes the factories return the MTK implementations.
        ShadowSystemProperties.override("ro.cw.model", "mtk.6765.c72");
        resetSingletons();
    }

    @After
    public void tearDown() {
        ShadowSystemProperties.reset();
        resetSingletons();
    }

    /**
     * Both static caches must be cleared. Otherwise a value chosen under one model property would
     * carry into the next test, or into the second half of the first test.
     */
    private static void resetSingletons() {
        ReflectionHelpers.setStaticField(CWDeviceInfo.class, "deviceInfo", null);
        ReflectionHelpers.setStaticField(M775Authenticate.class, "instance", null);
    }

    @Test
    public void m775AuthenticationTakesTheMtkPath() {
        M775Authenticate reader = M775Authenticate.getDefault();
        // getDefault keeps the chosen implementation in the static "authenticator" field. Reading
        // that field back shows the MTK path was taken.
        assertEquals(M775Authenticate_mtk.getInstance(), ReflectionHelpers.getStaticField(M775Authenticate.class, "authenticator"));
        assertTrue(reader.init(context));
        M775Authenticate.AuthResult result = reader.UHFAuthenticate(1, 32, 96, EPC1);
        assertEquals("A1A2A3A4A5A6", result.getLabel());
        assertEquals("B1B2B3B4B5B6B7B8", result.getMessage());
        assertEquals("C1C2C3C4C5C6C7C8", result.getExtra());
        // EPC2 has no authentication data, so the result is null.
        assertNull(reader.UHFAuthenticate(1, 32, 96, EPC2));
        // The MTK driver has no authentication in inventory.
        assertFalse(reader.setInventoryMessageMode());
        reader.free();
        // The changed model property only takes effect after the caches are cleared. An
        // unrecognised model makes getDefault return null.
        resetSingletons();
        ShadowSystemProperties.override("ro.cw.model", "unknown.0000.x1");
        assertNull(M775Authenticate.getDefault());
    }

    @Test
    public void ePaperBlockWriteOnMtk() {
        UHFUartFoxconn_mtk reader = UHFUartFoxconn_mtk.getInstance();
        assertTrue(reader.init(context));
        assertTrue(reader.writeScreenBlockData("00000000", 1, 32, 96, EPC2, 0, 2, "C0DE"));
        assertEquals("C0DE", module.findTag(EPC2).getBank(SimulatedTag.BANK_USER));
        // The short form rejects "C0X" because it is not whole hex bytes.
        assertFalse(reader.writeScreenBlockData("00000000", 0, 2, "C0X"));
        reader.free();
    }

    @Test
    public void temperatureContactTemperatureAndPressureSensorTags() throws Exception {
        // Removes EPC2 so that both the single inventory and the first callback result come from
        // the sensor tag.
        module.getTags().remove(1);
        UHFTemperatureSensors reader = UHFTemperatureSensors.getInstance();
        assertTrue(reader.init(context));
        assertTrue(reader.enableEpcUserMode());
        // A French default locale uses a decimal comma, so any formatting or parsing that followed
        // the default locale would distort the decoded values. The finally block restores US.
        Locale.setDefault(Locale.FRANCE);
        try {
            UHFTemperatureSensors.TemperatureResult single = reader.inventorySingleTemperatureTag();
            assertEquals(23.56f, single.getAmbientTemperature(), 0.001);
            assertEquals(25.0f, single.getContactTemperature(), 0.01);
            assertEquals(500, single.getPressure());
            assertNull(single.getTagInfo().getTid());

            List<UHFTemperatureSensors.TemperatureResult> results = new CopyOnWriteArrayList<>();
            reader.setTemperatureCallback(results::add);
            assertTrue(reader.startInventoryTag());
            // Waits up to about ten seconds (1000 × 10 ms) for the first callback result and stops
            // waiting once one arrives.
            for (int i = 0; i < 1000 && results.isEmpty(); i++) {
                Thread.sleep(10);
            }
            reader.stopInventory();
            assertEquals(500, results.get(0).getPressure());
        } finally {
            Locale.setDefault(Locale.US);
            reader.free();
        }
    }
}
