/*
 * Carries one quiz item from the service: a numeric type, text and question, its answers and a
 * video span given by start and end floats.
 */
package com.zenradex.core.models;

import java.util.List;

public class Quiz {
    private int id;
    /**
     * A bare int whose values are interpreted by callers, not here.
     */
    private int type;
    private String text;
    private String question;
    private List<Answer> answers;
    private float videoStart;
    private float videoEnd;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    public float getVideoStart() {
        return videoStart;
    }

    public float getVideoEnd() {
        return videoEnd;
    }
}
