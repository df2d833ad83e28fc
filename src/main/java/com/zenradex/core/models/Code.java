/*
 * A shared code item: numeric and string ids, name, language, source text, change date, the
 * owner's id, name and avatar, and two vote counters. Only the name, vote and votes have setters;
 * everything else is read-only here.
 */
package com.zenradex.core.models;

import java.util.Date;

public class Code {
    private int id;
    private String publicId;
    private String name;
    private String language;
    private String sourceCode;
    private Date modifiedDate;
    private int userId;
    private String userName;
    private boolean hasAvatar;
    private String avatarUrl;
    /**
     * vote and votes are independent fields; setting one leaves the other unchanged, so callers
     * must update both themselves.
     */
    private int vote;
    private int votes;

    public int getId() {
        return id;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean hasAvatar() {
        return hasAvatar;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }
}
