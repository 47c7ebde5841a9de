/*
 * Drives the related-rows screen end to end under Robolectric, starting from the update form of
 * record 1001 in the SR app. The form's related-object field opens the rows screen. There one row
 * is added and another edited, each through a child form, and a third is deleted through a confirm
 * dialog. The rows screen's result is then handed back to the parent, whose save must carry the
 * edited and added rows to the server. The test checks those rows in the record's SRLINES
 * children. Every hand-back mirrors Android's order: the child is started for a result, it
 * finishes, its result is received, and the main looper is idled so posted UI work runs before the
 * next assertion.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.solvavik.nexusdialog.controllers.RelatedObjectController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talrifen.MaximobileApplication;
import com.talrifen.StandIn;
import com.talrifen.model.App;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;


import static com.talrifen.activity.CreateRecordActivityTest.alert;
import static com.talrifen.activity.CreateRecordActivityTest.built;
import static com.talrifen.activity.CreateRecordActivityTest.form;
import static com.talrifen.activity.CreateRecordActivityTest.lastButton;
import static com.talrifen.activity.CreateRecordActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RelatedObjectsActivityTest {

    /**
     * A fresh server rule for each test; server.state() is read at the end to see what the
     * parent's save actually stored.
     */
    @Rule
    public final StandIn.Server server = new StandIn.Server();

    @Before
    public void signIn() throws Exception {
        // The rows screen and the parent form both talk to the server, so each test starts signed
        // in.
        AppsActivityTest.signIn("jdoe", "secret");
    }

    /** The rows the screen lists. */
    private static List<View> rows(RelatedObjectsActivity rows) {
        // Takes the screen's list and builds each row through the adapter instead of reading the
        // ListView's children, so rows that were never laid out are still returned.
        ListView list = rows.findViewById(R.id.related_list);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position, so the
            // returned views reflect the adapter's current data.
            views.add(list.getAdapter().getView(i, null, list));
        }
        return views;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.related_text)).getText().toString();
    }

    /** Runs the child-row form the rows screen started and hands its result back. */
    private static <T extends Activity> void childForm(RelatedObjectsActivity rows, Class<T> form, int lay,
                                                       String... values) throws Exception {
        // Removes the next intent started for a result, so each call consumes exactly one launch;
        // the click that starts the child form must come first or this is null.
        ShadowActivity.IntentForResult started = shadowOf(rows).getNextStartedActivityForResult();
        T child = built(form, started.intent);
        // The values are name/value pairs taken two at a time, e.g. "ITEMNUM", "HOSE-5", "QTY",
        // "3" sets two fields; an odd count would index past the end.
        for (int i = 0; i < values.length; i += 2) {
            form(child).getModel().setValue(values[i], values[i + 1]);
        }
        // The last button in the child's layout is taken as its submit button, and the child must
        // finish after it.
        lastButton(child, lay).performClick();
        assertTrue(child.isFinishing());
        // Delivers the child's result code and intent back to the rows screen under the original
        // request intent, as Android would after the child finishes.
        shadowOf(rows).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedEditedAndDeletedRowsReachTheServerWithTheParentsSave() throws Exception {
        App sr = CreateRecordActivityTest.app("SR");
        MaximobileApplication.get().setCurrentApp(sr);
        UpdateRecordActivity parent = built(UpdateRecordActivity.class, new Intent()
                .putExtra("isCreateRecord", false).putExtra("app", sr).putExtra("recordId", "1001")
                .putExtra("attributeName", "TICKETID"));
        tap(parent, RelatedObjectController.class::isInstance);
        // The related-object field opens the rows screen asynchronously, so this waits until a
        // launch for a result has been recorded.
        StandIn.await(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(parent).getNextStartedActivityForResult();
        RelatedObjectsActivity rows = Robolectric.buildActivity(RelatedObjectsActivity.class, opened.intent).setup().get();

        // Add starts a create-record child form, which the next call runs and submits.
        rows.findViewById(R.id.related_add).performClick();
        childForm(rows, CreateRecordActivity.class, R.id.create_record_lay, "ITEMNUM", "HOSE-5", "QTY", "3");
        // After the add, position 1 is the existing row that the final listing shows as "#2", so
        // this edit changes its quantity to 5.
        rows(rows).get(1).findViewById(R.id.related_edit).performClick();
        childForm(rows, UpdateRecordActivity.class, R.id.update_record_lay, "QTY", "5");
        // Position 0 is the other existing row, and it is deleted only once the confirm alert's OK
        // is pressed.
        rows(rows).get(0).findViewById(R.id.related_delete).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> listed = rows(rows);
        assertEquals(2, listed.size());
        // An edited existing row keeps its "#" number and line label, while the added row is
        // headed by the new_row string and lists after it.
        assertEquals("#2\nLine: 2\nItem: VALVE-10\nQuantity: 5", text(listed.get(0)));
        assertEquals(rows.getString(R.string.new_row) + "\nItem: HOSE-5\nQuantity: 3", text(listed.get(1)));

        // Back on the rows screen sets its result, which is then handed to the parent like a child
        // form's result.
        rows.onBackPressed();
        shadowOf(parent).receiveResult(opened.intent, shadowOf(rows).getResultCode(), shadowOf(rows).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The save button is looked up by its tag inside the update layout rather than by its
        // text.
        parent.findViewById(R.id.update_record_lay).findViewWithTag("saveButton").performClick();
        // An alert appears once the save finishes, so waiting for it makes sure the server has the
        // changes before they are read.
        StandIn.await(() -> alert() != null);

        // Two entries are stored and the deleted row is not among them; the edited row comes first
        // with recordid "2", and the added row second with only its values.
        JsonArray lines = server.state().record("SR", "1001").children.getAsJsonArray("SRLINES");
        assertEquals(2, lines.size());
        JsonObject edited = lines.get(0).getAsJsonObject();
        assertEquals("2", edited.get("recordid").getAsString());
        assertEquals("5", edited.getAsJsonObject("values").get("QTY").getAsString());
        JsonObject added = lines.get(1).getAsJsonObject().getAsJsonObject("values");
        assertEquals("HOSE-5", added.get("ITEMNUM").getAsString());
        assertEquals("3", added.get("QTY").getAsString());
    }
}

