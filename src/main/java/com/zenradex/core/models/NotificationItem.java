/*
 * A notification record with an integer type, title, date, clicked flag, the user and the acting
 * user, and optional achievement, post, code or contest. Only the clicked flag has a setter; the
 * optional slots may be null.
 */
package com.zenradex.core.models;

import com.zenradex.core.models.challenge.Contest;

import java.util.Date;

public class NotificationItem {
    private int id;
    private int type;
    private String title;
    private Date date;
    private boolean isClicked;
    private User user;
    private User actionUser;
    private Achievement achievement;
    private Post post;
    private Code code;
    private Contest contest;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setClicked(boolean isClicked) {
        this.isClicked = isClicked;
    }

    public User getUser() {
        return user;
    }

    public User getActionUser() {
        return actionUser;
    }

    public Achievement getAchievement() {
        return achievement;
    }

    public Post getPost() {
        return post;
    }

    public Code getCode() {
        return code;
    }

    public Contest getContest() {
        return contest;
    }
}
