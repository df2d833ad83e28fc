/*
 * A module's lessons together with its allowShortcut flag.
 */
package com.zenradex.core.models;

import java.util.List;

public class Module {
    private int id;
    private String name;
    private boolean allowShortcut;
    private List<Lesson> lessons;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getAllowShortcut() {
        return allowShortcut;
    }

    public List<Lesson> getLessons() {
        return lessons;
    }

    /**
     * Linear search that returns the first lesson with the id, or null when lessons is null or
     * none match. Course.getLesson calls it for each module in turn.
     */
    public Lesson getLesson(int lessonId) {
        if (lessons == null)
            return null;
        for (Lesson lesson : lessons) {
            if (lesson.getId() == lessonId)
                return lesson;
        }
        return null;
    }
}
