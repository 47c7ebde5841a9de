/*
 * Tests creating service-request records end to end against the StandIn server, whose state a test
 * can read or change before the form loads. The @Before step signs in so the forms have a session.
 * Helpers build a form and wait until it finishes laying out, and reach its private FormController
 * by reflection. Others tap field buttons, hand files back as the document chooser would, and read
 * the alert and the server's stored documents. Choosing a category restarts the create form as a
 * new screen, so most tests fill the first screen and then work on the one it starts.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.baoyz.actionsheet.ActionSheet;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.FormElementController;
import com.github.solvavik.nexusdialog.controllers.DocSelectionController;
import com.talrifen.MaximobileApplication;
import com.talrifen.StandIn;
import com.talrifen.model.App;
import com.talrifen.model.DocChooseModel;
import com.talrifen.viewmodel.AppsViewModel;
import com.talrifen.viewmodel.RecordListViewModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateRecordActivityTest {

    @Rule
    public final StandIn.Server server = new StandIn.Server();
    /**
     * Saved by fill so a test can deliver the rebuilt screen's result back to the first screen
     * under the same request.
     */
    private Intent rebuildIntent;

    @Before
    public void signIn() throws Exception {
        // Signing in first leaves the user's session in place; the returned apps screen is not
        // needed.
        AppsActivityTest.signIn("jdoe", "secret");
    }

    static App app(String code) throws Exception {
        // A new view model fetches the app list from the server, so each call makes its own
        // request. The loop returns the app whose code matches, and an unknown code throws
        // AssertionError.
        AppsViewModel apps = new AppsViewModel();
        apps.getApps();
        StandIn.await(() -> apps.appList.getValue() != null);
        for (App app : apps.appList.getValue()) {
            if (app.getApp().equals(code)) {
                return app;
            }
        }
        throw new AssertionError("no app " + code);
    }

    /** Waits until the form's own button (submit or add) is laid below its fields. */
    static <T extends Activity> T built(Class<T> form, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(form, intent).setup().get();
        ViewGroup lay = activity.findViewById(form == CreateRecordActivity.class ? R.id.create_record_lay : R.id.update_record_lay);
        // The form adds its submit or add button as the layout's last child after building its
        // fields from the server's answer. That button therefore marks the end of building.
        StandIn.await(() -> lay.getChildCount() > 0 && lay.getChildAt(lay.getChildCount() - 1) instanceof Button);
        return activity;
    }

    static FormController form(Activity activity) {
        // formController is a private field of the form activity, read by name, so renaming it
        // there breaks every helper that goes through form.
        return ReflectionHelpers.getField(activity, "formController");
    }

    /** Taps the button of the form's first field that matches. */
    static void tap(Activity activity, Predicate<FormElementController> which) {
        // Only the first section is searched and the first match wins. The tapped field's view is
        // taken to hold its button at child index 1.
        for (FormElementController element : form(activity).getSections().get(0).getElements()) {
            if (which.test(element)) {
                ((ViewGroup) element.getView()).getChildAt(1).performClick();
                return;
            }
        }
        throw new AssertionError("no such field");
    }

    /**
     * Taps the docs slot and hands back, as DocChooseActivity does, the files it was handed plus
     * new ones with these names and contents, made in the cache.
     */
    static void addFiles(Activity form, String slot, String... namesAndContents) throws Exception {
        tap(form, element -> element instanceof DocSelectionController && element.getName().equals(slot));
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(DocChooseActivity.class.getName(), chooser.getComponent().getClassName());
        // The list is copied so the chooser intent's extra is left as it was. Files already
        // attached stay first and the new ones follow.
        ArrayList<DocChooseModel> chosen = new ArrayList<>((ArrayList<DocChooseModel>) chooser.getSerializableExtra("attachmentList"));
        // The varargs come in name/content pairs: ("tap.png", "tap", "sink.png", "sink") makes two
        // files. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            chosen.add(new DocChooseModel().setFile(DocChooseActivityTest.write(form.getCacheDir(), namesAndContents[i], namesAndContents[i + 1])));
        }
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("doclist", chosen));
        // Idling lets the form apply the returned list before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The contents of the record's documents of the type that jdoe uploaded, in their order. */
    static List<String> uploaded(StandIn.Server server, String recordId, String docType) {
        List<String> contents = new ArrayList<>();
        for (Map.Entry<Integer, JsonObject> doc : server.state().docs("SR", recordId, docType).entrySet()) {
            // Documents uploaded by any other user are skipped.
            if ("jdoe".equals(doc.getValue().get("uploadedBy").getAsString())) {
                contents.add(new String(server.state().docContent("SR", recordId, doc.getKey())));
            }
        }
        return contents;
    }

    static Button lastButton(Activity activity, int lay) {
        ViewGroup group = activity.findViewById(lay);
        // The last child is cast to Button, which holds once built has waited for it.
        return (Button) group.getChildAt(group.getChildCount() - 1);
    }

    /** The last alert shown, still showing. */
    static AlertDialog alert() {
        AlertDialog found = null;
        // getShownDialogs keeps every dialog shown so far, in order, so the last AlertDialog that
        // is still showing wins. The result is null when none is.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fills the create form's required fields; choosing a category rebuilds the form in a new
     * screen, which is returned.
     */
    private CreateRecordActivity fill(CreateRecordActivity first, String category) throws Exception {
        FormController form = form(first);
        form.getModel().setValue("DESCRIPTION", "Dripping tap");
        form.getModel().setValue("LOCATION", "BR100");
        // Setting CATEGORY starts the form again for result with the chosen category. The new
        // screen is then built and awaited before fill returns.
        form.getModel().setValue("CATEGORY", category);
        rebuildIntent = shadowOf(first).getNextStartedActivityForResult().intent;
        return built(CreateRecordActivity.class, rebuildIntent);
    }

    @Test
    public void createdRecordIsThenInTheRequestsList() throws Exception {
        App sr = app("SR");
        // The list is kept through its controller so it can later be paused and resumed, which
        // makes it load again.
        ActivityController<RecordListActivity> listController = Robolectric.buildActivity(RecordListActivity.class,
                new Intent().putExtra("app", sr)).setup();
        RecordListActivity list = listController.get();
        shadowOf(list).clickMenuItem(R.id.add_record);
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();

        CreateRecordActivity first = built(CreateRecordActivity.class, add.intent);
        CreateRecordActivity rebuilt = fill(first, "PLUMB");
        addFiles(rebuilt, "Photos", "tap.png", "tap", "sink.png", "sink");
        addFiles(rebuilt, "Documents", "quote.txt", "quote");
        lastButton(rebuilt, R.id.create_record_lay).performClick();
        StandIn.await(() -> alert() != null);

        State.Record created = server.state().record("SR", "1031");
        assertEquals("Dripping tap", created.values.get("DESCRIPTION"));
        assertEquals("jdoe", created.createdBy);
        // Two photos and one document were added to separate slots, and each slot's uploads come
        // back under its own type, PHOTO or DOC.
        assertEquals(Arrays.asList("tap", "sink"), uploaded(server, "1031", "PHOTO"));
        assertEquals(Collections.singletonList("quote"), uploaded(server, "1031", "DOC"));
        assertEquals(rebuilt.getString(R.string.record_created, "1031"), message(alert()));

        // Closing the success alert finishes the rebuilt screen with a result. Robolectric does
        // not pass that result on between activities, so it is handed to the first screen by hand
        // with the saved rebuildIntent.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rebuilt.isFinishing());
        shadowOf(first).receiveResult(rebuildIntent, shadowOf(rebuilt).getResultCode(), shadowOf(rebuilt).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertTrue(shadowOf(first).getResultIntent().getBooleanExtra("update", false));
        // The first screen passes the result on with update set, and records page 1 as the one the
        // list should open.
        assertEquals(1, MaximobileApplication.get().getPageWillBeOpen());

        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(first).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming the list makes it load its records again, now with 1031 first, and
        // the pager moves to page 1.
        listController.pause().resume();
        // The first fragment's view model holds the list state that the fragment shows.
        RecordListViewModel lists = ViewModelProviders.of(list.getSupportFragmentManager().getFragments().get(0)).get(RecordListViewModel.class);
        StandIn.await(() -> "1031".equals(lists.requestViewState.getValue().getRecordListResponse().getRecordList().get(0).getRecordid()));
        assertEquals(1, ((ViewPager) list.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void createFailedShowsTheServersExplanationAndKeepsTheForm() throws Exception {
        CreateRecordActivity first = built(CreateRecordActivity.class, new Intent().putExtra("app", app("SR")));
        CreateRecordActivity rebuilt = fill(first, "PLUMB");
        // The server rejects this problem code, and its message text is shown unchanged in the
        // alert.
        form(rebuilt).getModel().setValue("PROBLEMCODE", "XYZ");
        lastButton(rebuilt, R.id.create_record_lay).performClick();
        StandIn.await(() -> alert() != null);

        assertEquals("XYZ is not a value of Problem code", message(alert()));
        assertNull(server.state().record("SR", "1031"));
        // After the error the form stays open so the user can correct it.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rebuilt.isFinishing());

        // Back asks for confirmation instead of closing, so the unsaved form survives.
        rebuilt.onBackPressed();
        assertEquals(rebuilt.getString(R.string.sure_to_exit), message(alert()));
        assertFalse(rebuilt.isFinishing());
    }

    @Test
    public void aFailedUploadCreatesNoRecordAndKeepsTheForm() throws Exception {
        CreateRecordActivity first = built(CreateRecordActivity.class, new Intent().putExtra("app", app("SR")));
        CreateRecordActivity rebuilt = fill(first, "PLUMB");
        addFiles(rebuilt, "Photos", "tap.png", "tap");
        // The chosen file is gone by the time it is sent, so its upload fails.
        assertTrue(new File(rebuilt.getCacheDir(), "tap.png").delete());
        // The chosen file was deleted after it was picked, so its upload fails when the form is
        // sent. The server then holds no record 1031 and the form stays open.
        lastButton(rebuilt, R.id.create_record_lay).performClick();
        StandIn.await(() -> alert() != null);

        assertEquals(rebuilt.getString(R.string.operation_failed), message(alert()));
        assertNull(server.state().record("SR", "1031"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rebuilt.isFinishing());
    }

    @Test
    public void anExpiredSessionAtAFormChangeSendsTheUserToSignIn() throws Exception {
        CreateRecordActivity first = built(CreateRecordActivity.class, new Intent().putExtra("app", app("SR")));
        // With a zero-minute timeout any idle time expires the session, and the short sleep makes
        // sure some time has passed before the next call.
        server.state().config().sessionTimeoutMinutes = 0;
        Thread.sleep(5); // the session's idle time is now past the timeout
        form(first).getModel().setValue("CATEGORY", "PLUMB");
        Intent rebuild = shadowOf(first).getNextStartedActivityForResult().intent;
        // Anything else the first screen started is dropped; the checks below look only at the
        // rebuilt screen.
        shadowOf(first).clearNextStartedActivities();
        CreateRecordActivity rebuilt = Robolectric.buildActivity(CreateRecordActivity.class, rebuild).setup().get();

        // The rebuilt screen's server call meets the expired session, so it opens the sign-in
        // screen and finishes itself.
        StandIn.await(() -> shadowOf(rebuilt).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(rebuilt).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rebuilt.isFinishing());
    }

    @Test
    public void workflowInputOnCreateSendsTheChosenAction() throws Exception {
        CreateRecordActivity first = built(CreateRecordActivity.class, new Intent().putExtra("app", app("SR")));
        CreateRecordActivity rebuilt = fill(first, "ELEC");
        lastButton(rebuilt, R.id.create_record_lay).performClick();
        // For the ELEC category, submitting offers workflow actions in an ActionSheet fragment
        // tagged actionSheet instead of sending at once.
        StandIn.await(() -> rebuilt.getSupportFragmentManager().findFragmentByTag("actionSheet") != null);

        ActionSheet sheet = (ActionSheet) rebuilt.getSupportFragmentManager().findFragmentByTag("actionSheet");
        // The action is chosen by its label, found anywhere in the sheet's window.
        withText(sheet.getDialog().getWindow().getDecorView(), "Isolated: send to dispatch").performClick();
        StandIn.await(() -> alert() != null);

        assertEquals(rebuilt.getString(R.string.route_initiate_finished, "1031"), message(alert()));
        State.Record created = server.state().record("SR", "1031");
        // The chosen action moves the new record to the DISPATCH node, sets its status and assigns
        // it to a single user.
        assertEquals("DISPATCH", created.wfNode);
        assertEquals("QUEUED", created.values.get("STATUS"));
        assertEquals(Collections.singletonList("asmith"), created.assignees);
    }

    @Test
    public void aFieldWithoutASequenceIsShownLast() throws Exception {
        // The server's form list is edited in place, so the next form load sends its first
        // attribute without a sequence.
        server.state().app("SR").form.get(0).getAsJsonObject().remove("sequence");

        CreateRecordActivity first = built(CreateRecordActivity.class, new Intent().putExtra("app", app("SR")));

        List<String> names = new ArrayList<>();
        for (FormElementController element : form(first).getSections().get(0).getElements()) {
            names.add(element.getName());
        }
        // An attribute without a sequence is placed after the sequenced ones, so DESCRIPTION must
        // come after PROBLEMCODE.
        assertTrue(names.indexOf("DESCRIPTION") > names.indexOf("PROBLEMCODE"));
    }

    @Test
    public void aSearchFieldWithoutAMinimumCountIsStillBuilt() throws Exception {
        attribute("LOCATION").remove("minSearchCharCount");

        CreateRecordActivity first = built(CreateRecordActivity.class, new Intent().putExtra("app", app("SR")));

        // The field's model key is the attribute name with the create_attribute_ prefix, and a
        // value there shows the search field was built.
        assertNotNull(form(first).getModel().getValue("create_attribute_LOCATION"));
    }

    @Test
    public void aClassificationChosenInSearchModeIsSent() throws Exception {
        attribute("CLASSSTRUCTUREID").addProperty("searchOrList", "SEARCH");
        CreateRecordActivity rebuilt = fill(built(CreateRecordActivity.class, new Intent().putExtra("app", app("SR"))), "PLUMB");
        for (FormElementController element : form(rebuilt).getSections().get(0).getElements()) {
            // Every classification element gets the id, since in search mode only the
            // classstructure_ prefix of its element name is known.
            if (element.getName().startsWith("classstructure_")) {
                form(rebuilt).getModel().setValue(element.getName(), "1020");
            }
        }
        lastButton(rebuilt, R.id.create_record_lay).performClick();
        StandIn.await(() -> alert() != null);

        assertEquals("1020", server.state().record("SR", "1031").values.get("CLASSSTRUCTUREID"));
    }

    /** The SR form's attribute of this name, as the server sends it. */
    private JsonObject attribute(String name) {
        // Returns the live JsonObject in the server's state, so changing it alters what the server
        // sends on its next request.
        for (JsonElement attribute : server.state().app("SR").form) {
            if (name.equals(attribute.getAsJsonObject().get("attributeName").getAsString())) {
                return attribute.getAsJsonObject();
            }
        }
        throw new AssertionError("no attribute " + name);
    }

    private static View withText(View view, String text) {
        // The search is depth-first and returns the first match. Buttons count because they are
        // TextViews, and the text must match exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
