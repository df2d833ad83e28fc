/*
 * Authentication response; WebService stores a non-null access token from a successful one and
 * passes the result to its authentication listener.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Profile;

public class AuthenticationResult extends ServiceResult {
    private String accessToken;
    private Profile user;

    public String getAccessToken() {
        return accessToken;
    }

    public Profile getUser() {
        return user;
    }
}
