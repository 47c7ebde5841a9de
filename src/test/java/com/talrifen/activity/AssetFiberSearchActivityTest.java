/*
 * Tests the asset search screen and the update form's location lookup against the StandIn server,
 * feeding barcode results in by hand through scan. scan clicks a scan control and checks that the
 * request goes to the portrait capture activity with the ZXing request code. It then answers with
 * a SCAN_RESULT extra, as if a code had been read. The screens are built from the intents that
 * FiberSearchActivityTest.openApp returns.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.google.zxing.integration.android.IntentIntegrator;
import com.talrifen.MaximobileApplication;
import com.talrifen.StandIn;
import com.talrifen.model.App;
import com.talrifen.model.RecordListResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AssetFiberSearchActivityTest {

    @Rule
    public final StandIn.Server server = new StandIn.Server();

    /** Taps the scan button and answers the scanner's request as the host would after a scan. */
    private static void scan(Activity activity, View scanButton, String text) {
        scanButton.performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivityPortrait.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        // resolveActivity is non-null only if the capture activity is declared in the manifest.
        // Creating it then shows that it can start with this intent.
        assertNotNull(activity.getPackageManager().resolveActivity(scanner.intent, 0));
        Robolectric.buildActivity(CaptureActivityPortrait.class, scanner.intent).create();
        // Reusing the same intent routes the result to the request made above.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void aScannedAssetNumberFindsTheAssetAndOpensItsDetails() throws Exception {
        AssetFiberSearchActivity activity = Robolectric.buildActivity(AssetFiberSearchActivity.class,
                FiberSearchActivityTest.openApp("Asset Search")).setup().get();

        scan(activity, activity.findViewById(R.id.aasetScanButton), "4002");
        assertEquals("4002", ((EditText) activity.findViewById(R.id.assetNumEt)).getText().toString());
        activity.findViewById(R.id.assetSearchButton).performClick();
        RecyclerView results = activity.findViewById(R.id.assetDemandlw);
        // The results list becomes visible once the search answer has been shown, which marks the
        // end of the first request.
        StandIn.await(() -> results.getVisibility() == View.VISIBLE);

        assertEquals(1, results.getAdapter().getItemCount());
        // A second search runs on the same request queue: no more dispatcher threads.
        long dispatchers = volleyDispatchers();
        // Volley runs one cache thread and several network threads per RequestQueue. If each
        // search built a new queue, the count would grow after this second search.
        activity.findViewById(R.id.assetSearchButton).performClick();
        // The latest dialog is the wait dialog the search shows, and its closing marks the end of
        // the second request.
        StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(dispatchers, volleyDispatchers());
        View row = results.getChildAt(0);
        assertEquals("#4002", ((TextView) row.findViewById(R.id.val1)).getText().toString());
        row.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        // The detail screen receives the whole Record as a serializable extra. Its title joins the
        // record_no string, "#" and the id.
        assertEquals("4002", ((RecordListResponse.Record) details.getSerializableExtra("item_record")).getRecordid());
        Activity detail = Robolectric.buildActivity(RecordItemDetailActivity.class, details).setup().get();
        assertEquals(activity.getString(R.string.record_no) + " #4002",
                ((TextView) detail.findViewById(R.id.title_rd)).getText().toString());
    }

    @Test
    public void aSearchTheServerCannotAnswerEndsItsWait() throws Exception {
        AssetFiberSearchActivity activity = Robolectric.buildActivity(AssetFiberSearchActivity.class,
                FiberSearchActivityTest.openApp("Asset Search")).setup().get();
        // Stopping the server before the click makes the request fail. The test only needs the
        // wait dialog to close within the ten seconds StandIn.await allows.
        server.stop();

        activity.findViewById(R.id.assetSearchButton).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        StandIn.await(() -> !wait.isShowing());
    }

    @Test
    public void aScanOnTheUpdateFormsLocationLookupSearchesAndCanBeChosen() throws Exception {
        App app = (App) FiberSearchActivityTest.openApp("Service Requests").getSerializableExtra("app");
        // The record is opened as from the MY_ASSIGNMENTS tab, which is set on the application
        // before the form is built.
        MaximobileApplication.get().setCurrentTab("MY_ASSIGNMENTS");
        Intent intent = new Intent(MaximobileApplication.get(), UpdateRecordActivity.class)
                .putExtra("isCreateRecord", false)
                .putExtra("app", app)
                .putExtra("recordId", "1001")
                .putExtra("attributeName", "TICKETID");
        UpdateRecordActivity form = Robolectric.buildActivity(UpdateRecordActivity.class, intent).setup().get();
        ViewGroup lay = form.findViewById(R.id.update_record_lay);
        // The form builds its fields from server calls, so the test waits until the record's
        // location value BR100 is shown.
        StandIn.await(() -> FiberSearchActivityTest.withText(lay, "BR100") != null);

        FiberSearchActivityTest.withText(lay, "BR100").performClick();
        // Tapping the location opens a list dialog, and the wait is for its two entries. This
        // first list has no scan control.
        StandIn.await(() -> list(ShadowDialog.getLatestDialog()).getCount() == 2);
        Dialog sites = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sites.findViewById(R.id.scanButtonLayout).getVisibility());
        shadowOf(list(sites)).performItemClick(0);
        Dialog lookup = ShadowDialog.getLatestDialog();
        // Choosing an entry opens a second dialog, the lookup itself, which does show the scan
        // control.
        assertEquals(View.VISIBLE, lookup.findViewById(R.id.scanButtonLayout).getVisibility());

        scan(form, lookup.findViewById(R.id.scanButtonLayout), "OF200");
        assertEquals("OF200", ((EditText) lookup.findViewById(R.id.search)).getText().toString());
        // The scanned value fills the lookup's search box and starts a search. The adapter can
        // still be null before the answer arrives, hence the null check.
        StandIn.await(() -> list(lookup).getAdapter() != null && list(lookup).getCount() == 1);
        shadowOf(list(lookup)).performItemClick(0);
        assertNotNull(FiberSearchActivityTest.withText(lay, "OF200"));
    }

    /**
     * Counts every live thread in the JVM that is a Volley dispatcher, whichever queue it belongs
     * to.
     */
    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher).count();
    }

    private static ListView list(Dialog dialog) {
        return dialog.findViewById(R.id.list);
    }
}
