/*
 * Walks every module, lesson and quiz of a course and scans each quiz's text and question for
 * image tags. It collects their numeric ids in the order first seen, without duplicates. Null
 * module, lesson or quiz lists are skipped, and a null course gives an empty list.
 */
package com.zenradex.app.parsers;

import com.zenradex.core.models.Course;
import com.zenradex.core.models.Lesson;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.Quiz;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the ids of the images a course's texts show ([img id=..] / [image id=..] tags, as TextParser reads them).
 */
public class ImageExtractor {

    /**
     * Group 1 holds the tag's attributes, up to the first ']'. The \b rejects longer words:
     * "[imgx" doesn't match, while for "[image" the regex backtracks from img to image.
     */
    private static final Pattern IMAGE_TAG = Pattern.compile("\\[(?:img|image)\\b([^\\]]*)\\]", Pattern.CASE_INSENSITIVE);
    /**
     * Takes the digits after id= with an optional opening quote, so [img id="17" width=50] yields
     * 17.
     */
    private static final Pattern ID_ATTRIBUTE = Pattern.compile("\\bid=\"?(\\d+)", Pattern.CASE_INSENSITIVE);

    public List<Integer> extractImages(Course course) {
        // LinkedHashSet keeps the order in which ids are first met and drops repeats.
        Set<Integer> ids = new LinkedHashSet<>();
        if (course != null && course.getModules() != null) {
            for (Module module : course.getModules()) {
                if (module.getLessons() == null)
                    continue;
                for (Lesson lesson : module.getLessons()) {
                    if (lesson.getQuizzes() == null)
                        continue;
                    for (Quiz quiz : lesson.getQuizzes()) {
                        addImages(quiz.getText(), ids);
                        addImages(quiz.getQuestion(), ids);
                    }
                }
            }
        }
        return new ArrayList<>(ids);
    }

    private void addImages(String text, Set<Integer> ids) {
        if (text == null)
            return;

        Matcher tag = IMAGE_TAG.matcher(text);
        while (tag.find()) {
            Matcher id = ID_ATTRIBUTE.matcher(tag.group(1));
            // Only the first id in a tag counts, and a tag without one adds nothing.
            if (id.find())
                ids.add(Integer.parseInt(id.group(1)));
        }
    }
}
