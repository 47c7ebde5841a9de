/*
 * Exercises the record detail screen reached from the record list: the fields it shows, the
 * documents link, the update form, and the work timer with its stop dialog and date-time pickers.
 * It also follows a saved update as activity results pass back through detail and list. Each test
 * signs in and opens the list through RecordListActivityTest helpers, taps a row, and starts the
 * detail activity with the intent that tap produced. That way the screen gets exactly the record
 * extras the list sends. The helpers find, field and text read the screen by walking the view
 * tree, and server state is checked through the StandIn.Server rule.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talrifen.StandIn;
import com.talrifen.model.DocChooseModel;
import com.talrifen.model.RecordListResponse;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordItemDetailActivityTest {

    @Rule
    public final StandIn.Server server = new StandIn.Server();

    /**
     * Checks first that the tap targeted this activity. visible() attaches the window so that
     * clicks and dialogs behave as they do on screen.
     */
    private static RecordItemDetailActivity start(ShadowActivity.IntentForResult tapped) {
        assertEquals(RecordItemDetailActivity.class.getName(), tapped.intent.getComponent().getClassName());
        return Robolectric.buildActivity(RecordItemDetailActivity.class, tapped.intent).setup().visible().get();
    }

    /** The value shown beside a field's label. */
    private static String field(Activity detail, String label) {
        // label_cont holds one row per field. A row is a ViewGroup whose first child is the label
        // and whose second is the value; children that are not ViewGroups are skipped.
        ViewGroup fields = detail.findViewById(R.id.label_cont);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View row = fields.getChildAt(i);
            if (row instanceof ViewGroup && label.equals(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString())) {
                return ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString();
            }
        }
        // Throwing instead of returning null makes a missing label fail with its name rather than
        // with a NullPointerException.
        throw new AssertionError("no field " + label);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view under root that is of this type and, for text views, shows this text. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // A null text matches any view of the type. With a text, the cast to TextView needs type
        // to be TextView or a subclass, which every call here passes.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // The search is depth-first and pre-order: the root is tested before its children, and
        // children are tried in index order, so the first match in layout order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aRowShowsTheRecordAndUpdateReachesTheFormWhoseSaveTheListShows() throws Exception {
        ActivityController<RecordListActivity> listController = RecordListActivityTest.openList("jdoe", "secret");
        RecordListActivity list = listController.get();
        // Tab 1 is the requests tab, where record 1002 is listed.
        RecyclerView requests = RecordListActivityTest.tab(list, 1);
        ShadowActivity.IntentForResult tapped = RecordListActivityTest.tapRow(list, requests, "1002");
        // 100 is the request code of the detail screen's start. The same tapped intent is later
        // used to hand the result back to the list.
        assertEquals(100, tapped.requestCode);
        RecordListResponse.Record record = (RecordListResponse.Record) tapped.intent.getSerializableExtra("item_record");
        // The hash of the record from the tap intent is taken before the screen shows its fields
        // and compared after, so showing them must leave that object's state unchanged.
        int hashCode = record.hashCode();
        RecordItemDetailActivity detail = start(tapped);

        assertEquals(detail.getString(R.string.record_no) + " #1002", text(detail, R.id.title_rd));
        assertEquals("Flickering lights in office 200", field(detail, "Summary"));
        // The reported time is shown as day.month.year hour:minute.
        assertEquals("05.03.2024 10:00", field(detail, "Reported"));
        assertEquals(hashCode, record.hashCode());
        assertEquals("INPRG", field(detail, "Status"));
        assertEquals(detail.getString(R.string.no), field(detail, "Urgent"));
        assertEquals("Jane Doe", ((TextView) ((ViewGroup) detail.findViewById(R.id.label_assigned_cont)).getChildAt(0)).getText().toString());

        // Clears intents queued earlier, so the next read sees the one the documents click starts.
        shadowOf(detail).clearNextStartedActivities();
        ((View) find(detail.findViewById(R.id.docs_cont), TextView.class, "Documents").getParent()).performClick();
        Intent docs = shadowOf(detail).getNextStartedActivity();
        assertEquals(DocChooseActivity.class.getName(), docs.getComponent().getClassName());
        // The documents screen opens read-only for record 1002, with document type DOC.
        assertTrue(docs.getBooleanExtra("readOnly", false));
        assertEquals("1002", docs.getStringExtra("recordId"));
        assertEquals("DOC", ((DocChooseModel) docs.getSerializableExtra("doc")).getDocType());

        // The show button stays hidden when the record can be updated; the read-only test sees the
        // reverse.
        assertEquals(View.GONE, detail.findViewById(R.id.show).getVisibility());
        detail.findViewById(R.id.rtupdate).performClick();
        ShadowActivity.IntentForResult update = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(UpdateRecordActivity.class.getName(), update.intent.getComponent().getClassName());
        assertEquals("1002", update.intent.getStringExtra("recordId"));
        assertEquals("TICKETID", update.intent.getStringExtra("attributeName"));

        // The form loads its fields asynchronously, so the test waits until an EditText shows the
        // current summary before editing it.
        UpdateRecordActivity form = Robolectric.buildActivity(UpdateRecordActivity.class, update.intent).setup().visible().get();
        View formRoot = form.findViewById(R.id.update_record_lay);
        StandIn.await(() -> find(formRoot, EditText.class, "Flickering lights in office 200") != null);
        find(formRoot, EditText.class, "Flickering lights in office 200").setText("Lights fixed in office 200");
        // The save button is found by its tag. Clicking waits until the form enables it.
        Button save = (Button) formRoot.findViewWithTag("saveButton");
        StandIn.await(save::isEnabled);
        save.performClick();
        // Saving first asks for confirmation in an AlertDialog, and its positive button sends the
        // change.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work, so the form finishes with its result set.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Robolectric does not pass results between activities on its own. The test hands the
        // form's result to the detail screen, then the detail's result to the list, each with the
        // intent that started it.
        shadowOf(detail).receiveResult(update.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // The result is delivered between pause and resume, in the order a device uses when the
        // user comes back to the list.
        listController.pause();
        shadowOf(list).receiveResult(tapped.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        listController.resume();
        // 1002 is at position 3 of the requests tab (#1006, #1004, #1003, #1002). After the reload
        // its summary column shows the new text.
        StandIn.await(() -> "Lights fixed in office 200".equals(RecordListActivityTest.column(requests, 3, R.id.val2)));
        assertEquals("#1002", RecordListActivityTest.column(requests, 3, R.id.val1));
    }

    @Test
    public void showOpensTheFormReadOnlyWhereTheRecordCannotBeUpdated() throws Exception {
        // This account's Work Orders list holds record 5001 in tab 1, which cannot be updated, so
        // the update button is hidden.
        RecordListActivity list = RecordListActivityTest.openList("asmith", "dispatch1", "Work Orders").get();
        RecordItemDetailActivity detail = start(RecordListActivityTest.tapRow(list, RecordListActivityTest.tab(list, 1), "5001"));
        assertEquals(View.GONE, detail.findViewById(R.id.rtupdate).getVisibility());

        // show starts the same update form, but with readOnly set.
        detail.findViewById(R.id.show).performClick();
        ShadowActivity.IntentForResult show = shadowOf(detail).getNextStartedActivityForResult();
        assertTrue(show.intent.getBooleanExtra("readOnly", false));
        UpdateRecordActivity form = Robolectric.buildActivity(UpdateRecordActivity.class, show.intent).setup().visible().get();
        View formRoot = form.findViewById(R.id.update_record_lay);
        StandIn.await(() -> find(formRoot, EditText.class, "Replace pump seal") != null);
        // In read-only mode the field shows its value but is disabled.
        assertFalse(find(formRoot, EditText.class, "Replace pump seal").isEnabled());
    }

    @Test
    public void theTimerStartsShowingItsTimeAndStopsThroughItsDialog() throws Exception {
        RecordListActivity list = RecordListActivityTest.openList("jdoe", "secret").get();
        RecordItemDetailActivity detail = start(RecordListActivityTest.tapRow(list, RecordListActivityTest.tab(list, 1), "1002"));
        Button timer = detail.findViewById(R.id.rtTimer);
        // Before a start the button offers to start, and no start time is shown.
        assertEquals(detail.getString(R.string.start_timer), timer.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.rtTimerDate).getVisibility());

        timer.performClick();
        // The start goes to the server, and the time appears once the screen has its answer.
        StandIn.await(() -> detail.findViewById(R.id.rtTimerDate).getVisibility() == View.VISIBLE);
        String started = text(detail, R.id.rtTimerDate);
        // The pattern requires two two-digit date parts and a four-digit one separated by slashes,
        // a time with seconds, and a non-empty suffix. The shown text is also the failure message.
        assertTrue(started, started.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d .+"));
        assertEquals(detail.getString(R.string.stop_timer), timer.getText().toString());
        // The server now holds a start for record SR 1002 and this user.
        assertNotNull(server.state().timerStart(server.state().record("SR", "1002"), "jdoe"));
        // Starting the timer already sets RESULT_OK on the detail screen, so the list gets an OK
        // result even without an update.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // A click while the timer runs opens the stop dialog instead of stopping at once.
        timer.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(started, ((TextView) dialog.findViewById(R.id.start_timer_tv)).getText().toString());
        assertFalse(((TextView) dialog.findViewById(R.id.stop_timer_tv)).getText().toString().isEmpty());
        // Start and stop are moments apart, so the duration shows 00 hours and 00 minutes.
        assertEquals("00", ((TextView) dialog.findViewById(R.id.hourTv)).getText().toString());
        assertEquals("00", ((TextView) dialog.findViewById(R.id.minuteTv)).getText().toString());
        // finish_button sends the stop. Afterwards the button offers start again, the start is
        // cleared at the server and exactly one time entry is recorded.
        dialog.findViewById(R.id.finish_button).performClick();

        StandIn.await(() -> detail.getString(R.string.start_timer).equals(timer.getText().toString()));
        assertEquals(View.GONE, detail.findViewById(R.id.rtTimerDate).getVisibility());
        assertNull(server.state().timerStart(server.state().record("SR", "1002"), "jdoe"));
        assertEquals(1, server.state().timeEntries().size());
    }

    /** Opens the date-time picker of a timer dialog field, picks this day and time, and presses OK. */
    private static void pick(RecordItemDetailActivity detail, Dialog timerDialog, int field, int day, int hour) {
        // The picker opens as a DialogFragment tagged dialog_time. executePendingTransactions
        // commits it at once, so it can be found and its dialog read.
        timerDialog.findViewById(field).performClick();
        detail.getSupportFragmentManager().executePendingTransactions();
        Dialog picker = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog_time")).getDialog();
        View root = picker.getWindow().getDecorView();
        // DatePicker months count from zero, so 2 is March.
        find(root, DatePicker.class, null).updateDate(2024, 2, day);
        TimePicker time = find(root, TimePicker.class, null);
        time.setHour(hour);
        // Minutes are set to zero, so every picked time is a whole hour.
        time.setMinute(0);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the OK handling, so the dialog field is updated before the next pick.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStopBeforeTheStartIsRefusedWithItsMessage() throws Exception {
        RecordListActivity list = RecordListActivityTest.openList("jdoe", "secret").get();
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("1001", true);
        RecyclerView results = list.findViewById(R.id.searchViewRecycler);
        StandIn.await(() -> results.getAdapter() != null && results.getChildCount() == 1);
        RecordItemDetailActivity detail = start(RecordListActivityTest.tapRow(list, results, "1001"));
        Button timer = detail.findViewById(R.id.rtTimer);
        // Record 1001 already has a running timer. The button offers stop, and the start time is
        // shown as the server stored it.
        assertEquals(detail.getString(R.string.stop_timer), timer.getText().toString());
        assertEquals("2024-03-07 09:00:00", text(detail, R.id.rtTimerDate));

        timer.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The stop is set to 9:00 on the 7th, then the start to 10:00 the same day, so the start
        // is an hour after the stop and the screen answers with the choose_vaild_date message.
        pick(detail, dialog, R.id.stop_timer_layout, 7, 9);
        pick(detail, dialog, R.id.start_timer_layout, 7, 10);
        assertEquals(detail.getString(R.string.choose_vaild_date),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Finishing anyway must end in a new dialog, other than the timer dialog, whose message
        // mentions "before the start". The timer stays running on screen and at the server, and no
        // time entry is recorded.
        dialog.findViewById(R.id.finish_button).performClick();
        StandIn.await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("before the start"));
        assertEquals(detail.getString(R.string.stop_timer), timer.getText().toString());
        assertEquals("2024-03-07 09:00:00", server.state().timerStart(server.state().record("SR", "1001"), "jdoe"));
        assertTrue(server.state().timeEntries().isEmpty());
    }

    @Test
    public void leavingWhileTheTimerStartIsPendingDropsItsReply() throws Exception {
        RecordListActivity list = RecordListActivityTest.openList("jdoe", "secret").get();
        ShadowActivity.IntentForResult tapped = RecordListActivityTest.tapRow(list, RecordListActivityTest.tab(list, 1), "1002");
        // The activity is destroyed right after the start click, before any answer can arrive.
        ActivityController<RecordItemDetailActivity> detail = Robolectric.buildActivity(RecordItemDetailActivity.class, tapped.intent).setup().visible();
        detail.get().findViewById(R.id.rtTimer).performClick();
        detail.pause().stop().destroy();

        // On a device an error that reaches RxJava's handler ends the app.
        List<Throwable> errors = new ArrayList<>();
        // RxJava sends errors that cannot reach a subscriber to this handler. Collecting them
        // shows whether the late reply produced one.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            // Waiting for the server to record the start shows the request went out. The sleep and
            // idle then let the reply reach the app after the screen is gone.
            StandIn.await(() -> server.state().timerStart(server.state().record("SR", "1002"), "jdoe") != null);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // reset restores the default handler even if the wait fails, so later tests are not
            // affected.
            RxJavaPlugins.reset();
        }
        // An empty list means the reply was dropped without an error.
        assertEquals(Collections.emptyList(), errors);
    }

    @Test
    public void aRecordWithoutAttributesStillShowsItsAssigneesDocumentsTimerAndUpdate() throws Exception {
        RecordListActivity list = RecordListActivityTest.openList("jdoe", "secret").get();
        ShadowActivity.IntentForResult tapped = RecordListActivityTest.tapRow(list, RecordListActivityTest.tab(list, 1), "1002");
        RecordListResponse.Record record = (RecordListResponse.Record) tapped.intent.getSerializableExtra("item_record");
        // The attribute list is emptied and the record is put back into the intent, so the screen
        // receives a record with no attributes.
        record.setAttributeList(new ArrayList<>());
        tapped.intent.putExtra("item_record", record);
        RecordItemDetailActivity detail = start(tapped);

        // Even without attributes the assignee, the documents entry, the start button and the
        // update button are all still shown.
        assertEquals("Jane Doe", ((TextView) ((ViewGroup) detail.findViewById(R.id.label_assigned_cont)).getChildAt(0)).getText().toString());
        assertNotNull(find(detail.findViewById(R.id.docs_cont), TextView.class, "Documents"));
        assertEquals(detail.getString(R.string.start_timer), ((Button) detail.findViewById(R.id.rtTimer)).getText().toString());
        detail.findViewById(R.id.rtupdate).performClick();
        assertEquals(UpdateRecordActivity.class.getName(), shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
