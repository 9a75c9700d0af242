/*
 * Runs one session against a simulated network reader. Three tags go into a simulated UHF module,
 * and a reader server is started on it with port 0 and reached through getPort(). The
 * RFIDWithUHFRxNetwork singleton then connects, sets and reads back power, inventories, writes one
 * tag's USER bank and reads it back, then disconnects. Results are printed rather than asserted.
 */
package com.rscja.example;

import com.rscja.deviceapi.RFIDWithUHFRxNetwork;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.sim.RealClock;
import com.rscja.sim.SimulatedReaderServer;
import com.rscja.sim.SimulatedTag;
import com.rscja.sim.SimulatedUhfModule;
import com.rscja.utility.TagUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's example, with Robolectric as the Android host: an Rx network reader (here the
 * simulated reader on 127.0.0.1) is connected, its power set and read back, its tags inventoried,
 * and one tag's USER bank written and read back. Run it with
 * mvn -B test -Dtest=RxNetworkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealClock.class)
public class RxNetworkExample {

    /**
     * Nothing is asserted, so only an exception fails this run; the printed lines are its result.
     */
    @Test
    public void run() throws Exception {
        SimulatedUhfModule module = new SimulatedUhfModule()
                .addTag(new SimulatedTag("E20000000000000000000001").tid("E2801160200074CF085E0A9B"))
                .addTag(new SimulatedTag("E20000000000000000000002").tid("E2003412013AFF0000000002").rssi(-48))
                .addTag(new SimulatedTag("300833B2DDD9014000000003").tid("E2806894000000000000AB03"));
        // try-with-resources closes the server after disconnect, and also when a step in between
        // throws.
        try (SimulatedReaderServer server = new SimulatedReaderServer(module, 0)) {
            RFIDWithUHFRxNetwork reader = RFIDWithUHFRxNetwork.getInstance();
            System.out.println("connect: " + reader.connect("127.0.0.1", server.getPort()));

            System.out.println("set power 26: " + reader.setPower(26) + ", power now " + reader.getPower());

            // In EPC-and-TID mode each inventoried tag also carries its TID, which the print below
            // shows for each tag.
            reader.setEPCAndTIDMode();
            reader.startInventoryTag();
            // The sleep sets how long the inventory runs; tags heard in these 300 ms are what
            // readTagFromBufferList returns.
            Thread.sleep(300);
            reader.stopInventory();
            // Each tag is heard many times; keep one of each.
            List<UHFTAGInfo> tags = new ArrayList<>();
            for (UHFTAGInfo tag : reader.readTagFromBufferList()) {
                TagUtility.insertSorted(tags, tag);
            }
            for (UHFTAGInfo tag : tags) {
                System.out.println("tag EPC " + tag.getEPC() + " TID " + tag.getTid() + " RSSI " + tag.getRssi());
            }

            String epc = "E20000000000000000000002";
            // The filter is bank 1 (EPC) from bit 32 for 96 bits, and 96 bits is the 24 hex digits
            // of epc. The write goes to bank 3 (USER) at word 0 for 2 words, and "CAFE0042" is 8
            // hex digits, which is 2 words of 16 bits.
            System.out.println("write USER of " + epc + ": " + reader.writeData("00000000", 1, 32, 96, epc, 3, 0, 2, "CAFE0042"));
            // readData takes the same values in another order: the area (bank 3, word 0, 2 words)
            // comes before the filter, so this reads back the two words just written.
            System.out.println("read USER: " + reader.readData("00000000", 3, 0, 2, epc, 1, 32, 96));
            reader.disconnect();
        }
    }
}
