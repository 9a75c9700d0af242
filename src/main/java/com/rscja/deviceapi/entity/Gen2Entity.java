/*
 * Mutable holder for three Gen2 settings. All three start at 0 and the setters store any int, so
 * values outside the documented ranges reach whatever sends them.
 */
package com.rscja.deviceapi.entity;

/**
 * Gen2 air-interface settings: start Q, session (0..3) and inventoried target (0 = A, 1 = B).
 */
public class Gen2Entity {
    private int q;
    private int session;
    private int target;

    public int getQ() {
        return q;
    }

    public void setQ(int q) {
        this.q = q;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }
}
