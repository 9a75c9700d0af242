/*
 * Fluent settings object that describes how a tag record is parsed. Every setter returns this for
 * chaining, and the fields start at null or false.
 */
package com.rscja.deviceapi.entity;

/**
 * How a tag record is laid out: the inventory options and mode it was read with, and whether an
 * antenna byte ends it.
 */
public class TagInfoRule {
    private InventoryParameter inventoryParameter;
    private InventoryModeEntity inventoryModeEntity;
    private boolean BLEDevice;
    /**
     * containAnt is false by default, so a record is treated as having no antenna byte unless it
     * is set.
     */
    private boolean containAnt;

    public InventoryParameter getInventoryParameter() {
        return inventoryParameter;
    }

    /**
     * Null until set, so a parser must check it before reading the result options.
     */
    public TagInfoRule setInventoryParameter(InventoryParameter inventoryParameter) {
        this.inventoryParameter = inventoryParameter;
        return this;
    }

    public InventoryModeEntity getInventoryModeEntity() {
        return inventoryModeEntity;
    }

    public TagInfoRule setInventoryModeEntity(InventoryModeEntity inventoryModeEntity) {
        this.inventoryModeEntity = inventoryModeEntity;
        return this;
    }

    /**
     * A BLE reader marks the antenna byte by the record's length, so containAnt is not read.
     */
    public boolean isBLEDevice() {
        return BLEDevice;
    }

    public TagInfoRule setBLEDevice(boolean BLEDevice) {
        this.BLEDevice = BLEDevice;
        return this;
    }

    public boolean isContainAnt() {
        return containAnt;
    }

    public TagInfoRule setContainAnt(boolean containAnt) {
        this.containAnt = containAnt;
        return this;
    }
}
