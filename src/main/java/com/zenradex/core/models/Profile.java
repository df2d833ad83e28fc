/*
 * Holds a user's public profile as parsed from service results: the base User fields plus XP,
 * follower counts, whether the viewer follows this user, and lists of course skills, badges and XP
 * history.
 */
package com.zenradex.core.models;

import java.util.List;

public class Profile extends User {
    private int xp;
    private int followers;
    private int following;
    private boolean isFollowing;
    private List<UserCourse> skills;
    private List<Achievement> badges;
    private List<XpHistory> xpHistory;

    public int getXp() {
        return xp;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public int getFollowing() {
        return following;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public List<UserCourse> getSkills() {
        return skills;
    }

    /**
     * Linear search of skills by course id; returns null when skills is null or nothing matches,
     * and the first match when ids repeat.
     */
    public UserCourse getSkill(int courseId) {
        if (skills == null)
            return null;
        for (UserCourse skill : skills) {
            if (skill.getId() == courseId)
                return skill;
        }
        return null;
    }

    public List<Achievement> getBadges() {
        return badges;
    }

    public List<XpHistory> getXpHistory() {
        return xpHistory;
    }
}
