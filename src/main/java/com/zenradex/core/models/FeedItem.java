/*
 * One feed entry: id, integer type, user, title, date and vote counters, plus slots for a course,
 * achievement, post, lesson comment, code or contest. Nothing here ties the type to a slot or
 * checks which slots are set, so readers must null-check any slot they use.
 */
package com.zenradex.core.models;

import com.zenradex.core.models.challenge.Contest;

import java.util.Date;

public class FeedItem {
    private int id;
    private int type;
    private User user;
    private String title;
    private Date date;
    private int vote;
    private int votes;
    private CourseInfo course;
    private Achievement achievement;
    private Post post;
    private LessonComment comment;
    private Code code;
    private Contest contest;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public int getVote() {
        return vote;
    }

    public int getVotes() {
        return votes;
    }

    public CourseInfo getCourse() {
        return course;
    }

    public Achievement getAchievement() {
        return achievement;
    }

    public Post getPost() {
        return post;
    }

    public LessonComment getComment() {
        return comment;
    }

    public Code getCode() {
        return code;
    }

    public Contest getContest() {
        return contest;
    }
}
