/*
 * Service result that can hold a list of code entries, a single one, or both, depending on which
 * fields the response includes.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Code;

import java.util.List;

public class CodeResult extends ServiceResult {
    private List<Code> codes;
    private Code code;

    public List<Code> getCodes() {
        return codes;
    }

    public Code getCode() {
        return code;
    }
}
