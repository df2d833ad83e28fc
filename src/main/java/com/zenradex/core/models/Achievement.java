/*
 * Holds one achievement's display data and unlock state through getters only. No field is assigned
 * in this class, so a default-built instance has zero, false and null values until filled from
 * outside.
 */
package com.zenradex.core.models;

import java.util.Date;

public class Achievement {
    private int id;
    private String title;
    private String description;
    private String color;
    private int points;
    private boolean isUnlocked;
    private Date unlockDate;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public int getPoints() {
        return points;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public Date getUnlockDate() {
        return unlockDate;
    }
}
