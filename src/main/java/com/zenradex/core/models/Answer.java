/*
 * One answer option with its text, a correctness flag and a map of extra string properties. All
 * three are mutable, and getProperties returns the stored map itself, which may be null.
 */
package com.zenradex.core.models;

import java.util.Map;

public class Answer {
    private String text;
    private boolean isCorrect;
    private Map<String, String> properties;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public void setIsCorrect(boolean isCorrect) {
        this.isCorrect = isCorrect;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
