/*
 * A conversation entry that exposes its author through IUserItem, with text, date, nesting depth
 * and vote counters. getItemDate returns the date already formatted by DateTimeUtils rather than
 * the Date. Text, vote and votes can be changed after loading.
 */
package com.zenradex.core.models;

import com.zenradex.core.util.DateTimeUtils;

import java.util.Date;

public class ConversationItem implements IUserItem {
    private int id;
    private int userId;
    private String name;
    private boolean hasAvatar;
    private String text;
    private Date date;
    private int depth;
    private int vote;
    private int votes;

    public int getId() {
        return id;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasAvatar() {
        return hasAvatar;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getItemDate() {
        return DateTimeUtils.getDateString(date);
    }

    public int getDepth() {
        return depth;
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
