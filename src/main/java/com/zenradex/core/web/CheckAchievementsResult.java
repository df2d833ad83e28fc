/*
 * Service result listing achievements from an achievements check; Gson leaves the list null when
 * the response omits it.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Achievement;

import java.util.List;

public class CheckAchievementsResult extends ServiceResult {
    private List<Achievement> achievements;

    public List<Achievement> getAchievements() {
        return achievements;
    }
}
