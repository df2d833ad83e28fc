/*
 * Service result listing course summaries; null when the response has no courses field.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.CourseInfo;

import java.util.List;

public class GetCoursesResult extends ServiceResult {
    private List<CourseInfo> courses;

    public List<CourseInfo> getCourses() {
        return courses;
    }
}
