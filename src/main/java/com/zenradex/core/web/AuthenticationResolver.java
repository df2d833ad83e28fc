/*
 * Hook WebService calls when re-authentication fails, letting the app decide whether the waiting
 * requests are retried.
 */
package com.zenradex.core.web;

public interface AuthenticationResolver {

    void resolve(AuthenticationResult result, Listener listener);

    interface Listener {
        // 0: gave up, 1: resolved, 2: retry
        void onResult(int result);
    }
}
