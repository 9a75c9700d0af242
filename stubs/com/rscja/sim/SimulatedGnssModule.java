package com.rscja.sim;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the BeiDou/GNSS module at the far end of its serial line, which can't be had here:
 * it acknowledges each configuration command ($CFG...) with OK and sends on the NMEA sentences it
 * is given.
 */
public class SimulatedGnssModule implements SimulatedSerialPorts.Device {
    private final StringBuilder output = new StringBuilder();

    /** Sends sentences (each ending in CRLF) to the reader. */
    public synchronized void send(String sentences) {
        output.append(sentences);
    }

    @Override
    public synchronized void write(byte[] data) {
        // Any $CFG command gets $OK unparsed and unapplied; all other writes are dropped.
        if (new String(data, StandardCharsets.US_ASCII).startsWith("$CFG")) {
            output.append("$OK\r\n");
        }
    }

    @Override
    public synchronized byte[] read() {
        if (output.length() == 0) {
            return null;
        }
        byte[] data = output.toString().getBytes(StandardCharsets.US_ASCII);
        output.setLength(0);
        return data;
    }
}
