/*
 * Mutable holder for one network name and password, both null until set and stored as given.
 */
package com.rscja.deviceapi.entity;

/**
 * The Wi-Fi network a reader joins.
 */
public class WifiConfig {
    private String ssid;
    private String password;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
