/*
 * Service result for discussion calls, holding a post and a tag list; TagAutoCompleteHelper reads
 * only the tags.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Post;

import java.util.List;

public class DiscussionPostResult extends ServiceResult {
    private Post post;
    private List<String> tags;

    public Post getPost() {
        return post;
    }

    public List<String> getTags() {
        return tags;
    }
}
