package com.zenradex.core;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.zenradex.core.models.Course;
import com.zenradex.core.models.CourseInfo;
import com.zenradex.core.models.Lesson;
import com.zenradex.core.web.GetCourseResult;
import com.zenradex.core.web.GetCoursesResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

public class CourseManager {
    private static final String COURSES_KEY = "courses";
    private static final String COURSE_ID_KEY = "course_id";
    private static final String COURSE_CONTENT_PREFIX = "course_content_";

    private final StorageService storage;
    private final WebService webService;
    private List<CourseInfo> courses;
    private Course course;
    private int courseId;

    public CourseManager(StorageService storage, WebService webService) {
        this.storage = storage;
        this.webService = webService;
        courseId = storage.getInt(COURSE_ID_KEY, 0);
    }

    public void reset() {
        courses = null;
        course = null;
        storage.remove(COURSES_KEY);
        List<String> keys = new ArrayList<>();
        for (String key : storage.getPreferences().getAll().keySet()) {
            if (key.startsWith(COURSE_CONTENT_PREFIX))
                keys.add(key);
        }
        for (String key : keys)
            storage.remove(key);
    }

    public void initialize(final RequestListener listener) {
        updateCourses(new RequestListener() {
            @Override
            public void onSuccess() {
                fetchCourse(courseId, listener);
            }

            @Override
            public void onFailure() {
                if (listener != null)
                    listener.onFailure();
            }
        });
    }

    public boolean initializeFromCache() {
        if (courses == null)
            courses = loadCachedCourses();
        if (course == null)
            course = loadCachedCourse(courseId);
        return course != null;
    }

    public boolean initializeCoursesFromCache() {
        if (courses == null)
            courses = loadCachedCourses();
        if (course == null && courseId > 0)
            course = loadCachedCourse(courseId);
        return courses != null;
    }

    public void update(final RequestListener listener) {
        updateCourses(new RequestListener() {
            @Override
            public void onSuccess() {
                fetchCourse(course != null ? course.getId() : courseId, listener);
            }

            @Override
            public void onFailure() {
                if (listener != null)
                    listener.onFailure();
            }
        });
    }

    public void updateCourses(final RequestListener listener) {
        webService.request(GetCoursesResult.class, "GetCourses", null, new Response.Listener<GetCoursesResult>() {
            @Override
            public void onResponse(GetCoursesResult result) {
                if (result.isSuccessful() && result.getCourses() != null) {
                    courses = result.getCourses();
                    storage.setObject(COURSES_KEY, courses);
                    if (listener != null)
                        listener.onSuccess();
                } else if (listener != null) {
                    listener.onFailure();
                }
            }
        });
    }

    public List<CourseInfo> getCourses() {
        return courses;
    }

    public List<CourseInfo> getPlayCourses() {
        List<CourseInfo> playCourses = new ArrayList<>();
        if (courses != null) {
            for (CourseInfo info : courses) {
                if (info.isEnabled())
                    playCourses.add(info);
            }
        }
        return playCourses;
    }

    public CourseInfo getCourseById(int id) {
        if (courses != null) {
            for (CourseInfo info : courses) {
                if (info.getId() == id)
                    return info;
            }
        }
        return null;
    }

    public Course getCourse() {
        return course;
    }

    public int getCourseId() {
        return course != null ? course.getId() : courseId;
    }

    public Lesson getLessonById(int lessonId) {
        return course != null ? course.getLesson(lessonId) : null;
    }

    public void loadCourse(int id, RequestListener listener) {
        selectCourse(id);
        if (course != null && course.getId() == id) {
            if (listener != null)
                listener.onSuccess();
            return;
        }
        Course cached = loadCachedCourse(id);
        if (cached != null) {
            course = cached;
            if (listener != null)
                listener.onSuccess();
            return;
        }
        fetchCourse(id, listener);
    }

    private void selectCourse(int id) {
        courseId = id;
        storage.setInt(COURSE_ID_KEY, id);
    }

    private void fetchCourse(final int id, final RequestListener listener) {
        webService.request(GetCourseResult.class, "GetCourse", ParamMap.create().add("id", id), new Response.Listener<GetCourseResult>() {
            @Override
            public void onResponse(GetCourseResult result) {
                Course loaded = result.getCourse();
                if (!result.isSuccessful() || loaded == null) {
                    if (listener != null)
                        listener.onFailure();
                    return;
                }
                storage.setObject(COURSE_CONTENT_PREFIX + loaded.getId(), loaded);
                if (courseId == id || courseId == 0) {
                    selectCourse(loaded.getId());
                    course = loaded;
                }
                if (listener != null)
                    listener.onSuccess();
            }
        });
    }

    private List<CourseInfo> loadCachedCourses() {
        return storage.getObject(COURSES_KEY, new TypeToken<ArrayList<CourseInfo>>() {
        }.getType());
    }

    private Course loadCachedCourse(int id) {
        if (id <= 0)
            return null;
        return storage.getObject(COURSE_CONTENT_PREFIX + id, Course.class);
    }

    public interface RequestListener {
        void onSuccess();

        void onFailure();
    }
}
