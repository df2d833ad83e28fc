/*
 * Error attached to a ServiceResult: a numeric code plus a data bit set. NO_CONNECTION, with both
 * left at zero, is the shared instance WebService attaches to transport and parse failures.
 */
package com.zenradex.core.web;

public class ServiceError {
    public static final ServiceError NO_CONNECTION = new ServiceError();

    private int code;
    private int data;

    public ServiceError() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(int data) {
        this.data = data;
    }

    public boolean isOperationFault() {
        return code == 5;
    }

    /**
     * data is a bit mask: with data 3, hasFault(1) and hasFault(2) are both true.
     */
    public boolean hasFault(int fault) {
        return (data & fault) != 0;
    }
}
