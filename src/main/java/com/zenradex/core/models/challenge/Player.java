/*
 * A User taking part in a contest, adding a numeric status, a score and the XP reward for that
 * contest.
 */
package com.zenradex.core.models.challenge;

import com.zenradex.core.models.User;

public class Player extends User {
    private int status;
    private int score;
    private int rewardXp;

    public int getStatus() {
        return status;
    }

    public int getScore() {
        return score;
    }

    public int getRewardXp() {
        return rewardXp;
    }
}
