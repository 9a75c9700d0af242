/*
 * Carries one flag, false until set, for switching fast inventory on or off.
 */
package com.rscja.deviceapi.entity;

/**
 * Fast inventory switch.
 */
public class FastInventoryEntity {
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
