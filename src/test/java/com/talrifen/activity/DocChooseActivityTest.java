/*
 * Robolectric tests drive the document chooser against the StandIn.Server rule's backend, checking
 * the listed rows, the viewer that opens on a tap and the "doclist" result handed back on back
 * press. Before each test a sign-in is asserted and FileProvider's static cache is cleared. A test
 * then starts the activity with extras built by slot and fromForm, waits through StandIn.await
 * until the rows appear, and reads their labels with rows. add reaches the picker through the add
 * menu action and answers the started activity with a faked result. One test calls the upload
 * service and the view model directly, without the activity.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.talrifen.MaximobileApplication;
import com.talrifen.StandIn;
import com.talrifen.model.Doc;
import com.talrifen.model.DocChooseModel;
import com.talrifen.model.DocListRequest;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.viewmodel.DocChooseActivityViewModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make decoded bitmaps report their real size, which the width-1 assertions on
 * images rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocChooseActivityTest {

    /**
     * A fresh server per test; server.state() lets a test seed records or link documents before
     * the app reads them.
     */
    @Rule
    public final StandIn.Server server = new StandIn.Server();

    @Before
    public void signIn() throws Exception {
        // The later service calls use the session that User holds, so setup fails here unless the
        // login view model reports success.
        assertEquals(Boolean.TRUE, LoginActivityTest.login("jdoe", "secret").viewModel.isSuccess.getValue());
    }

    /** FileProvider keeps the folders of the first test that used it, and each test has its own. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // sCache is a private static field, so it is reached by reflection; after it is cleared,
        // the next FileProvider lookup builds its paths again against the current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A docs slot of the SR app, as the apps list gives it. */
    private static DocChooseModel slot(String name, String docType) {
        // The url is "/SR/" plus the type, so slot("Photos", "PHOTO") gets "/SR/PHOTO"; the upload
        // test reuses this url as the upload path and as the prefix of the document url.
        DocChooseModel slot = new DocChooseModel();
        slot.setApp("SR");
        slot.setDocName(name);
        slot.setDocType(docType);
        slot.setUrl("/SR/" + docType);
        slot.setChangeDate("2024-03-01 09:00:00");
        return slot;
    }

    /** The extras DocSelectionController puts; attachmentList only when not read-only. */
    private static Intent fromForm(String recordId, boolean readOnly, boolean isCreateRecord, ArrayList<DocChooseModel> attachments) {
        // Each intent from here carries the same Photos/PHOTO slot and attribute, so only the
        // record, the flags and the attachments vary between tests.
        Intent intent = new Intent(MaximobileApplication.get(), DocChooseActivity.class)
                .putExtra("doc", slot("Photos", "PHOTO"))
                .putExtra("attributeName", "TICKETID")
                .putExtra("recordId", recordId)
                .putExtra("readOnly", readOnly)
                .putExtra("isCreateRecord", isCreateRecord);
        return readOnly ? intent : intent.putExtra("attachmentList", attachments);
    }

    private static DocChooseActivity start(Intent intent) {
        // visible() attaches the window so the RecyclerView lays out its children; rows and row
        // read those children, not adapter items.
        return Robolectric.buildActivity(DocChooseActivity.class, intent).setup().visible().get();
    }

    /** The labels of the rows the list shows, top down. */
    private static List<String> rows(DocChooseActivity activity) {
        // Runs posted work such as adapter updates and layout before the children are read, and
        // StandIn.await polls through this on every call.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.docRecycler);
        List<String> labels = new ArrayList<>();
        // Only laid-out children are counted, so a row scrolled off screen would be missing from
        // the labels.
        for (int i = 0; i < list.getChildCount(); i++) {
            // File rows and image rows use different label ids; a row with neither would fail here
            // with a NullPointerException.
            TextView label = list.getChildAt(i).findViewById(R.id.fileDescription);
            if (label == null) {
                label = list.getChildAt(i).findViewById(R.id.imageDescription);
            }
            labels.add(label.getText().toString());
        }
        return labels;
    }

    private static View row(DocChooseActivity activity, int position) {
        // position is a child index, which matches the adapter position only while the list sits
        // unscrolled at the top.
        return ((RecyclerView) activity.findViewById(R.id.docRecycler)).getChildAt(position);
    }

    private static MenuItem addAction(DocChooseActivity activity) {
        // The menu is inflated through posted work, so the looper is idled first; findItem gives
        // null if no add item exists.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = activity.findViewById(R.id.action_bar);
        return bar.getMenu().findItem(R.id.addDoc);
    }

    /** Add, then one of the picker's choices, whose activity answers with the given Uri. */
    private static void add(DocChooseActivity activity, int choice, Uri answer) {
        ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.addDoc, 0);
        // The choice button is looked up in the activity's own views once the add action has run.
        activity.findViewById(choice).performClick();
        // The click must have started an activity for result; receiveResult then delivers
        // RESULT_OK with the Uri as data, under the request code that start used.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(answer));
    }

    static File write(File folder, String name, String content) throws Exception {
        // Creates missing parents and overwrites any file of that name, writing the content as
        // UTF-8.
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static byte[] get(String url) throws Exception {
        // A URL stream, so the url must be absolute; a relative one makes new URL throw.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1 at end of stream, or 0, which it gives only for
            // a zero-length buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void recordDetailsListTheServersDocumentsOfTheSlotAndShowTheImage() throws Exception {
        // The extras RecordItemDetailFragment puts for a docs row.
        Intent intent = new Intent(MaximobileApplication.get(), DocChooseActivity.class)
                .putExtra("doc", slot("Photos", "PHOTO"))
                .putExtra("readOnly", true)
                .putExtra("attributeName", "TICKETID")
                .putExtra("recordId", "1001");
        // This intent has no isCreateRecord and no attachmentList, so the rows come only from the
        // server fetch.
        DocChooseActivity activity = start(intent);
        // Rows arrive after the asynchronous fetch, so this waits until at least one is laid out.
        StandIn.await(() -> !rows(activity).isEmpty());

        // Record 1001 also has a DOC document, which another slot shows.
        assertEquals(Collections.singletonList("leak.png"), rows(activity));

        // Tapping an image row starts AttachmentActivity; Robolectric doesn't launch it, so the
        // test builds it from the captured intent.
        row(activity, 0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), viewer.getComponent().getClassName());
        AttachmentActivity attachment = Robolectric.buildActivity(AttachmentActivity.class, viewer).setup().get();
        ImageView image = attachment.findViewById(R.id.attachmentDetail);
        // The image loads asynchronously; a width of 1 shows the served bytes were decoded.
        StandIn.await(() -> image.getDrawable() != null);
        assertEquals(1, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pickedFileAndSignatureGoBackInDoclistAfterTheEarlierLocalItem() throws Exception {
        // The earlier attachment and the signature live under external storage, while the picked
        // PDF comes from the cache directory.
        File storage = Environment.getExternalStorageDirectory();
        File earlier = write(new File(storage, "semmax/currentdocs"), "earlier.jpg", "earlier");
        ArrayList<DocChooseModel> attachments = new ArrayList<>(Collections.singletonList(
                new DocChooseModel().setPhotoDescription("earlier.jpg").setFile(earlier)));
        File pdf = write(MaximobileApplication.get().getCacheDir(), "report.pdf", "pdf content");
        // Where SignatureActivity saves a signature.
        File signature = write(new File(storage, Utils.getAttachmentFileName(MaximobileApplication.get())), "signature_1.png", "ink");

        // Record 1001, editable and already existing, so the server's document is fetched and
        // shown with the one local attachment.
        DocChooseActivity activity = start(fromForm("1001", false, false, attachments));
        // Two rows: the server's leak.png and the local earlier.jpg.
        StandIn.await(() -> rows(activity).size() == 2);
        add(activity, R.id.chooseFileButton, Uri.fromFile(pdf));
        add(activity, R.id.captureSignatureButton, Uri.fromFile(signature));
        // Server documents come first, then the passed attachments in order, then each added item
        // appended at the end.
        assertEquals(Arrays.asList("leak.png", "earlier.jpg", "report.pdf", "signature_1.png"), rows(activity));

        // Deleting the earlier item, the first local one, after one server document.
        row(activity, 1).findViewById(R.id.deletePhotoIv).performClick();
        // Deleting asks for confirmation; only the positive button removes the row.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("leak.png", "report.pdf", "signature_1.png"), rows(activity));

        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        // Back press finishes with RESULT_OK and the list in the "doclist" extra.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<DocChooseModel> doclist = (ArrayList<DocChooseModel>) shadow.getResultIntent().getSerializableExtra("doclist");
        // The doclist holds only the two added items, the deleted one and the server document
        // being absent.
        assertEquals(2, doclist.size());
        // Both added files turn up in semmax/currentdocs under their own names, with their
        // contents unchanged.
        assertEquals(new File(storage, "semmax/currentdocs/report.pdf"), doclist.get(0).getFile());
        assertEquals(new File(storage, "semmax/currentdocs/signature_1.png"), doclist.get(1).getFile());
        assertArrayEquals("pdf content".getBytes(), Files.readAllBytes(doclist.get(0).getFile().toPath()));
        assertArrayEquals("ink".getBytes(), Files.readAllBytes(doclist.get(1).getFile().toPath()));
        assertEquals(1, MaximobileApplication.get().getAlreadyAttachedCount());
    }

    @Test
    public void uploadedFileIsListedForTheRecordAndItsUrlServesIt() throws Exception {
        // As the forms upload a file at submit: a timestamp name, the slot's url as path.
        File file = write(MaximobileApplication.get().getCacheDir(), "reading.txt", "meter 4711");
        String name = "20240307_140509.txt";
        DocChooseModel slot = slot("Documents", "DOC");
        // The part is named "file" and carries the timestamp name, not the name of the file on
        // disk.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", name, RequestBody.create(MediaType.parse("txt"), file));
        // Auth header, user id and session come from the signed-in user; the slot url "/SR/DOC" is
        // the path the upload goes to.
        assertTrue(MaximobileApplication.get().getMaximobileService().uploadFile(Utils.getAuthHeaderVal(), part,
                User.getInstance().getUserid(), User.getInstance().getSessionId(), slot.getUrl()).execute().isSuccessful());

        // The save that follows names the upload in its docList, built as the forms build it; the
        // forms issue's save endpoint links it to the record this way.
        Doc uploaded = new Doc();
        uploaded.setApp(slot.getApp());
        uploaded.setDocName(name);
        uploaded.setDocType(slot.getDocType());
        // The document url is the slot url, a "/" and the upload name, as the save's docList gives
        // it.
        uploaded.setUrl(slot.getUrl() + "/" + name);
        uploaded.setChangeDate(slot.getChangeDate());
        // linkDocs returns how many documents it linked to record 1002, here 1 for the one-element
        // array.
        assertEquals(1, server.state().linkDocs("SR", "1002", new Gson().toJsonTree(Collections.singletonList(uploaded)).getAsJsonArray()));

        // The view model is used on its own, so this checks the fetch for record 1002 and type DOC
        // without any activity.
        DocChooseActivityViewModel viewModel = new DocChooseActivityViewModel();
        DocListRequest request = new DocListRequest();
        request.setApp("SR");
        request.setAttributeName("TICKETID");
        request.setRecordId("1002");
        request.setDocType("DOC");
        request.setSessionId(User.getInstance().getSessionId());
        viewModel.getDocList(request);
        // getDocList answers asynchronously by setting docListResponse, so the test waits until it
        // is non-null.
        StandIn.await(() -> viewModel.docListResponse.getValue() != null);

        List<DocChooseModel> docs = viewModel.docListResponse.getValue().getDocList();
        assertEquals(1, docs.size());
        assertEquals(name, docs.get(0).getDocName());
        // Fetching the listed url returns the uploaded bytes.
        assertArrayEquals("meter 4711".getBytes(), get(docs.get(0).getUrl()));
    }

    @Test
    public void readOnlyStartOffersNoAddAndHandsBackAnEmptyDoclist() throws Exception {
        // Read-only, so fromForm puts no attachmentList and the null list is never sent.
        DocChooseActivity activity = start(fromForm("1001", true, false, null));
        StandIn.await(() -> rows(activity).size() == 1);

        // The add action exists but is hidden in read-only mode, and the server row shows no
        // delete icon.
        assertFalse(addAction(activity).isVisible());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.deleteFileIv).getVisibility());

        // The forms read "doclist" for request 101 too.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Even read-only, the result is RESULT_OK with an empty list rather than a missing extra.
        assertTrue(((ArrayList<?>) shadowOf(activity).getResultIntent().getSerializableExtra("doclist")).isEmpty());
    }

    @Test
    public void recordBeingCreatedFetchesNothingAndShowsItsLocalPhotoFullScreen() throws Exception {
        // This test writes its local image by hand into the same currentdocs folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "semmax/currentdocs");
        folder.mkdirs();
        File local = new File(folder, "new.png");
        // The Base64 text is decoded with java.util.Base64 and written as the bytes of new.png.
        Files.write(local.toPath(), Base64.getDecoder().decode(ONE_PIXEL_PNG));
        ArrayList<DocChooseModel> attachments = new ArrayList<>(Collections.singletonList(
                new DocChooseModel().setPhotoDescription("new.png").setFile(local)));

        // recordId is the last record the user opened, which has a server document.
        DocChooseActivity activity = start(fromForm("1001", false, true, attachments));

        // isLoading was never set, showing that no fetch ran for a record being created, even
        // though recordId 1001 has server documents.
        assertNull(activity.viewModel.isLoading.getValue());
        // The list holds only the passed attachment, and adding stays available.
        assertEquals(Collections.singletonList("new.png"), rows(activity));
        assertTrue(addAction(activity).isVisible());

        // A local image row opens DocImageDetailActivity, titled with the photo description.
        row(activity, 0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        DocImageDetailActivity detail = Robolectric.buildActivity(DocImageDetailActivity.class, viewer).setup().get();
        assertEquals("new.png", detail.getSupportActionBar().getTitle());
        ImageView image = detail.findViewById(R.id.docImage);
        assertEquals(1, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** A server document report.pdf changed at noon, whose content "pdf content" comes embedded. */
    private static DocChooseModel embedded() {
        // documentData carries the content as Base64, and setDocFromService marks the item as a
        // server document.
        String data = Base64.getEncoder().encodeToString("pdf content".getBytes());
        return new Gson().fromJson("{\"docName\": \"report.pdf\", \"url\": \"/SR/DOC/report.pdf\", \"changeDate\": \"2024-03-04 12:20:00\", "
                + "\"documentData\": \"" + data + "\"}", DocChooseModel.class).setDocFromService(true);
    }

    @Test
    public void aServerDocumentWithEmbeddedDataShowsItsNoonChangeAndOpensFromTheAppsOwnStorage() throws Exception {
        // A record being created with no attachments starts empty, so the embedded document added
        // next is the only row.
        DocChooseActivity activity = start(fromForm("1001", false, true, null));
        activity.adapter.addItem(embedded());
        // Called only to idle the looper so the added row is laid out.
        rows(activity);
        String date = ((TextView) row(activity, 0).findViewById(R.id.fileDate)).getText().toString();
        // The pattern takes any prefix, then " 12:20", any single character and "PM", so hour 12
        // shows as 12:20 PM whatever separator the locale puts before PM.
        assertTrue(date, date.matches(".* 12:20.PM"));

        // Opening writes the embedded bytes into the cache directory under the attachment folder
        // and views them through a content Uri, not a file Uri.
        row(activity, 0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content", viewer.getData().getScheme());
        String folder = Utils.getAttachmentFileName(activity);
        assertFalse("written to shared storage", new File(Environment.getExternalStorageDirectory(), folder + "/report.pdf").exists());
        assertArrayEquals("pdf content".getBytes(), Files.readAllBytes(new File(activity.getCacheDir(), folder + "/report.pdf").toPath()));
    }

    @Test
    public void aLocalOrEmbeddedFileThatNoAppCanViewShowsTheNoHandlerMessage() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which the activity is expected to turn into the no-handler
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        File local = write(MaximobileApplication.get().getCacheDir(), "notes.txt", "notes");
        DocChooseActivity activity = start(fromForm("1001", false, true,
                new ArrayList<>(Collections.singletonList(new DocChooseModel().setFileName("notes.txt").setFile(local)))));
        activity.adapter.addItem(embedded());
        assertEquals(Arrays.asList("notes.txt", "report.pdf"), rows(activity));

        // Position 0 is the local file and position 1 the embedded document; both must show the
        // message.
        for (int position = 0; position < 2; position++) {
            // Cleared on each pass so the toast checked comes from this row's click.
            ShadowToast.reset();
            row(activity, position).performClick();
            assertEquals(activity.getString(R.string.no_handler_file_type), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Decoded and written as new.png; the tests expect a bitmap 1 pixel wide.
     */
    private static final String ONE_PIXEL_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
}
