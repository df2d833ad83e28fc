/*
 * Service result holding a single course as parsed from the response.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Course;

public class GetCourseResult extends ServiceResult {
    private Course course;

    public Course getCourse() {
        return course;
    }
}
