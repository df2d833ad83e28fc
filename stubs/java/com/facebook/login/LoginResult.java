// Stand-in for the Facebook SDK's LoginResult (not served here): the stand-in login never yields one.
package com.facebook.login;

import com.facebook.AccessToken;

public interface LoginResult {

    AccessToken getAccessToken();
}
