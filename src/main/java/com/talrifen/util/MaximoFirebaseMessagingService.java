/*
 * Turns incoming push payloads into a system notification that opens the login screen.
 * onMessageReceived reads the "title" and "message" entries from the data map, and handleIntent
 * reads the same keys from the raw intent extras. Both paths end in sendNotification, which builds
 * a single-use tap action and posts the notification.
 */
package com.talrifen.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talrifen.activity.LoginActivity;
import com.talrifen.activity.R;

import java.util.Map;

public class MaximoFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A key missing from the data map yields null, which reaches the notification as an empty
        // title or body.
        Map<String, String> remote_content = remoteMessage.getData();

        String title, message;

        title = remote_content.get("title");
        message = remote_content.get("message");

        Log.i("FIREBASEHANDLE", "onMessageReceived" + title + message);

        sendNotification(title, message); //payload
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    /**
     * Overriding handleIntent replaces the default dispatch, so every delivered intent that carries
     * a title or a message becomes a notification here; any other intent is ignored.
     */
    @Override
    public void handleIntent(Intent intent) {
        Log.i("FIREBASEHANDLE", "handleIntent");

        Bundle extras = intent.getExtras();
        String title = extras == null ? null : extras.getString("title");
        String message = extras == null ? null : extras.getString("message");
        if (title == null && message == null)
            return;

        Log.i("FIREBASEHANDLE", "handleIntent" + title + message);

        sendNotification(title, message);
    }

    /**
     * Builds and posts the notification; a null title or body is passed to the builder unchanged.
     */
    private void sendNotification(String title, String messageBody) {

        Log.i("notification", "sendNotification" + title + messageBody);

        // With CLEAR_TOP, tapping the notification brings an existing LoginActivity to the front
        // and closes any activities above it. FLAG_ONE_SHOT lets the pending intent fire only
        // once.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Auto-cancel removes the notification when tapped, and the default notification sound
        // plays on arrival.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one already shown instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
