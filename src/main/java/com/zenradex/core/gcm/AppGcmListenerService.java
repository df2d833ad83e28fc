/*
 * The static helpers work without a running service. setup creates the channel only on Android 8.0
 * and later, and only once. sendRegistrationToServer sends a token through the app's web service,
 * and clearById cancels a posted notification. An incoming message is offered to the current
 * activity first. It becomes a system notification opening the app's launch intent, with the
 * message's action fields as extras, only when there is no active activity or the activity
 * declines it.
 */
package com.zenradex.core.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenradex.app.App;
import com.zenradex.app.AppActivity;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import java.util.Map;

// Push notifications: the channel they are posted on, the device token sent to the server, the messages received
// (handed to the active activity, else posted), clearing them.
public class AppGcmListenerService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "notifications";

    /**
     * Notification channels exist only from API 26, so older versions return at once. The
     * existence check leaves an already created channel as it is.
     */
    public static void setup(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * A null token is skipped; the request has no listener, so its result is not looked at.
     */
    public static void sendRegistrationToServer(String token) {
        if (token == null)
            return;
        App.getInstance().getWebService().request(ServiceResult.class,
                "RegisterDevice",
                ParamMap.create().add("token", token),
                null);
    }

    /**
     * The id is the one passed to notify; onMessageReceived posts with id 0, so clearById(context,
     * 0) removes that notification.
     */
    public static void clearById(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(id);
    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("message");
        String action = data.get("action");
        AppActivity activity = App.getInstance().getActivity();
        // An active activity that returns true from handlePushNotification consumes the message,
        // and nothing is posted.
        if (activity != null && activity.isActive()
                && activity.handlePushNotification(title, message, action, data.get("actionId")))
            return;
        // A message without title and message is dropped once the activity declines, so such
        // messages only ever reach an active activity.
        if (title == null && message == null)
            return;

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null)
            return;
        intent.putExtra("action", action)
                .putExtra("actionId", data.get("actionId"))
                .putExtra("referenceId", data.get("referenceId"));
        // Called here too, because the service can receive a message before anything else has
        // created the channel.
        setup(this);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());
    }
}
