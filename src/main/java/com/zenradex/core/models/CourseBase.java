/*
 * Shared id and name for course types; abstract, so only subclasses are created.
 */
package com.zenradex.core.models;

public abstract class CourseBase {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
