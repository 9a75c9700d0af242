/*
 * Mutable holder for a reader's network settings. Addresses are plain strings with no parsing or
 * format check.
 */
package com.rscja.deviceapi.entity;

/**
 * A reader's IP settings; with DHCP on, the address is assigned by the network.
 */
public class ReaderIP {
    private String ip;
    private String gateway;
    private String subnetMask;
    private String dns1;
    /**
     * Starts false, so a new instance means a static address until setDHCP(true) is called.
     */
    private boolean DHCP;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public boolean isDHCP() {
        return DHCP;
    }

    public void setDHCP(boolean DHCP) {
        this.DHCP = DHCP;
    }
}
