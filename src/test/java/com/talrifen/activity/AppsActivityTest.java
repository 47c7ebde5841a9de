/*
 * Drives the apps screen against the StandIn server, which the rule starts for each test. signIn
 * goes through the sign-in screen and builds the apps screen from the intent it started, waiting
 * until rows are laid out. open clicks a laid-out row by its description and returns the intent
 * that click started. The tests check the header, the rows and their target screens, the retry
 * dialog when the server is gone, and the header photo chosen from the gallery.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrifen.StandIn;
import com.talrifen.model.App;
import com.talrifen.model.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import de.hdodenhof.circleimageview.CircleImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppsActivityTest {

    @Rule
    public final StandIn.Server server = new StandIn.Server();

    /** Signs in on the sign-in screen and starts the screen it opens, once its apps are shown. */
    static AppsActivity signIn(String userid, String password) throws Exception {
        LoginActivity login = LoginActivityTest.login(userid, password);
        assertEquals(Boolean.TRUE, login.viewModel.isSuccess.getValue());
        // Taken off the started screens for result too, so that the next one a test waits for is its own.
        Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(AppsActivity.class.getName(), next.getComponent().getClassName());
        // visible() attaches the window so the RecyclerView lays out rows. The wait needs both
        // adapter items and laid-out children, since open only looks at children.
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, next).setup().visible().get();
        RecyclerView list = apps.findViewById(R.id.apps_recycler_view);
        StandIn.await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return apps;
    }

    /** Taps the apps row with this description and gives the screen it starts. */
    static Intent open(AppsActivity apps, String description) {
        RecyclerView list = apps.findViewById(R.id.apps_recycler_view);
        // Only rows currently laid out are children of the RecyclerView, so a row scrolled out of
        // view is not found and the method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (description.equals(((TextView) row.findViewById(R.id.desctv)).getText().toString())) {
                row.performClick();
                // getNextStartedActivity removes the intent from the queue, so each call sees only
                // the screen its own row started.
                return shadowOf(apps).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + description);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInShowsTheUserAndOneRowPerAppThatOpensItsScreen() throws Exception {
        AppsActivity apps = signIn("jdoe", "secret");

        // The header shows the initials, display name and title of the signed-in user as the
        // server returns them.
        assertEquals("JD", text(apps, R.id.userfirstletterstv));
        assertEquals("Jane Doe", text(apps, R.id.displaynametv));
        assertEquals("Field Engineer", text(apps, R.id.titletv));
        RecyclerView list = apps.findViewById(R.id.apps_recycler_view);
        assertEquals(3, list.getChildCount());
        // The first row's count is the number the server reports for that app.
        assertEquals("26", ((TextView) list.getChildAt(0).findViewById(R.id.counttv)).getText().toString());

        Intent records = open(apps, "Service Requests");
        assertEquals(RecordListActivity.class.getName(), records.getComponent().getClassName());
        assertEquals("SR", ((App) records.getSerializableExtra("app")).getApp());
        assertEquals(FiberSearchActivity.class.getName(), open(apps, "Red Fiber Search").getComponent().getClassName());
        assertEquals(AssetFiberSearchActivity.class.getName(), open(apps, "Asset Search").getComponent().getClassName());

        // Refresh calls the server again; with the server gone it offers to try again.
        server.stop();
        // With the server stopped the refresh request fails, and the error dialog's positive
        // button, button1, is made visible with the try-again text.
        apps.findViewById(R.id.refresh_btn).performClick();
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Button tryAgain = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        assertEquals(apps.getString(R.string.try_again), tryAgain.getText().toString());
    }

    @Test
    public void aPickedHeaderPhotoIsShownAndComesBackOnTheNextStart() throws Exception {
        AppsActivity apps = signIn("jdoe", "secret");
        CircleImageView photo = apps.findViewById(R.id.profile_image);
        // A new sign-in starts with no picture set on the header image.
        assertNull(photo.getDrawable());

        photo.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(apps).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The pick request goes to the gallery with the REQ_GALLERY code, which the results below
        // carry back to the same handler.
        assertEquals(Utils.REQ_GALLERY, pick.requestCode);

        // Content that is not an image leaves the header as it was.
        File text = File.createTempFile("picked", ".txt");
        text.deleteOnExit();
        Files.write(text.toPath(), "not an image".getBytes());
        // receiveResult matches the earlier request by its intent, so the activity gets
        // REQ_GALLERY with a file URI that cannot be decoded as an image.
        shadowOf(apps).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertNull(photo.getDrawable());
        assertEquals(View.VISIBLE, apps.findViewById(R.id.userfirstletterstv).getVisibility());

        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File picked = File.createTempFile("picked", ".png");
        picked.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(apps).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Once a real image loads, the photo is set and the initials view is hidden.
        assertNotNull(photo.getDrawable());
        assertEquals(View.GONE, apps.findViewById(R.id.userfirstletterstv).getVisibility());

        // A new apps screen built without an intent still shows the photo, so the choice outlives
        // the activity that made it.
        AppsActivity again = Robolectric.buildActivity(AppsActivity.class).setup().get();
        assertNotNull(((CircleImageView) again.findViewById(R.id.profile_image)).getDrawable());
        assertEquals(View.GONE, again.findViewById(R.id.userfirstletterstv).getVisibility());
    }
}
