/*
 * Result for raw downloads; the transient body is filled by WebService from non-JSON responses and
 * never from JSON.
 */
package com.zenradex.core.web;

public class BinaryResult extends ServiceResult {
    private transient byte[] body;

    public byte[] getBody() {
        return body;
    }

    void setBody(byte[] body) {
        this.body = body;
    }
}
