package com.rscja.sim;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for this machine's serial device files (such as /dev/ttyS1), which can't be had here:
 * each path is wired to a simulated device. The serial driver stand-ins (HardwareInterface_qcom,
 * SerialPort) open their paths here.
 */
public class SimulatedSerialPorts {

    /** What sits at the far end of a serial line. */
    public interface Device {
        void write(byte[] data);

        /** What the device sent since the last read, or null when nothing. */
        byte[] read();
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<>();

    public static void attach(String path, Device device) {
        devices.put(path, device);
    }

    /** Wires the simulated UHF module to path. */
    public static void attach(String path, SimulatedUhfModule module) {
        attach(path, deviceOf(module));
    }

    /** The simulated UHF module as the far end of a line: it takes frames and gives its replies. */
    public static Device deviceOf(SimulatedUhfModule module) {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        module.setLink(new SimulatedUhfModule.Link() {
            @Override
            public void write(byte[] frame) {
                synchronized (sent) {
                    sent.write(frame, 0, frame.length);
                }
            }
        });
        return new Device() {
            @Override
            public void write(byte[] data) {
                module.receive(data);
            }

            @Override
            public byte[] read() {
                synchronized (sent) {
                    if (sent.size() == 0) {
                        return null;
                    }
                    byte[] data = sent.toByteArray();
                    sent.reset();
                    return data;
                }
            }
        };
    }

    public static void detach(String path) {
        devices.remove(path);
    }

    /** The device at path, or null when nothing is attached there. */
    public static Device open(String path) {
        return devices.get(path);
    }
}
