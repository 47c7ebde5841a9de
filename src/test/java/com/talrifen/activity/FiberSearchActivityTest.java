/*
 * Robolectric tests drive the fiber search screen against the StandIn.Server rule's backend. open
 * signs in through AppsActivityTest, taps the app's row and builds the activity from the intent
 * that row starts; search taps the search button and waits until either the results list or the
 * no-record view is visible. Tests choose a request type from a dialog list, then check the order
 * of results, their flags, the details screen a row opens and the return to the inputs. One test
 * binds a record with a single attribute column to a row that already showed another record.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrifen.StandIn;
import com.talrifen.adapter.FiberSearchResultAdapter;
import com.talrifen.model.RecordListResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FiberSearchActivityTest {

    /**
     * A fresh server per test; aRowShowsOnlyItsOwnValuesEvenWithoutADuration changes a record
     * through its state before searching.
     */
    @Rule
    public final StandIn.Server server = new StandIn.Server();

    /** Signs in as jdoe and taps the apps list's row of the app; returns the intent that row starts. */
    static Intent openApp(String description) throws Exception {
        // signIn's result is handed to open, which taps the row with this description and returns
        // the intent it starts.
        return AppsActivityTest.open(AppsActivityTest.signIn("jdoe", "secret"), description);
    }

    /** The first view under root that shows this text. */
    static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Gives null when no view matches rather than throwing.
        return found.isEmpty() ? null : found.get(0);
    }

    private FiberSearchActivity open() throws Exception {
        return Robolectric.buildActivity(FiberSearchActivity.class, openApp("Red Fiber Search")).setup().get();
    }

    private static void search(FiberSearchActivity activity) throws Exception {
        activity.findViewById(R.id.search_btn).performClick();
        RecyclerView results = activity.findViewById(R.id.demandlw);
        // Either view ends the wait, so one helper serves both a search with matches and one with
        // none.
        StandIn.await(() -> results.getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.norecordlay).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aMatchShowsNewestFirstWithItsFlagAndOpensTheDetails() throws Exception {
        FiberSearchActivity activity = open();
        // The request type field opens a dialog whose list has id items; its first entry fills in
        // "Fiber".
        activity.findViewById(R.id.requestType).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.items);
        shadowOf(types).performItemClick(0);
        assertEquals("Fiber", ((EditText) activity.findViewById(R.id.requestType)).getText().toString());
        search(activity);

        RecyclerView results = activity.findViewById(R.id.demandlw);
        // Two matches, newest first: 3003 is shown above 3001.
        assertEquals(2, results.getAdapter().getItemCount());
        View first = results.getChildAt(0);
        assertEquals("#3003", ((TextView) first.findViewById(R.id.val1)).getText().toString());
        // The first row shows the success flag and the second the route flag.
        assertEquals(View.VISIBLE, first.findViewById(R.id.successflag).getVisibility());
        View second = results.getChildAt(1);
        assertEquals("#3001", ((TextView) second.findViewById(R.id.val1)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.routeflag).getVisibility());
        // Showing results hides the input layout, and no dialog is left open.
        assertEquals(View.GONE, activity.findViewById(R.id.input_layout).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        second.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordItemDetailActivity.class.getName(), details.getComponent().getClassName());
        // The record travels as the "item_record" extra; its id has no "#", which only the row
        // label adds.
        assertEquals("3001", ((RecordListResponse.Record) details.getSerializableExtra("item_record")).getRecordid());
        Activity detail = Robolectric.buildActivity(RecordItemDetailActivity.class, details).setup().get();
        // The details title is the record_no string followed by " #3001".
        assertEquals(activity.getString(R.string.record_no) + " #3001",
                ((TextView) detail.findViewById(R.id.title_rd)).getText().toString());
        assertNotNull(withText(detail.findViewById(R.id.label_cont), "Anka Tekstil"));

        // Search again brings the inputs back and hides the results list.
        shadowOf(activity).clickMenuItem(R.id.search_again);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_layout).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void noMatchShowsTheNoRecordView() throws Exception {
        FiberSearchActivity activity = open();
        ((EditText) activity.findViewById(R.id.customerAddress)).setText("bursa");
        ((EditText) activity.findViewById(R.id.dateText)).setText("15.02.2024");
        search(activity);

        // With no match the no-record view is shown and the list stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.norecordlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.demandlw).getVisibility());
    }

    @Test
    public void aRowShowsOnlyItsOwnValuesEvenWithoutADuration() throws Exception {
        // Blanks DURATION of record 3003 on the server before the search.
        server.state().record("REDFIBER", "3003").values.put("DURATION", "");
        FiberSearchActivity activity = open();
        activity.findViewById(R.id.requestType).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.items)).performItemClick(0);
        search(activity);

        RecyclerView results = activity.findViewById(R.id.demandlw);
        View first = results.getChildAt(0);
        assertEquals("#3003", ((TextView) first.findViewById(R.id.val1)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.successflag).getVisibility());

        // Record 3001 with its first list column only, bound to the row that showed 3003.
        results.getChildAt(1).performClick();
        RecordListResponse.Record record = (RecordListResponse.Record) shadowOf(activity).getNextStartedActivity().getSerializableExtra("item_record");
        // Keeps only the first attribute column, so the row has a value for val2 and none for
        // val3.
        record.setAttributeList(record.getAttributeList().subList(0, 1));
        // A new adapter binds this record at position 0 to the view holder that displayed 3003.
        new FiberSearchResultAdapter(activity, new ArrayList<>(Collections.singletonList(record)), "REDFIBERID")
                .onBindViewHolder((FiberSearchResultAdapter.ViewHolder) results.getChildViewHolder(first), 0);
        assertEquals("Anka Tekstil", ((TextView) first.findViewById(R.id.val2)).getText().toString());
        // val3 is cleared to an empty string rather than keeping the text left from 3003.
        assertEquals("", ((TextView) first.findViewById(R.id.val3)).getText().toString());
    }
}
