/*
 * A lesson comment as received, plus UI state kept alongside it: the replies loaded so far, a
 * Loader that tracks paging of replies, and edit, reply and forceDown flags. Those UI fields are
 * transient, so serializers that honor the modifier skip them. A freshly read comment therefore
 * starts with no loaded replies, no Loader and all flags false.
 */
package com.zenradex.core.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LessonComment implements IUserItem {
    private int id;
    private int parentId;
    private String message;
    private Date date;
    private int userId;
    private String userName;
    private boolean hasAvatar;
    private String avatarUrl;
    private int vote;
    private int votes;
    private int replies;
    private transient List<LessonComment> loadedReplies;
    private transient Loader loader;
    private transient boolean forceDown;
    private transient boolean inEditMode;
    private transient boolean replyMode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Reports userName, so IUserItem callers see the comment's author name.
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

    public int getReplies() {
        return replies;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    /**
     * Created on first call, so this never returns null, and every later call returns that same
     * list; callers add replies to it directly.
     */
    public List<LessonComment> getLoadedReplies() {
        if (loadedReplies == null)
            loadedReplies = new ArrayList<>();
        return loadedReplies;
    }

    /**
     * Counts loaded replies not flagged forceDown: with five loaded replies, two of them
     * forceDown, the index is 3.
     */
    public int getReplyLoadIndex() {
        int index = 0;
        for (LessonComment reply : getLoadedReplies()) {
            if (!reply.isForceDown())
                index++;
        }
        return index;
    }

    /**
     * Created lazily and then reused, so a comment has a single Loader whose reachedEnd and
     * loading state persist between calls.
     */
    public Loader getLoader() {
        if (loader == null)
            loader = new Loader(this);
        return loader;
    }

    public boolean isForceDown() {
        return forceDown;
    }

    public void setForceDown(boolean forceDown) {
        this.forceDown = forceDown;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    public boolean inReplyMode() {
        return replyMode;
    }

    public void setReplyMode(boolean replyMode) {
        this.replyMode = replyMode;
    }

    /**
     * Paging state for one comment's replies, with a flag for reaching the end and one for a load
     * in progress. The constructor is private, so instances come only from
     * LessonComment.getLoader.
     */
    public static class Loader {
        private final LessonComment comment;
        private boolean reachedEnd;
        private boolean loading;

        private Loader(LessonComment comment) {
            this.comment = comment;
        }

        public LessonComment getComment() {
            return comment;
        }

        public boolean hasReachedEnd() {
            return reachedEnd;
        }

        public void setReachedEnd(boolean reachedEnd) {
            this.reachedEnd = reachedEnd;
        }

        public boolean isLoading() {
            return loading;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }
    }
}
