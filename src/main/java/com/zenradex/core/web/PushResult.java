/*
 * Service result with XP and level values from the response.
 */
package com.zenradex.core.web;

public class PushResult extends ServiceResult {
    private int xp;
    private int level;

    public int getXp() {
        return xp;
    }

    public int getLevel() {
        return level;
    }
}
