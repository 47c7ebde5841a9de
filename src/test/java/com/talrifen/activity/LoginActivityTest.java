/*
 * Drives the sign-in screen under Robolectric against the server from the StandIn.Server rule. It
 * checks the prefilled form, a successful sign-in, the dialogs for refused accounts and the
 * contact screen those refusals lead to. The static login helper builds a fresh LoginActivity,
 * fills both fields, clicks sign in and returns once the view model's isSuccess holds a value. The
 * other test classes in this package reuse that helper to reach a signed-in state. Results are
 * read back from the User singleton, the application's shared preferences and the server's session
 * state.
 */
package com.talrifen.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrifen.MaximobileApplication;
import com.talrifen.StandIn;
import com.talrifen.model.User;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * JUnit applies this rule around each test method, so every test here, including the ones that
     * call login, has the server available.
     */
    @Rule
    public final StandIn.Server server = new StandIn.Server();

    /** Fills in the sign-in form, presses sign in and waits for the answer. */
    static LoginActivity login(String userid, String password) throws Exception {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the form's views exist before their fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.userIdEt)).setText(userid);
        ((EditText) activity.findViewById(R.id.passwordEt)).setText(password);
        // The click only starts the request; its outcome is known once isSuccess changes below.
        activity.findViewById(R.id.loginBtn).performClick();
        // isSuccess starts out null, and the refusal tests also pass through this wait, so a
        // refusal must set it too. A non-null value marks that an answer arrived, whichever it
        // was, and callers check the value themselves.
        StandIn.await(() -> activity.viewModel.isSuccess.getValue() != null);
        return activity;
    }

    /**
     * getLatestDialog gives the newest dialog created, so this must run right after the action
     * that opens the dialog. It fails the test if that dialog is no longer showing.
     */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the platform id of an alert dialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsTheFormWithTheLastUserIdFilledIn() {
        // commit() writes synchronously, so the stored user id is in place before the activity
        // reads it during setup.
        MaximobileApplication.get().getSharedPreferences().edit().putString("username", "jdoe").commit();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals("jdoe", ((EditText) activity.findViewById(R.id.userIdEt)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.passwordEt)).getText().toString());
        // Only the sign-in button is offered at first; authBtn appears only after an account
        // refusal, as the inactive-account test shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.authBtn).getVisibility());
    }

    @Test
    public void signInFillsTheUserAndRemembersTheUserId() throws Exception {
        LoginActivity activity = login("jdoe", "secret");

        assertTrue(activity.viewModel.isSuccess.getValue());
        assertEquals("jdoe", User.getInstance().getUserid());
        assertEquals("Jane Doe", User.getInstance().getDisplayName());
        // The session id kept on User must map to this user in the server's session table, which
        // shows the app stored the id the server issued.
        assertEquals("jdoe", server.state().sessionUser(User.getInstance().getSessionId()));
        // clientHost is the device address the app sent at sign-in. A local network interface is
        // found for it only if it is an address of the machine running the test.
        String clientHost = server.state().session(User.getInstance().getSessionId()).device.get("clientHost").getAsString();
        assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(clientHost)));
        // This remembered user id is what prefills the form on the next start, as the first test
        // checks.
        assertEquals("jdoe", MaximobileApplication.get().getSharedPreferences().getString("username", ""));
        // Once the answer is in, the progress bar is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity activity = login("jdoe", "wrong");

        // A wrong password shows the account-invalid text but keeps authBtn hidden; it leaves no
        // session id on User and sets dataLoading back to false, so the form can be used again.
        assertEquals(activity.getString(R.string.status_account_invalid), shownMessage());
        assertEquals(View.GONE, activity.findViewById(R.id.authBtn).getVisibility());
        assertEquals(null, User.getInstance().getSessionId());
        assertFalse(activity.viewModel.dataLoading.getValue());
    }

    @Test
    public void unknownOrInactiveAccountShowsTheAuthButtonToTheContactScreen() throws Exception {
        // Each login call builds its own activity, and shownMessage reads whichever dialog opened
        // last, so both refusals can be checked in one test.
        LoginActivity activity = login("nobody", "secret");
        assertEquals(activity.getString(R.string.status_account_not_defined), shownMessage());

        activity = login("mlocked", "secret");
        assertEquals(activity.getString(R.string.status_account_not_active), shownMessage());
        // Only the not-active refusal is checked for the auth button.
        View authBtn = activity.findViewById(R.id.authBtn);
        assertEquals(View.VISIBLE, authBtn.getVisibility());

        authBtn.performClick();
        // getNextStartedActivity takes the oldest intent off the shadow's queue of started
        // activities, which here is the one this click started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void contactScreenMailButtonsSendAMail() {
        // The contact screen is built directly, with no sign-in before it.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        info.findViewById(R.id.info).performClick();
        // The mail is wrapped in a chooser, so the send intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_EMAIL is an array of recipients, and its first entry must be the infomailsend
        // string.
        assertEquals(info.getString(R.string.infomailsend), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
