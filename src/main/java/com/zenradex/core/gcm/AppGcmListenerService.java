package com.zenradex.core.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenradex.app.App;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

// Push notifications: the channel they are posted on, the device token sent to the server, clearing them.
public class AppGcmListenerService {
    private static final String CHANNEL_ID = "notifications";

    public static void setup(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static void sendRegistrationToServer(String token) {
        if (token == null)
            return;
        App.getInstance().getWebService().request(ServiceResult.class,
                "RegisterDevice",
                ParamMap.create().add("token", token),
                null);
    }

    public static void clearById(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(id);
    }
}
