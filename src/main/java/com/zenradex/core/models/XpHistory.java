/*
 * Holds a single XP amount, the element type of Profile's XP history list.
 */
package com.zenradex.core.models;

public class XpHistory {
    private int xp;

    public int getXp() {
        return xp;
    }
}
