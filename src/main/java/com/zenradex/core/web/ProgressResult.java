/*
 * Service result reporting XP, level and integer lists of lesson and quiz entries from the
 * response.
 */
package com.zenradex.core.web;

import java.util.List;

public class ProgressResult extends ServiceResult {
    private int xp;
    private int level;
    private List<Integer> lessons;
    private List<Integer> quizzes;

    public int getXp() {
        return xp;
    }

    public int getLevel() {
        return level;
    }

    public List<Integer> getLessons() {
        return lessons;
    }

    public List<Integer> getQuizzes() {
        return quizzes;
    }
}
