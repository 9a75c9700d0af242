/*
 * Maps each simulated device to a descriptor counting up from 3 and never reused; send and receive
 * return false or null once closeSerail drops it.
 */
package com.rscja.team.qcom.deviceapi;

import com.rscja.sim.SimulatedSerialPorts;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the hardware driver's JNI interface (serial ports and function power), whose
 * native library can't be had here. A port opens when a simulated device is attached at its path
 * (SimulatedSerialPorts); the functions it powers are only recorded.
 */
public class HardwareInterface_qcom {

    public enum FunctionEnum {
        A4232
    }

    private static final HardwareInterface_qcom instance = new HardwareInterface_qcom();
    private final Map<Integer, SimulatedSerialPorts.Device> ports = new ConcurrentHashMap<>();
    private final Set<FunctionEnum> powered = EnumSet.noneOf(FunctionEnum.class);
    private int nextFd = 3;

    public static HardwareInterface_qcom getInstance() {
        return instance;
    }

    /** A descriptor of 0 or more, or -1 when nothing is attached at path. */
    public synchronized int openSerail(String path, int baudRate) {
        SimulatedSerialPorts.Device device = SimulatedSerialPorts.open(path);
        if (device == null) {
            return -1;
        }
        ports.put(nextFd, device);
        return nextFd++;
    }

    public boolean send(int fd, byte[] data) {
        SimulatedSerialPorts.Device device = ports.get(fd);
        if (device == null) {
            return false;
        }
        device.write(data);
        return true;
    }

    /** What arrived, or null at once when nothing did. */
    public byte[] receive(int fd) {
        SimulatedSerialPorts.Device device = ports.get(fd);
        return device == null ? null : device.read();
    }

    public void closeSerail(int fd) {
        ports.remove(fd);
    }

    public synchronized boolean init(FunctionEnum function, int baudRate) {
        return powered.add(function);
    }

    public synchronized boolean free(FunctionEnum function) {
        return powered.remove(function);
    }
}
