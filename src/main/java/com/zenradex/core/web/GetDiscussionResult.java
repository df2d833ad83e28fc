/*
 * Service result listing the conversation items of a discussion in the order the response gives
 * them.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.ConversationItem;

import java.util.ArrayList;

public class GetDiscussionResult extends ServiceResult {
    private ArrayList<ConversationItem> posts;

    public ArrayList<ConversationItem> getPosts() {
        return posts;
    }
}
