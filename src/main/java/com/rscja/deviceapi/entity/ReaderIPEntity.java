/*
 * Mutable holder for a reader's address and port. Strings start null and the port starts at 0.
 */
package com.rscja.deviceapi.entity;

/**
 * An IP end point of a reader: address, port, mask and gateway.
 */
public class ReaderIPEntity {
    private String ip;
    /**
     * Stored as an int with no check, so values outside 0..65535 are not rejected here.
     */
    private int port;
    private String subnetMask;
    private String gateway;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
}
