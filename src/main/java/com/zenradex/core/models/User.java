/*
 * Base identity record shared by Profile and Player: id, name, email, an alternate name, avatar
 * flag and URL, and a level, mostly with plain setters.
 */
package com.zenradex.core.models;

public class User {
    private int id;
    private String name;
    private String email;
    private String alternateName;
    /**
     * Stored beside avatarUrl, but nothing here ties the two together, so a caller checks both.
     */
    private boolean hasAvatar;
    private String avatarUrl;
    private int level;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getAlternateName() {
        return alternateName;
    }

    public boolean hasAvatar() {
        return hasAvatar;
    }

    public void setHasAvatar(boolean hasAvatar) {
        this.hasAvatar = hasAvatar;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
