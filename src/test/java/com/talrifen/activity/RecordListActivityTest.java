/*
 * Tests the record list screen with its two tabs, paging, pull to refresh, empty tabs, search and
 * rotation, and supplies the helpers the detail tests use to reach it. openList signs in and picks
 * an app through AppsActivityTest, then starts RecordListActivity with the intent that produced.
 * It returns once both tabs have loaded and the progress bar is gone. Rows are read through
 * column, which first scrolls the position into view because a RecyclerView only binds holders for
 * rows it has laid out. ids and tapRow are built on column. Data comes from the StandIn.Server
 * rule, whose state some tests change directly.
 */
package com.talrifen.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.talrifen.StandIn;
import com.talrifen.adapter.RecordsAdapter;
import com.talrifen.model.RecordListResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {

    @Rule
    public final StandIn.Server server = new StandIn.Server();

    /** Signs in, taps Service Requests on the apps list and starts the list it opens, once both tabs have loaded. */
    static ActivityController<RecordListActivity> openList(String userid, String password) throws Exception {
        // Without a named app, Service Requests is opened.
        return openList(userid, password, "Service Requests");
    }

    static ActivityController<RecordListActivity> openList(String userid, String password, String app) throws Exception {
        // Sign-in and the app tap happen on earlier screens; the intent they yield carries what
        // the list needs for that app.
        Intent intent = AppsActivityTest.open(AppsActivityTest.signIn(userid, password), app);
        ActivityController<RecordListActivity> controller = Robolectric.buildActivity(RecordListActivity.class, intent).setup().visible();
        RecordListActivity list = controller.get();
        // Each tab must show either rows or its no-record view, and the progress bar must be gone,
        // before any test reads rows.
        StandIn.await(() -> loaded(list, 0) && loaded(list, 1) && list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return controller;
    }

    /** Whether the tab at this position shows records or its no-record message. */
    private static boolean loaded(RecordListActivity list, int position) {
        // A page not yet created gives null here and counts as not loaded. The no-record view is
        // looked up in the pager child at the same position.
        RecyclerView records = tab(list, position);
        return records != null && records.getAdapter() != null && (records.getAdapter().getItemCount() > 0
                || ((ViewPager) list.findViewById(R.id.viewpager)).getChildAt(position).findViewById(R.id.norecordlay).getVisibility() == View.VISIBLE);
    }

    /** The record list of the tab at this position. */
    static RecyclerView tab(RecordListActivity list, int position) {
        ViewPager pager = list.findViewById(R.id.viewpager);
        // Guarded by the child count, so a page that does not exist yet yields null instead of
        // failing.
        return pager.getChildCount() > position ? pager.getChildAt(position).findViewById(R.id.demandlw) : null;
    }

    /** The text of a column of the row at this position, scrolled into view. */
    static String column(RecyclerView records, int position, int column) {
        // Scrolling only requests a layout. Idling the main looper runs it, so a holder exists for
        // the position before it is read.
        records.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) records.findViewHolderForAdapterPosition(position).itemView.findViewById(column)).getText().toString();
    }

    /** The "#id" column of all rows, top down. */
    static List<String> ids(RecyclerView records) {
        List<String> ids = new ArrayList<>();
        // Every row is read through column, so each one is scrolled into view in turn.
        for (int i = 0; i < records.getAdapter().getItemCount(); i++) {
            ids.add(column(records, i, R.id.val1));
        }
        return ids;
    }

    /** Taps the row of this record and gives the screen it starts. */
    static ShadowActivity.IntentForResult tapRow(RecordListActivity list, RecyclerView records, String recordId) {
        for (int i = 0; i < records.getAdapter().getItemCount(); i++) {
            // val1 shows the id with a leading '#', for example "#1002" for record 1002.
            if (("#" + recordId).equals(column(records, i, R.id.val1))) {
                // The row click starts the detail screen for a result, and the shadow returns that
                // intent with its request code.
                records.findViewHolderForAdapterPosition(i).itemView.performClick();
                return shadowOf(list).getNextStartedActivityForResult();
            }
        }
        throw new AssertionError("no row " + recordId);
    }

    private static void search(RecordListActivity list, String query) throws Exception {
        ((SearchView) list.findViewById(R.id.searchView)).setQuery(query, true);
        // setQuery with submit true runs the search, and the results layout becomes visible once
        // it is shown.
        StandIn.await(() -> list.findViewById(R.id.searchViewLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theTabsShowTheUsersAssignmentsAndRequestsNewestFirstAndPullToRefreshReloads() throws Exception {
        RecordListActivity list = openList("jdoe", "secret").get();

        RecyclerView assignments = tab(list, 0);
        // The first page of assignments holds 20 rows newest first, from #1030 down to #1011 (1030
        // - 1011 + 1 = 20).
        assertEquals(20, assignments.getAdapter().getItemCount());
        assertEquals("#1030", column(assignments, 0, R.id.val1));
        assertEquals("#1011", column(assignments, 19, R.id.val1));
        // The requests tab has only four records, also listed newest first.
        assertEquals(Arrays.asList("#1006", "#1004", "#1003", "#1002"), ids(tab(list, 1)));
        assertEquals("Replace projector bulb", column(tab(list, 1), 0, R.id.val2));

        // The description is changed at the server, so only a real reload can show the new
        // summary.
        server.state().record("SR", "1006").values.put("DESCRIPTION", "Replace both bulbs");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab(list, 1).getParent();
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called the way a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The indicator stops once the reload has finished.
        StandIn.await(() -> !swipe.isRefreshing());
        assertEquals("Replace both bulbs", column(tab(list, 1), 0, R.id.val2));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheLastOne() throws Exception {
        RecordListActivity list = openList("jdoe", "secret").get();
        RecyclerView assignments = tab(list, 0);

        // Scrolling far past the end loads the next page, which brings the count from 20 to 26.
        assignments.scrollBy(0, 100000);
        StandIn.await(() -> assignments.getAdapter().getItemCount() == 26);
        // Two more scrolls past the end must add nothing, since the second page was the last.
        // Waiting on the progress bar lets any further request finish before counting.
        assignments.scrollBy(0, 100000);
        assignments.scrollBy(0, 100000);
        StandIn.await(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        assertEquals(26, assignments.getAdapter().getItemCount());
        // The last row, at position 25, is #1001.
        assertEquals("#1001", column(assignments, 25, R.id.val1));
    }

    @Test
    public void anEmptyTabShowsItsMessage() throws Exception {
        // This account has neither assignments nor requests, so both tabs must show their
        // no-record view.
        RecordListActivity list = openList("ekaya", "trainee1").get();

        for (int position = 0; position < 2; position++) {
            View page = ((ViewPager) list.findViewById(R.id.viewpager)).getChildAt(position);
            assertEquals(0, tab(list, position).getAdapter().getItemCount());
            assertEquals(View.VISIBLE, page.findViewById(R.id.norecordlay).getVisibility());
        }
        // The requests page shows the request variant of the no-record text, inside its
        // willinformassignment view.
        View requests = ((ViewPager) list.findViewById(R.id.viewpager)).getChildAt(1);
        assertEquals(list.getString(R.string.willinformrequest),
                ((TextView) requests.findViewById(R.id.willinformassignment)).getText().toString());
    }

    @Test
    public void aSearchShowsTheMatchesOrTheNotFoundViewAndCancelReturnsToTheTabs() throws Exception {
        RecordListActivity list = openList("jdoe", "secret").get();
        RecyclerView results = list.findViewById(R.id.searchViewRecycler);

        search(list, "1002");
        // The wait needs the results adapter to be set and exactly one row laid out.
        StandIn.await(() -> results.getAdapter() != null && results.getChildCount() == 1);
        assertEquals(Arrays.asList("#1002"), ids(results));
        // While results show, the tab layout and the not-found view are both hidden.
        assertEquals(View.GONE, list.findViewById(R.id.detailLayout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.emptySearchViewLayout).getVisibility());
        ShadowActivity.IntentForResult detail = tapRow(list, results, "1002");
        assertEquals(RecordItemDetailActivity.class.getName(), detail.intent.getComponent().getClassName());

        // A query with no match shows emptySearchViewLayout instead.
        search(list, "9999");
        StandIn.await(() -> list.findViewById(R.id.emptySearchViewLayout).getVisibility() == View.VISIBLE);

        // Cancel hides the search, brings back the tabs and clears the query.
        list.findViewById(R.id.cancelSearchView).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.searchViewLayout).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.detailLayout).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.sliding_tabs).getVisibility());
        assertEquals("", ((SearchView) list.findViewById(R.id.searchView)).getQuery().toString());
    }

    @Test
    public void aSearchAndTheRequestsTabKeptOverARotationShowAgain() throws Exception {
        ActivityController<RecordListActivity> controller = openList("jdoe", "secret");
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        search(controller.get(), "1002");
        // recreate destroys and rebuilds the activity as a rotation does, and idling lets the
        // restored search run again.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The results view is read from the new activity, since the old one is destroyed.
        RecyclerView results = controller.get().findViewById(R.id.searchViewRecycler);
        StandIn.await(() -> results.getAdapter() != null && results.getChildCount() == 1);
        assertEquals(Arrays.asList("#1002"), ids(results));
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void aRecycledRowShowsOnlyTheListValuesOfItsRecord() throws Exception {
        RecordListActivity list = openList("jdoe", "secret").get();
        RecyclerView requests = tab(list, 1);
        // The record comes from the tap intent and is cut to its first attribute.
        RecordListResponse.Record record = (RecordListResponse.Record) tapRow(list, requests, "1006").intent.getSerializableExtra("item_record");
        record.setAttributeList(record.getAttributeList().subList(0, 1));
        ((RecordsAdapter) requests.getAdapter()).setList(new ArrayList<>(Collections.singletonList(record)));

        assertEquals("Replace projector bulb", column(requests, 0, R.id.val2));
        // val3 must be empty, not left with the earlier record's text, so binding has to clear a
        // column its record has no value for.
        assertEquals("", column(requests, 0, R.id.val3));
    }
}
