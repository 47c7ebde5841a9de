/*
 * Exercises the record update form against the server rule, mostly by reading and changing its
 * views the way a user would. Covered are the values shown for each kind of field, save, refused
 * save, routing, status change, read-only mode, validation and rebuilds after a dependent field
 * changes. Session expiry is tested at several moments, along with related-row results, failed
 * uploads and the lookup and picker controllers. Helpers find an input by its label row, a button
 * by its text, dialogs through ShadowDialog and field controllers through the form's sections.
 * Most tests sign in, open a record with open(), act, and then read server.state() to see what was
 * stored. Tests that need a moment in between, such as an expired session or a paused load, change
 * the server state or the executor before the step they target.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.github.solvavik.nexusdialog.FormElementController;
import com.github.solvavik.nexusdialog.controllers.ClassStructureController;
import com.github.solvavik.nexusdialog.controllers.DateTimePickerController;
import com.github.solvavik.nexusdialog.controllers.FormSectionController;
import com.github.solvavik.nexusdialog.controllers.RelatedObjectController;
import com.github.solvavik.nexusdialog.controllers.TableDomainController;
import com.github.solvavik.nexusdialog.controllers.TimePickerController;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talrifen.MaximobileApplication;
import com.talrifen.StandIn;
import com.talrifen.model.App;
import com.talrifen.model.ClassStructureRequest;
import com.talrifen.model.CreateAttributesResponse;
import com.talrifen.model.RelatedObjectChange;
import com.talrifen.model.RouteAttributeResponse;
import com.talrifen.model.RtRouteAttributesRequest;
import com.talrifen.model.UpdateAttr;
import com.talrifen.model.User;
import com.talrifen.model.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

import server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateRecordActivityTest {

    /**
     * Each test gets its own server; tests change its state before acting (emptying a form,
     * removing keys, setting the session timeout to zero) and read records from it afterward.
     */
    @Rule
    public final StandIn.Server server = new StandIn.Server();
    /**
     * Set by signIn and read by intent(), so signIn must run before open or intent or the "app"
     * extra is null.
     */
    private App app;

    /** Signs in as LoginActivity does and takes the SR app from the apps list. */
    private void signIn(String userid, String password) throws Exception {
        // Signs in through the apps screen's test helper, then takes the SR app from the apps list
        // for later intents.
        AppsActivityTest.signIn(userid, password);
        app = CreateRecordActivityTest.app("SR");
    }

    /** Opens the record's form as RecordItemDetailFragment's update (or show) button does, once built. */
    private UpdateRecordActivity open(String recordId, boolean readOnly) throws Exception {
        // The form is built after an asynchronous load, so this waits for the save button to
        // appear. That button is added even in read-only mode, where it is only hidden, which lets
        // read-only forms be opened the same way.
        UpdateRecordActivity activity = Robolectric.buildActivity(UpdateRecordActivity.class, intent(recordId, readOnly)).setup().get();
        StandIn.await(() -> button(activity, activity.getString(R.string.btn_save)) != null);
        return activity;
    }

    /** The intent RecordItemDetailFragment's update (or show) button starts the form with. */
    private Intent intent(String recordId, boolean readOnly) {
        // The current app, last record id and attribute name are set on the application as well as
        // put in the extras, so the activity finds them whichever source it reads.
        MaximobileApplication.get().setCurrentApp(app);
        MaximobileApplication.get().setLastRecordId(recordId);
        MaximobileApplication.get().setLastAttributeName("TICKETID");
        Intent intent = new Intent(MaximobileApplication.get(), UpdateRecordActivity.class)
                .putExtra("isCreateRecord", false)
                .putExtra("app", app)
                .putExtra("recordId", recordId)
                .putExtra("attributeName", "TICKETID");
        // The readOnly extra is added only when true; without it the form is editable.
        if (readOnly) {
            intent.putExtra("readOnly", Boolean.TRUE);
        }
        return intent;
    }

    /** The input view of the field with this label. */
    private static View field(Activity activity, String label) {
        // Each field row is a ViewGroup whose first child is the label and second the input, and
        // required fields carry a " *" suffix. For example the label "Summary" also matches
        // "Summary *". Lookup fails with an AssertionError when no row matches.
        ViewGroup form = activity.findViewById(R.id.update_record_lay);
        for (int i = 0; i < form.getChildCount(); i++) {
            View row = form.getChildAt(i);
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof TextView) {
                String text = ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
                if (text.equals(label) || text.equals(label + " *")) {
                    return ((ViewGroup) row).getChildAt(1);
                }
            }
        }
        throw new AssertionError("no field " + label);
    }

    private static String text(Activity activity, String label) {
        return ((TextView) field(activity, label)).getText().toString();
    }

    private static Button button(Activity activity, String text) {
        // Buttons sit directly in the form layout, outside the field rows; null is returned when
        // none shows the text, which lets tests assert that a button is absent.
        ViewGroup form = activity.findViewById(R.id.update_record_lay);
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Button && text.equals(((Button) form.getChildAt(i)).getText().toString())) {
                return (Button) form.getChildAt(i);
            }
        }
        return null;
    }

    /** Picks the item from the full-screen list a selection field opens. */
    private static void choose(Activity activity, String label, String item) throws Exception {
        // Clicking a selection field opens a dialog whose list fills asynchronously, so this waits
        // until the list exists and has at least one item.
        field(activity, label).performClick();
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getCount() > 0);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared with equals against the list's item objects, so the text must
            // match an item exactly.
            if (item.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Waits for a shown alert whose message holds the text, and returns it. */
    private static AlertDialog alert(String text) throws Exception {
        // Matches on contains, so a part of the message such as "1001 has been saved" is enough,
        // and the alert must be an AlertDialog that is showing.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the alert's OK. */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, for example the activity finishing after a success
        // alert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root that is of the type and, when text is given, shows it. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first from root. With a text given, root is cast to TextView, so the type must be
        // a TextView subclass; with null text, any view of the type matches.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // The instanceof check in the condition makes leaf views end the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the shown dialog holding a view of the type (with the text, when given). */
    private static <T extends View> T inDialog(Class<T> type, String text) throws Exception {
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, text) != null);
        // The await only reports that the view exists, so the search runs once more to return it.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, text);
    }

    /** The form's first field controller of the type. */
    private static <T extends FormElementController> T element(Activity activity, Class<T> type) {
        // Walks sections and elements in form order and returns the first controller of the type,
        // failing when there is none.
        for (FormSectionController section : CreateRecordActivityTest.form(activity).getSections()) {
            for (FormElementController element : section.getElements()) {
                if (type.isInstance(element)) {
                    return type.cast(element);
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Types the memo into the memo dialog and submits it. */
    private static void submitMemo(String memo) throws Exception {
        // The memo dialog's first EditText takes the memo, then its OK submits it.
        inDialog(EditText.class, null).setText(memo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void formShowsTheRecordsValuesInEveryKindOfField() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);

        // Every value comes from record 1001, shown through that field's own control; note the
        // zero floor is shown as "0", not left blank.
        assertEquals("Water leak in boiler room", text(activity, "Summary"));
        assertEquals("INPRG", text(activity, "Status"));
        assertEquals("PLUMB", text(activity, "Category"));
        assertEquals("2", text(activity, "Priority"));
        assertEquals("0", text(activity, "Floor"));
        assertEquals("BR100", text(activity, "Location"));
        assertEquals("Plumbing", text(activity, "Classification"));
        assertEquals("8 Mar 2024", text(activity, "Target date"));
        assertEquals("02:30", text(activity, "Estimated duration"));
        assertTrue(((Switch) field(activity, "Urgent")).isChecked());
        assertEquals("4 Mar 2024 09:10", text(activity, "Work started"));
        assertEquals("10:30", text(activity, "Preferred time"));
        assertEquals("120.50", text(activity, "Estimated cost"));
        assertEquals("LEAK", text(activity, "Problem code"));
        // Details is hidden by its whole row going GONE, which is why the field's parent is
        // checked.
        assertEquals(View.GONE, ((View) field(activity, "Details").getParent()).getVisibility());
        // Save starts disabled when nothing has changed yet; the rebuild test shows it enabled
        // after a change.
        assertFalse(button(activity, activity.getString(R.string.btn_save)).isEnabled());
        assertEquals(View.VISIBLE, button(activity, activity.getString(R.string.btn_change_status)).getVisibility());
    }

    @Test
    public void aFieldChangeSendsTheFieldsFilterFields() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);
        // Reads the activity's private form response by field name; renaming that field breaks
        // this test.
        RouteAttributeResponse form = ReflectionHelpers.getField(activity, "routeAttributeResponse");
        List<CreateAttributesResponse.Attribute> attributes = form.getAttributeList();
        // If LOCATION were missing, indexOf would give -1 and the get below would throw.
        int location = attributes.stream().map(CreateAttributesResponse.Attribute::getAttributeName).collect(Collectors.toList()).indexOf("LOCATION");

        // The converted list must stay position-aligned with the attributes, which looking up by
        // the same index relies on.
        UpdateAttr sent = Utils.convertUpdateAttr(attributes).get(location);
        // The LOCATION attribute has exactly one filter field, and the update attribute carries it
        // over equal to the original.
        assertEquals(1, sent.getFilterFields().size());
        assertEquals(attributes.get(location).getFilterFields(), sent.getFilterFields());
    }

    @Test
    public void saveSendsTheChangesAndTheAddedFilesAndReturnsWithUpdate() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);
        ((EditText) field(activity, "Summary")).setText("Leak fixed, valve replaced");
        ((Switch) field(activity, "Urgent")).setChecked(false);
        choose(activity, "Priority", "3");

        // After the label come file-name/content pairs, so Photos gets two files and Documents
        // one; the Photos button then reads "2 " plus the files string.
        CreateRecordActivityTest.addFiles(activity, "Photos", "valve.jpg", "valve", "flange.jpg", "flange");
        CreateRecordActivityTest.addFiles(activity, "Documents", "report.txt", "report");
        assertEquals("2 " + activity.getString(R.string.files), ((Button) field(activity, "Photos")).getText().toString());

        button(activity, activity.getString(R.string.btn_save)).performClick();
        // The success alert must be confirmed before the activity finishes and its result is set.
        confirm(alert("1001 has been saved"));

        State.Record record = server.state().record("SR", "1001");
        assertEquals("Leak fixed, valve replaced", record.values.get("DESCRIPTION"));
        // A switched-off Urgent is stored as "0".
        assertEquals("0", record.values.get("URGENT"));
        assertEquals("3", record.values.get("PRIORITY"));
        // Uploaded contents are checked in order, photos under PHOTO and documents under DOC.
        assertEquals(Arrays.asList("valve", "flange"), CreateRecordActivityTest.uploaded(server, "1001", "PHOTO"));
        assertEquals(Collections.singletonList("report"), CreateRecordActivityTest.uploaded(server, "1001", "DOC"));
        assertTrue(activity.isFinishing());
        // The "update" extra tells the caller the record changed; it is checked the same way after
        // routing and status changes.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("update", false));
    }

    @Test
    public void aRefusedSaveShowsTheServersExplanationAndKeepsTheForm() throws Exception {
        signIn("jdoe", "secret");
        // The server refuses any change to record 1006. Its explanation is shown, the activity
        // stays open and the stored description is unchanged.
        UpdateRecordActivity activity = open("1006", false);
        ((EditText) field(activity, "Summary")).setText("New bulb fitted");

        button(activity, activity.getString(R.string.btn_save)).performClick();

        alert("Record 1006 is RESOLVED and can no longer be changed");
        assertFalse(activity.isFinishing());
        assertEquals("Replace projector bulb", server.state().record("SR", "1006").values.get("DESCRIPTION"));
    }

    @Test
    public void routeSendsTheMemoAndTheWorkflowChoice() throws Exception {
        // This user's record 1004 offers routing but no status change, so that button is absent,
        // not hidden.
        signIn("asmith", "dispatch1");
        UpdateRecordActivity activity = open("1004", false);
        assertNull(button(activity, activity.getString(R.string.btn_change_status)));

        button(activity, activity.getString(R.string.route)).performClick();
        // Routing asks for a memo first and then shows the workflow choices as buttons, one of
        // which is picked by its text.
        submitMemo("Heating engineer needed");
        inDialog(Button.class, "Assign to field").performClick();
        confirm(alert("1004 has been routed"));

        State.Record record = server.state().record("SR", "1004");
        // Choosing "Assign to field" moves the record to the FIELD node, sets INPRG, assigns one
        // user and stores the memo as LASTMEMO.
        assertEquals("FIELD", record.wfNode);
        assertEquals("INPRG", record.values.get("STATUS"));
        assertEquals(Arrays.asList("jdoe"), record.assignees);
        assertEquals("Heating engineer needed", record.values.get("LASTMEMO"));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("update", false));
    }

    @Test
    public void statusChangeOffersTheAllowedStatusesAndSendsTheMemo() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1002", false);

        button(activity, activity.getString(R.string.btn_change_status)).performClick();
        // The dialog offers exactly the two statuses allowed from this record's state, shown by
        // label. Picking position 1, "Resolved", stores "RESOLVED".
        ListView statuses = inDialog(ListView.class, null);
        assertEquals(2, statuses.getCount());
        assertEquals("Queued", statuses.getItemAtPosition(0));
        assertEquals("Resolved", statuses.getItemAtPosition(1));
        shadowOf(statuses).performItemClick(1);
        submitMemo("New ballast fitted");
        confirm(alert("status of record 1002 has been changed"));

        State.Record record = server.state().record("SR", "1002");
        assertEquals("RESOLVED", record.values.get("STATUS"));
        assertEquals("New ballast fitted", record.values.get("LASTMEMO"));
        // The memo is stored as LASTMEMO and also appended as the last worklog entry.
        assertEquals("New ballast fitted", record.worklog.get(record.worklog.size() - 1).getAsJsonObject().get("memo").getAsString());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("update", false));
    }

    @Test
    public void showDisablesEveryFieldAndOffersNoButtons() throws Exception {
        signIn("jdoe", "secret");
        // In read-only mode each listed field is disabled, both buttons are GONE rather than
        // removed, and Photos only offers to show files.
        UpdateRecordActivity activity = open("1001", true);

        assertEquals("Water leak in boiler room", text(activity, "Summary"));
        for (String label : new String[] {"Summary", "Status", "Category", "Priority", "Floor", "Location", "Classification",
                "Target date", "Estimated duration", "Urgent", "Work started", "Preferred time", "Estimated cost", "Problem code"}) {
            assertFalse(label, field(activity, label).isEnabled());
        }
        assertEquals(View.GONE, button(activity, activity.getString(R.string.btn_save)).getVisibility());
        assertEquals(View.GONE, button(activity, activity.getString(R.string.btn_change_status)).getVisibility());
        assertEquals(activity.getString(R.string.btn_show), ((Button) field(activity, "Photos")).getText().toString());
    }

    @Test
    public void anEmptyRequiredFieldBlocksTheSubmitWithItsError() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);
        ((EditText) field(activity, "Summary")).setText("");

        // Summary was cleared to empty text just before, so the required check blocks the save.
        button(activity, activity.getString(R.string.btn_save)).performClick();

        // The error message is formatted with the field's label.
        String error = activity.getString(R.string.required_field_error_msg, "Summary");
        alert(error);
        // The third child of the field's row is its error text, made visible by the failed check.
        TextView fieldError = (TextView) ((ViewGroup) field(activity, "Summary").getParent()).getChildAt(2);
        assertEquals(View.VISIBLE, fieldError.getVisibility());
        // The stored description is unchanged, so nothing reached the server.
        assertEquals("Water leak in boiler room", server.state().record("SR", "1001").values.get("DESCRIPTION"));
    }

    @Test
    public void changingADependentFieldRebuildsTheFormFromTheServer() throws Exception {
        signIn("jdoe", "secret");
        // Record 1003 opens with Urgent off.
        UpdateRecordActivity activity = open("1003", false);
        assertFalse(((Switch) field(activity, "Urgent")).isChecked());

        // Category is a dependent field: choosing ELEC makes the form start itself again for a
        // result with a new intent.
        choose(activity, "Category", "ELEC");

        ShadowActivity.IntentForResult rebuild = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not launch that intent, so the test builds the rebuilt activity from
        // it.
        UpdateRecordActivity rebuilt = Robolectric.buildActivity(UpdateRecordActivity.class, rebuild.intent).setup().get();
        StandIn.await(() -> button(rebuilt, rebuilt.getString(R.string.btn_save)) != null);
        assertEquals("ELEC", text(rebuilt, "Category"));
        assertEquals("2", text(rebuilt, "Priority"));
        // Values loaded after the rebuild differ from before: Urgent is now on, Details is visible
        // and save is enabled.
        assertTrue(((Switch) field(rebuilt, "Urgent")).isChecked());
        assertEquals(View.VISIBLE, ((View) field(rebuilt, "Details").getParent()).getVisibility());
        assertTrue(button(rebuilt, rebuilt.getString(R.string.btn_save)).isEnabled());
    }

    @Test
    public void anExpiredSessionSendsTheUserToSignIn() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);
        ((EditText) field(activity, "Summary")).setText("Leak fixed");
        // A zero timeout plus a few milliseconds of sleep makes the session's idle time exceed the
        // limit.
        server.state().config().sessionTimeoutMinutes = 0;
        Thread.sleep(5); // the session's idle time is now past the timeout
        // Clears earlier launches so only a launch caused by the save is seen.
        shadowOf(activity).clearNextStartedActivities();

        button(activity, activity.getString(R.string.btn_save)).performClick();

        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The expired session sends the user to LoginActivity, and the record keeps its old
        // description.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Water leak in boiler room", server.state().record("SR", "1001").values.get("DESCRIPTION"));
    }

    @Test
    public void confirmingTheNoAttributeDialogLeavesTheScreen() throws Exception {
        signIn("jdoe", "secret");
        // An empty form array gives the form no attributes, so the noattribute alert is shown
        // instead of fields.
        server.state().app("SR").form = new JsonArray();
        // Built directly instead of with open(), because no save button appears to wait for.
        UpdateRecordActivity activity = Robolectric.buildActivity(UpdateRecordActivity.class, intent("1001", false)).setup().get();

        confirm(alert(activity.getString(R.string.noattribute)));

        assertTrue(activity.isFinishing());
    }

    @Test
    public void relatedRowChangesReturnedToAFormWithoutASaveButtonAreKept() throws Exception {
        signIn("jdoe", "secret");
        // Status change and routing are turned off on the app before the form is built; a
        // related-object result is then delivered to it.
        app.setChangeStatusBased(false).setCanRoute(false);
        UpdateRecordActivity activity = CreateRecordActivityTest.built(UpdateRecordActivity.class, intent("1001", false));
        CreateRecordActivityTest.tap(activity, RelatedObjectController.class::isInstance);
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // A single empty change is returned as RELATEDCHANGES, and the form must keep it in its
        // relatedObjectChanges list.
        ArrayList<RelatedObjectChange> changes = new ArrayList<>(Collections.singletonList(new RelatedObjectChange()));

        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RELATEDCHANGES", changes));

        assertEquals(1, ((List<?>) ReflectionHelpers.getField(activity, "relatedObjectChanges")).size());
    }

    @Test
    public void aChildRowsListFieldClearedToNothingGivesNoChange() throws Exception {
        signIn("jdoe", "secret");
        // The second entry of the first related object's form is made optional and numeric, with
        // its list taken from the PRIORITY domain.
        JsonObject quantity = server.state().app("SR").relatedObjects.get(0).getAsJsonObject().getAsJsonArray("form").get(1).getAsJsonObject();
        quantity.addProperty("isRequired", 0);
        quantity.addProperty("lookupType", "NUMERIC");
        quantity.addProperty("lookupDomainId", "PRIORITY");
        // The request describes child row 2 of the SRLINES relation under parent record 1001.
        RtRouteAttributesRequest request = new RtRouteAttributesRequest();
        request.setUserid("jdoe");
        request.setSessionId(User.getInstance().getSessionId());
        request.setApp("SRLINE");
        request.setMainTbName("SR");
        request.setChildTbName("SRLINE");
        request.setRelation("SRLINES");
        request.setRecordId("2");
        request.setParentRecordId("1001");
        // The rtRequest, PARENTRECORDID and PARENTATTRIBUTESLIST extras open the form as a
        // child-row form instead of a record form.
        UpdateRecordActivity child = CreateRecordActivityTest.built(UpdateRecordActivity.class, intent("2", false)
                .putExtra("rtRequest", request).putExtra("PARENTRECORDID", "1001").putExtra("PARENTATTRIBUTESLIST", new ArrayList<>()));
        // Setting QTY to null leaves the field with no value.
        CreateRecordActivityTest.form(child).getModel().setValue("QTY", null); // as a server's clear list clears it

        CreateRecordActivityTest.lastButton(child, R.id.update_record_lay).performClick();

        assertTrue(child.isFinishing());
        // Submitting returns an empty RELATEDCHANGES list, so a field cleared to null counts as no
        // change.
        assertEquals(Collections.emptyList(), shadowOf(child).getResultIntent().getSerializableExtra("RELATEDCHANGES"));
    }

    @Test
    public void aFailedUploadStopsTheSaveAndKeepsTheFiles() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);
        ((EditText) field(activity, "Summary")).setText("Leak fixed");
        CreateRecordActivityTest.addFiles(activity, "Photos", "valve.jpg", "valve");
        // Deleting the cached file makes the upload fail. The save stops, the description stays
        // stored as before and the file stays in imagePaths.
        assertTrue(new File(activity.getCacheDir(), "valve.jpg").delete()); // the upload cannot send it

        button(activity, activity.getString(R.string.btn_save)).performClick();

        alert(activity.getString(R.string.docuploadfailed));
        assertEquals("Water leak in boiler room", server.state().record("SR", "1001").values.get("DESCRIPTION"));
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(activity, "imagePaths")).size());
    }

    @Test
    public void fieldsWithoutADataTypeOrAMinimumSearchCountDoNotStopTheFormBuild() throws Exception {
        signIn("jdoe", "secret");
        // Two form entries lose minSearchCharCount and dataType; the form must still build and
        // show values for the fields checked below.
        server.state().app("SR").form.get(5).getAsJsonObject().remove("minSearchCharCount");
        server.state().app("SR").form.get(13).getAsJsonObject().remove("dataType");

        UpdateRecordActivity activity = open("1001", false);

        assertEquals("BR100", text(activity, "Location"));
        assertEquals("LEAK", text(activity, "Problem code"));
    }

    @Test
    public void anExpiredSessionWhileTheFormRebuildsSendsTheUserToSignIn() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1003", false);
        // The dependent change starts the rebuild intent before the session expires, so the expiry
        // hits the rebuilt form's own load.
        choose(activity, "Category", "ELEC");
        server.state().config().sessionTimeoutMinutes = 0;
        Thread.sleep(5); // the session's idle time is now past the timeout

        Intent rebuild = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Clears the rebuild launch so the only launch left to see is the rebuilt activity's.
        shadowOf(activity).clearNextStartedActivities();
        UpdateRecordActivity rebuilt = Robolectric.buildActivity(UpdateRecordActivity.class, rebuild).setup().get();

        StandIn.await(() -> shadowOf(rebuilt).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(rebuilt).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExpiredSessionWhileANumericListLoadsSendsTheUserToSignIn() throws Exception {
        signIn("jdoe", "secret");
        // The paused executor holds AsyncTask work until runAll, letting the session expire
        // between one load and the next.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        UpdateRecordActivity activity = Robolectric.buildActivity(UpdateRecordActivity.class, intent("1001", false)).setup().get();
        // Each round runs queued loads and then idles the main looper, so the next load can be
        // queued.
        for (int i = 0; i < 3; i++) { // the form, then Status's and Category's lists
            loads.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.state().config().sessionTimeoutMinutes = 0;
        Thread.sleep(5);
        shadowOf(activity).clearNextStartedActivities();

        // The fourth round runs the Priority list load after expiry, and that load alone must send
        // the user to LoginActivity.
        loads.runAll(); // Priority's numeric list
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        // A missing launch compares null with the class name, so the assertion fails instead of
        // throwing a NullPointerException.
        assertEquals(LoginActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @Test
    public void aClassificationInSearchModeIsShown() throws Exception {
        signIn("jdoe", "secret");
        // The seventh form entry is switched to SEARCH mode, and the Classification field must
        // still show its value.
        server.state().app("SR").form.get(6).getAsJsonObject().addProperty("searchOrList", "SEARCH");

        UpdateRecordActivity activity = open("1001", false);

        assertEquals("Plumbing", text(activity, "Classification"));
    }

    @Test
    public void aStatusPickedFromItsListIsSaved() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);
        choose(activity, "Status", "QUEUED");

        button(activity, activity.getString(R.string.btn_save)).performClick();
        confirm(alert("1001 has been saved"));

        assertEquals("QUEUED", server.state().record("SR", "1001").values.get("STATUS"));
    }

    @Test
    public void lookupRequestsSendTheClassificationsSearchOrList() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);

        // A private method is called by reflection; its request's first attribute carries
        // searchOrList "LIST".
        ClassStructureRequest tree = ReflectionHelpers.callInstanceMethod(element(activity, ClassStructureController.class), "getClassStructureRequest");
        assertEquals("LIST", tree.getAttributeList().get(0).getSearchOrList());
        TableDomainController location = element(activity, TableDomainController.class);
        // Building the request with a null search string fills tableDomainRequest, whose
        // CLASSSTRUCTUREID attribute must also carry "LIST".
        ReflectionHelpers.callInstanceMethod(location, "prepareTableDomainRequestObject", ReflectionHelpers.ClassParameter.from(String.class, null));
        List<CreateAttributesResponse.Attribute> sent = ReflectionHelpers.getField(ReflectionHelpers.getField(location, "tableDomainRequest"), "attributeList");
        assertEquals("LIST", sent.stream().filter(a -> "CLASSSTRUCTUREID".equals(a.getAttributeName())).findFirst().get().getSearchOrList());
    }

    @Test
    public void aClassificationLevelWhoseChildrenCannotBeFetchedOpensEmpty() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);
        field(activity, "Classification").performClick();
        ListView roots = inDialog(ListView.class, null);
        // Two classification roots are listed before the server stops.
        assertEquals(2, roots.getCount());

        server.stop();
        shadowOf(roots).performItemClick(0);
        // With the server stopped, picking the first root still opens its level, seen when the
        // dialog holds a different list view.
        StandIn.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list) != roots);
        assertEquals("Facilities", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        // The level is titled Facilities and opens with no children, and Back brings back the two
        // roots.
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, roots.getCount());
    }

    @Test
    public void theDateTimePickerKeepsToTheFieldsMaximum() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);
        DateTimePickerController workStarted = element(activity, DateTimePickerController.class);
        Date max = new Date(1709460000000L);
        // The picker is opened and its OK pressed without any change, so the value it keeps must
        // equal this maximum.
        workStarted.setMaxDate(max);

        field(activity, "Work started").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_time");
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(max, workStarted.currentDateValue());
    }

    @Test
    public void aScannedLocationIsSentUpperCasedAsATypedSearchIs() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);
        choose(activity, "Location", "BEDFORD");
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.list);

        // The scan result arrives through the controller's static activityResult, as a scanner's
        // returned intent would.
        TableDomainController.activityResult(new Intent().putExtra("SCAN_RESULT", "BR100"));
        // The list reloads to one row, and the scanned text becomes the request's searchString.
        StandIn.await(() -> rows.getCount() == 1);
        Object sent = ReflectionHelpers.getField(element(activity, TableDomainController.class), "tableDomainRequest");
        assertEquals("BR100", ReflectionHelpers.getField(sent, "searchString"));
    }

    @Test
    public void aDurationIsReadInTheZoneItIsShownIn() throws Exception {
        signIn("jdoe", "secret");
        UpdateRecordActivity activity = open("1001", false);
        TimePickerController duration = element(activity, TimePickerController.class);
        TimeZone shown = TimeZone.getDefault();
        // The device's zone changes while the form is open.
        TimeZone.setDefault(new SimpleTimeZone(shown.getRawOffset() + 5 * 3600000, "moved"));
        try {
            assertEquals("02:30", text(activity, "Estimated duration"));
            // The shown text, durationValue (2 h 30 min gives 2.5) and hourValue (2.0) must all
            // stay unaffected by the zone change.
            assertEquals(2.5, duration.durationValue(), 0);
            assertEquals(2.0, duration.hourValue(), 0);
        } finally {
            // Restores the zone so later tests are not run in the moved one.
            TimeZone.setDefault(shown);
        }
    }
}
