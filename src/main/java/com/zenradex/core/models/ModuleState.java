/*
 * Immutable holder for one of the LOCKED, COMPLETED or CURRENT codes; the constructor stores
 * whatever int it gets.
 */
package com.zenradex.core.models;

public class ModuleState {
    public static final int LOCKED = 0;
    public static final int COMPLETED = 1;
    public static final int CURRENT = 2;

    private final int state;

    public ModuleState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
