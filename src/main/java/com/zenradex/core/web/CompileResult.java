/*
 * Service result carrying the output text of a compile run.
 */
package com.zenradex.core.web;

public class CompileResult extends ServiceResult {
    private String output;

    public String getOutput() {
        return output;
    }
}
