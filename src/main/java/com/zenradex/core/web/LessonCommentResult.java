/*
 * Service result for lesson comment calls, holding a list of comments, a single comment, or
 * whichever of the two the response includes.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.LessonComment;

import java.util.List;

public class LessonCommentResult extends ServiceResult {
    private List<LessonComment> comments;
    private LessonComment comment;

    public List<LessonComment> getComments() {
        return comments;
    }

    public LessonComment getComment() {
        return comment;
    }
}
