/*
 * Describes one challenge between a player and an opponent in a course, with last update and
 * expiry times that WebService's date adapter reads as epoch milliseconds.
 */
package com.zenradex.core.models.challenge;

import java.util.Date;

public class Contest {
    private int id;
    private int courseId;
    private Player player;
    private Player opponent;
    private Date lastUpdate;
    private Date expireDate;
    /**
     * Transient, so Gson neither reads nor writes it; it is a client-side mark set through
     * setIsUpdated.
     */
    private transient boolean isUpdated;

    public int getId() {
        return id;
    }

    public int getCourseId() {
        return courseId;
    }

    public Player getPlayer() {
        return player;
    }

    public Player getOpponent() {
        return opponent;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }
}
