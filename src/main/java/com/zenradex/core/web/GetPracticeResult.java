/*
 * Service result with practice contests returned as an array.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.challenge.Contest;

public class GetPracticeResult extends ServiceResult {
    private Contest[] feed;

    public Contest[] getFeed() {
        return feed;
    }
}
