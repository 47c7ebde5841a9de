/*
 * Hosts a portrait barcode scan for IntentIntegrator callers and hands the scanning lifecycle to
 * the journeyapps CaptureManager. onCreate builds the scanner view first, then the manager reads
 * the scan settings from the launching intent and starts decoding. After that, each lifecycle
 * callback, the permission result and the saved state are forwarded to the manager, which must
 * therefore be created in onCreate before any of them runs.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Barcode scanner activity with a back button.
 */
public class CaptureActivityPortrait extends Activity {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        barcodeScannerView =  initializeContent();

        TextView statusView = barcodeScannerView.getStatusView();

        // Centers the status text. Text alignment exists from Jelly Bean MR1 on; earlier versions
        // fall back to horizontal gravity.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            statusView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        } else {
            statusView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        ImageView backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener( (v) -> {
            onBackPressed();
        });
    }

    /**
     * Sets the scan layout and returns its scanner view. onCreate calls it before looking up the
     * back button, which is found in this same layout.
     */
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_scan_barcode);
        return findViewById(R.id.barcode_scanner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; only keys it does not consume reach the default
        // activity handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
