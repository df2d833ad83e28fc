/*
 * Service result listing posts that match a discussion search.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Post;

import java.util.List;

public class SearchDiscussionResult extends ServiceResult {
    private List<Post> posts;

    public List<Post> getPosts() {
        return posts;
    }
}
