/*
 * A post exposed through IUserItem, with parent id, title, message, tags, author details, date, an
 * answers count, vote counters, a following flag and a transient edit-mode flag. Title, message,
 * tags, author fields, vote counters and following can be changed in place; the id, parent id,
 * date, answers and avatar URL are read-only here.
 */
package com.zenradex.core.models;

import java.util.Date;
import java.util.List;

public class Post implements IUserItem {
    private int id;
    private int parentId;
    private String title;
    private String message;
    private List<String> tags;
    private int userId;
    private String userName;
    private boolean hasAvatar;
    private String avatarUrl;
    private Date date;
    private int answers;
    private int vote;
    private int votes;
    private boolean isFollowing;
    /**
     * UI-only state; as a transient field it is not part of the serialized form and is false on a
     * new instance.
     */
    private transient boolean inEditMode;

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the stored list itself, which may be null, so changes made to it show in the post.
     */
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Reports userName, so IUserItem callers see the post's author name.
     */
    @Override
    public String getName() {
        return userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public boolean hasAvatar() {
        return hasAvatar;
    }

    public void setHasAvatar(boolean hasAvatar) {
        this.hasAvatar = hasAvatar;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Date getDate() {
        return date;
    }

    public int getAnswers() {
        return answers;
    }

    /**
     * vote and votes are separate fields with separate setters; changing one leaves the other as
     * it was.
     */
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

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }
}
