/* Stand-in server (not part of the app): an error answered as {"error": {"code", "data"}}. */
package com.zenradex.server;

class Fault extends RuntimeException {
    static final int NOT_AUTHENTICATED = 1;
    static final int OPERATION = 5;

    static final int WRONG_CREDENTIALS = 1;
    static final int NOT_ACTIVATED = 2;
    static final int INVALID_EMAIL = 4;
    static final int INVALID_NAME = 8;
    static final int EMAIL_TAKEN = 16;
    static final int INVALID_PASSWORD = 32;
    static final int INVALID_INPUT = 64;
    static final int SOCIAL_CONFLICT = 128;
    static final int NOT_FOUND = 256;

    final int code;
    final int data;

    Fault(int code, int data) {
        super("fault " + code + "/" + data, null, false, false);
        this.code = code;
        this.data = data;
    }

    static Fault operation(int bits) {
        return new Fault(OPERATION, bits);
    }

    static Fault notFound() {
        return new Fault(OPERATION, NOT_FOUND);
    }
}
