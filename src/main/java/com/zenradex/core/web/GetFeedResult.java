/*
 * Service result with a feed of contests and a level value; the feed stays null when the response
 * omits it.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.challenge.Contest;

import java.util.ArrayList;

public class GetFeedResult extends ServiceResult {
    private ArrayList<Contest> feed;
    private int level;

    public ArrayList<Contest> getFeed() {
        return feed;
    }

    public int getLevel() {
        return level;
    }
}
