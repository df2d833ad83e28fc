/*
 * A lesson with an integer type, an optional video id and a list of quizzes.
 */
package com.zenradex.core.models;

import java.util.List;

public class Lesson {
    /**
     * Values expected in type; nothing in this class restricts type to them.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_VIDEO = 2;

    private int id;
    private String name;
    private int type;
    private String videoId;
    private List<Quiz> quizzes;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getVideoId() {
        return videoId;
    }

    public List<Quiz> getQuizzes() {
        return quizzes;
    }

    /**
     * Returns the first quiz with the id in list order, or null when quizzes is null or none
     * match.
     */
    public Quiz getQuiz(int quizId) {
        if (quizzes == null)
            return null;
        for (Quiz quiz : quizzes) {
            if (quiz.getId() == quizId)
                return quiz;
        }
        return null;
    }
}
