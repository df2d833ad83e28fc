/*
 * One glossary entry holding a term, a pattern string and a text, all read-only.
 */
package com.zenradex.core.models;

public class GlossaryTerm {
    private String term;
    private String pattern;
    private String text;

    public String getTerm() {
        return term;
    }

    public String getPattern() {
        return pattern;
    }

    public String getText() {
        return text;
    }
}
