/*
 * Fetches tag suggestions from the discussion service while the user types and hands them to the
 * subclass through onTagSuggestionsReceived. lastQuery is shared between getSuggestions and the
 * response callback, so a repeated word sends no request and answers for superseded words are
 * dropped.
 */
package com.zenradex.core.util;

import com.android.volley.Response;
import com.zenradex.core.web.DiscussionPostResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

public abstract class TagAutoCompleteHelper {
    private final WebService webService;
    private String lastQuery;

    public TagAutoCompleteHelper(WebService webService) {
        this.webService = webService;
    }

    // Suggests tags for the query's last word (the one being typed). Only the answer to the latest
    // query is delivered; an empty word clears the suggestions.
    public void getSuggestions(String query) {
        // Takes the text after the last space: 'java loops' gives 'loops', and a trailing space
        // gives an empty word.
        final String tagQuery = query == null ? "" : query.substring(query.lastIndexOf(' ') + 1).trim();
        // An unchanged word sends no second request while its answer may still be pending.
        if (tagQuery.equals(lastQuery))
            return;
        lastQuery = tagQuery;
        if (tagQuery.isEmpty()) {
            onTagSuggestionsReceived(new ArrayList<String>());
            return;
        }
        webService.request(DiscussionPostResult.class,
                "Discussion/GetTags",
                ParamMap.create().add("query", tagQuery),
                new Response.Listener<DiscussionPostResult>() {
                    @Override
                    public void onResponse(DiscussionPostResult result) {
                        // A newer word may have replaced lastQuery while this request was in
                        // flight; its stale answer is ignored.
                        if (!tagQuery.equals(lastQuery))
                            return;
                        List<String> suggestions = new ArrayList<>();
                        // A failed request, including WebService's connection errors, still
                        // delivers an empty list.
                        if (result.isSuccessful() && result.getTags() != null)
                            suggestions.addAll(result.getTags());
                        onTagSuggestionsReceived(suggestions);
                    }
                });
    }

    /**
     * Receives an empty list when the word is cleared or the request fails, and the service's tags
     * otherwise.
     */
    public abstract void onTagSuggestionsReceived(List<String> suggestions);
}
