package com.zenradex.core.web;

/**
 * Base of every service result; a result counts as successful exactly when it carries no error
 * object.
 */
public class ServiceResult {
    private ServiceError error;

    public boolean isSuccessful() {
        return error == null;
    }

    public ServiceError getError() {
        return error;
    }

    public void setError(ServiceError error) {
        this.error = error;
    }
}
