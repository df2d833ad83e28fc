/*
 * A course with its modules and glossaries; the lookups walk the nested lists.
 */
package com.zenradex.core.models;

import java.util.List;

public class Course {
    private int id;
    private String name;
    private String language;
    private int version;
    private String tags;
    private List<Module> modules;
    private List<Glossary> glossary;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public int getVersion() {
        return version;
    }

    public String getTags() {
        return tags;
    }

    public List<Module> getModules() {
        return modules;
    }

    public List<Glossary> getGlossary() {
        return glossary;
    }

    /**
     * A linear search that returns the first module with the id, or null when modules is null or
     * nothing matches.
     */
    public Module getModule(int moduleId) {
        if (modules == null)
            return null;
        for (Module module : modules) {
            if (module.getId() == moduleId)
                return module;
        }
        return null;
    }

    /**
     * Asks each module in list order, so a lesson id present in two modules resolves to the
     * earlier module's lesson. It returns null when modules is null or no module has the id.
     */
    public Lesson getLesson(int lessonId) {
        if (modules == null)
            return null;
        for (Module module : modules) {
            Lesson lesson = module.getLesson(lessonId);
            if (lesson != null)
                return lesson;
        }
        return null;
    }
}
