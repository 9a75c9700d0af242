/*
 * Immutable request for one output level. The constructor accepts any name and state, so values
 * outside the documented set pass through unchecked.
 */
package com.rscja.deviceapi.entity;

/**
 * The level to set on one output: name "GPO1".."GPO4", "WG_DATA0" or "WG_DATA1", state 0 or 1.
 */
public class GPOEntity {
    private String name;
    private int state;

    public GPOEntity(String name, int state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }
}
