/*
 * Tests BDNavigationImpl against a SimulatedGnssModule attached to the BD UART of the device
 * configuration that the model property selects. setUp picks that configuration and attaches the
 * module to its port. It then registers a listener that queues satellite lists and records speeds,
 * and opens the navigation. Each test writes NMEA sentences through the module and checks what the
 * library parsed from them. tearDown closes the navigation before detaching the port.
 */
package com.rscja.deviceapi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.BDNavigation;
import com.rscja.deviceapi.entity.BDLocation;
import com.rscja.deviceapi.entity.SatelliteEntity;
import com.rscja.sim.Poll;
import com.rscja.sim.SimulatedGnssModule;
import com.rscja.sim.SimulatedSerialPorts;
import com.rscja.team.qcom.DeviceConfiguration_qcom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * BeiDou positioning from the NMEA sentences of the simulated module on the device's BD port.
 */
@RunWith(RobolectricTestRunner.class)
public class BDNavigationTest {
    private final SimulatedGnssModule module = new SimulatedGnssModule();
    /**
     * Satellite lists arrive on the library's reading thread, and a blocking queue lets the test
     * thread wait for them there.
     */
    private final BlockingQueue<ArrayList<SatelliteEntity>> parsed = new LinkedBlockingQueue<>();
    private final List<Double> speeds = new ArrayList<>();
    private String uart;
    private BDNavigationImpl navigation;

    @Before
    public void setUp() throws Exception {
        // Must be set before getUart() and open(). The last test shows that without a model,
        // open() finds no port.
        ShadowSystemProperties.override("ro.cw.model", "qualcomm.8953.c66");
        uart = DeviceConfiguration_qcom.builderBDConfiguration().getUart();
        SimulatedSerialPorts.attach(uart, module);
        navigation = new BDNavigationImpl();
        navigation.addBDStatusListener(new BDNavigation.BDStatusListener() {
            public void onBDSatelliteLocating() {
            }

            public void onBDSatelliteChanged(ArrayList<SatelliteEntity> satellites) {
                parsed.add(satellites);
            }

            public void onBDSatelliteViewChanged(int count) {
            }

            public void onBDSatelliteUsedChanged(int count) {
            }

            public void onBDSatelliteFIX(int usedCount) {
            }

            public void onSpeed(double speed) {
                speeds.add(speed);
            }
        });
        assertTrue(navigation.open());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    }

    @After
    public void tearDown() {
        // Closes the navigation before the module is detached from its port, then resets the
        // property so the override does not reach other tests.
        navigation.close();
        SimulatedSerialPorts.detach(uart);
        ShadowSystemProperties.reset();
    }

    /**
     * Sends the sentences and waits up to five seconds for the next satellite list. poll returns
     * null if none arrives in time.
     */
    private ArrayList<SatelliteEntity> receive(String sentences) throws InterruptedException {
        module.send(sentences);
        return parsed.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void positionSatellitesSpeedAndTimeFromNmea() throws Exception {
        // The position follows NMEA ddmm.mmmm. 3015.1234 N is 30 + 15.1234/60 = 30.252057 degrees,
        // and 12010.5678 E is 120 + 10.5678/60 = 120.176130. GGA gives 8 satellites used and an
        // altitude of 545.4, and GSV gives 11 in view.
        ArrayList<SatelliteEntity> satellites = receive(
                "$GNRMC,123519.00,A,3015.1234,N,12010.5678,E,10.0,0.0,140126,,,A*71\r\n"
                        + "$BDGGA,123519.00,3015.1234,N,12010.5678,E,1,08,0.9,545.4,M,46.9,M,,*77\r\n"
                        + "$BDGSV,3,2,11,36,28,253,,26,24,210,17,72,20,034,23*54\r\n"
                        + "$GNZDA,123520.00,15,12,2026,00,00*7E\r\n");

        BDLocation location = navigation.getLastLocation();
        assertEquals(30.252057, location.getLatitude(), 1e-6);
        assertEquals(120.176130, location.getLongitude(), 1e-6);
        assertEquals(545.4, location.getAltitude(), 1e-9);
        assertEquals(8, navigation.getLastSatelliteUCount());
        assertEquals(11, navigation.getLastsatelliteVCount());
        // The GSV sentence lists three satellites, with satellite 36's signal field empty. Yet the
        // list holds two entries, the second being 72 at signal 23.
        assertEquals(2, satellites.size());
        assertEquals("72", satellites.get(1).getNumber());
        assertEquals("23", satellites.get(1).getSignal());
        // RMC's 10.0 knots reach onSpeed as 10.0 × 1.852 = 18.52 km/h.
        assertEquals(List.of(18.52), speeds);
        // The seconds of this time are 20, so it is taken from the ZDA sentence rather than the
        // RMC time one second earlier.
        assertEquals(1797338120000L, navigation.getLastUTCDateTime().getTime());
    }

    @Test
    public void satelliteCountsWithoutAStatusListener() throws Exception {
        // Replaces the setUp instance with one that has no status listener. With no callback to
        // wait on, Poll.until watches the count instead.
        navigation.close();
        navigation = new BDNavigationImpl();
        assertTrue(navigation.open());
        module.send("$BDGGA,123519.00,3015.1234,N,12010.5678,E,1,08,0.9,545.4,M,46.9,M,,*77\r\n"
                + "$BDGSV,3,2,11,36,28,253,,26,24,210,17,72,20,034,23*54\r\n");
        Poll.until(() -> navigation.getLastSatelliteUCount() == 8);
        assertEquals(8, navigation.getLastSatelliteUCount());
        assertEquals(11, navigation.getLastsatelliteVCount());
    }

    @Test
    public void sentencesRunTogetherOnOneLineAreSkipped() throws Exception {
        // The GGA sentence has no CRLF, so it and the RMC sentence arrive as one line, and neither
        // yields a location. The result of receive() is ignored.
        receive("$BDGGA,123519.00,3015.1234,N,12010.5678,E,1,08,0.9,545.4,M,46.9,M,,*77"
                + "$GNRMC,123519.00,A,3015.1234,N,12010.5678,E,10.0,0.0,140126,,,A*71\r\n");
        assertNull(navigation.getLastLocation());
    }

    @Test
    public void noPortWithoutADeviceConfiguration() {
        navigation.close();
        // With the model property cleared, open() on a fresh instance returns false.
        ShadowSystemProperties.override("ro.cw.model", "");
        assertFalse(new BDNavigationImpl().open());
    }
}
