package com.zenradex.core.models;

/**
 * A course summary that adds language code and name, a short name, a learner count and an enabled
 * flag, all read-only here.
 */
public class CourseInfo extends CourseBase {
    private String language;
    private String languageName;
    private String shortName;
    private int learners;
    private boolean isEnabled;

    public String getLanguage() {
        return language;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getShortName() {
        return shortName;
    }

    public int getLearners() {
        return learners;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
