/*
 * Answers login request broadcasts: when the user manager reports an authenticated user, it
 * broadcasts a response carrying the user's name. Response broadcasts are received but left
 * unhandled.
 */
package com.zenradex.app.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenradex.app.App;
import com.zenradex.core.UserManager;

public class MyReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.zenradex.login.request")) {
            UserManager userManager = App.getInstance().getUserManager();
            // When no user is authenticated, no reply is sent at all.
            if (userManager.isAuthenticated()) {
                Intent it = new Intent();
                // The reply goes only to the package named in the request's "package" extra.
                it.setPackage(intent.getStringExtra("package"));
                it.setAction("com.zenradex.login.response");
                it.putExtra("username", userManager.getName());
                context.sendBroadcast(it);
            }
        } else if (intent.getAction().equals("com.zenradex.login.response")) {

        }
    }
}
