/*
 * Checks the push path: sign-in sending this install's Firebase token to the server, the messaging
 * service turning a delivered intent into a notification, and the instance-id service handing a
 * refreshed token to the application. Unlike the other classes here it has no server rule. Only
 * the subscription test starts a server, through StandIn.start, and it stops that server in
 * finally. The other tests run the services directly with Robolectric.buildService and read what
 * was posted from the shadow NotificationManager.
 */
package com.talrifen.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talrifen.MaximobileApplication;
import com.talrifen.StandIn;
import com.talrifen.util.MaximoFirebaseInstanceIdService;
import com.talrifen.util.MaximoFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Reuses the sign-in helper of LoginActivityTest and demands Boolean.TRUE, because that helper
     * also returns after a refusal.
     */
    private static void signIn() throws Exception {
        assertEquals(Boolean.TRUE, LoginActivityTest.login("jdoe", "secret").viewModel.isSuccess.getValue());
    }

    @Test
    public void signInSubscribesThisInstallsTokenOncePerNewToken() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave it running for
        // later tests.
        StandInServer server = StandIn.start(false);
        try {
            // The token is read before signing in; the same value is then expected at the server
            // and in the latestToken preference.
            String token = FirebaseInstanceId.getInstance().getToken();
            signIn();
            StandIn.await(() -> token.equals(server.state().subscribedToken("jdoe")));
            // latestToken holds the last token sent, and the second sign-in is compared against
            // it.
            StandIn.await(() -> token.equals(MaximobileApplication.get().getSharedPreferences().getString("latestToken", "")));

            // The same token again: the next sign-in sends no subscription.
            server.state().unsubscribe("jdoe", null);
            signIn();
            // When nothing is sent there is no event to wait for, so the test sleeps and lets
            // pending work run before checking that the subscription cleared above stays empty.
            Thread.sleep(500);
            StandIn.await(() -> true);
            assertNull(server.state().subscribedToken("jdoe"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void deliveredMessagePostsANotificationThatOpensSignIn() {
        Intent message = new Intent().putExtra("title", "Record 1001").putExtra("message", "Assigned to you");
        // startCommand hands the intent to the service with start id 1; its title and message
        // extras are expected as the notification's title and text.
        Robolectric.buildService(MaximoFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) MaximobileApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the service to post under notification id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Record 1001", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Assigned to you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent unwraps the PendingIntent the notification fires when tapped, so tapping
        // it opens the sign-in screen.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void deliveredIntentWithoutAMessagePostsNothing() {
        // Neither an empty intent nor one that carries only a token extra has a message, so
        // neither may post a notification.
        Robolectric.buildService(MaximoFirebaseMessagingService.class, new Intent()).create().startCommand(0, 1);
        Robolectric.buildService(MaximoFirebaseMessagingService.class, new Intent().putExtra("token", "t")).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) MaximobileApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void tokenRefreshReachesTheApplication() {
        // The token is cleared first without saving, so the equality below can hold only if the
        // service set it.
        MaximobileApplication.get().setTokenWithoutSave(null);

        Robolectric.buildService(MaximoFirebaseInstanceIdService.class, new Intent()).create().startCommand(0, 1);

        assertEquals(FirebaseInstanceId.getInstance().getToken(), MaximobileApplication.get().getToken());
    }
}
