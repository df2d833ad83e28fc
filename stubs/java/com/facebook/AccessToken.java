// Stand-in for the Facebook SDK's AccessToken (not served here): the stand-in login never yields one.
package com.facebook;

import java.util.Date;
import java.util.Set;

public interface AccessToken {

    String getToken();

    Date getExpires();

    Set<String> getDeclinedPermissions();
}
