package com.talrifen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.github.solvavik.nexusdialog.FormElementController;
import com.github.solvavik.nexusdialog.controllers.RelatedObjectController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talrifen.MaximobileApplication;
import com.talrifen.StandIn;
import com.talrifen.model.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.StandInServer;

import static com.talrifen.activity.CreateRecordActivityTest.alert;
import static com.talrifen.activity.CreateRecordActivityTest.built;
import static com.talrifen.activity.CreateRecordActivityTest.form;
import static com.talrifen.activity.CreateRecordActivityTest.lastButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RelatedObjectsActivityTest {

    private StandInServer server;

    @Before
    public void signIn() throws Exception {
        server = CreateRecordActivityTest.signIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The row of the list whose text starts with the given line id ("#1", or "New row"). */
    private static View row(RelatedObjectsActivity rows, String start) {
        ListView list = rows.findViewById(R.id.related_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (((android.widget.TextView) view.findViewById(R.id.related_text)).getText().toString().startsWith(start)) {
                return view;
            }
        }
        throw new AssertionError("no row " + start);
    }

    /** Runs the child-row form the rows screen started and hands its result back. */
    private static <T extends Activity> void childForm(RelatedObjectsActivity rows, Class<T> form, int lay,
                                                       String... values) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(rows).getNextStartedActivityForResult();
        T child = built(form, started.intent);
        for (int i = 0; i < values.length; i += 2) {
            form(child).getModel().setValue(values[i], values[i + 1]);
        }
        lastButton(child, lay).performClick();
        assertTrue(child.isFinishing());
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
        for (FormElementController element : form(parent).getSections().get(0).getElements()) {
            if (element instanceof RelatedObjectController) {
                ((ViewGroup) element.getView()).getChildAt(1).performClick();
            }
        }
        StandIn.await(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(parent).getNextStartedActivityForResult();
        RelatedObjectsActivity rows = Robolectric.buildActivity(RelatedObjectsActivity.class, opened.intent).setup().get();

        rows.findViewById(R.id.related_add).performClick();
        childForm(rows, CreateRecordActivity.class, R.id.create_record_lay, "ITEMNUM", "HOSE-5", "QTY", "3");
        row(rows, "#2").findViewById(R.id.related_edit).performClick();
        childForm(rows, UpdateRecordActivity.class, R.id.update_record_lay, "QTY", "5");
        row(rows, "#1").findViewById(R.id.related_delete).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(rows, rows.getString(R.string.new_row)) != null);

        rows.onBackPressed();
        shadowOf(parent).receiveResult(opened.intent, shadowOf(rows).getResultCode(), shadowOf(rows).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        parent.findViewById(R.id.update_record_lay).findViewWithTag("saveButton").performClick();
        StandIn.await(() -> alert() != null);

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

