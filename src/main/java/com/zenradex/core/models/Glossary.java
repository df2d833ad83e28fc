/*
 * A named group of glossary terms; getTerms returns the stored list, which may be null.
 */
package com.zenradex.core.models;

import java.util.List;

public class Glossary {
    private String name;
    private List<GlossaryTerm> terms;

    public String getName() {
        return name;
    }

    public List<GlossaryTerm> getTerms() {
        return terms;
    }
}
