/*
 * Immutable pair of an input name and its level. The constructor does not check that the state is
 * 0 or 1.
 */
package com.rscja.deviceapi.entity;

/**
 * The level of one input, 0 or 1.
 */
public class GPIStateEntity {
    private String name;
    private int state;

    public GPIStateEntity(String name, int state) {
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
