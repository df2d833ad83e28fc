/*
 * Extends CourseBase with a user's standing in one course: language name, progress value and XP;
 * Profile.getSkill matches these by getId.
 */
package com.zenradex.core.models;

public class UserCourse extends CourseBase {
    private String languageName;
    private float progress;
    private int xp;

    public String getLanguageName() {
        return languageName;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getXp() {
        return xp;
    }
}
