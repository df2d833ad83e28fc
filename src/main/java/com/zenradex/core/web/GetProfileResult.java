/*
 * Service result carrying one account's details as flat fields rather than a Profile: identity,
 * avatar, level, XP, achievements and connected services. Name and email are the only fields with
 * setters.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Achievement;

import java.util.ArrayList;
import java.util.List;

public class GetProfileResult extends ServiceResult {
    private int id;
    private String name;
    private String email;
    private boolean hasAvatar;
    private String avatarUrl;
    private int level;
    private int xp;
    private List<Achievement> achievements;
    private List<String> connectedServices;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean hasAvatar() {
        return hasAvatar;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getLevel() {
        return level;
    }

    public int getXp() {
        return xp;
    }

    public List<Achievement> getAchievements() {
        return achievements;
    }

    public List<String> getConnectedServices() {
        // Creates and keeps an empty list when the response had none, so callers never get null
        // and items they add stay on this result.
        if (connectedServices == null)
            connectedServices = new ArrayList<>();
        return connectedServices;
    }
}
