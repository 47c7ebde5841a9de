/*
 * Shows the field's value on a button whose tap starts a portrait-locked scan. The result arrives
 * outside this class, so the element's name is saved in the User state before each scan.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;
import com.talrifen.activity.CaptureActivityPortrait;
import com.talrifen.activity.R;
import com.talrifen.model.User;

/**
 * Field filled by scanning a barcode. The scanner answers the hosting activity's
 * onActivityResult with IntentIntegrator.REQUEST_CODE and "SCAN_RESULT"; the element to fill is
 * named in the User state.
 */
public class BarcodeController extends LabeledFieldController {

    private Button scanButton;

    public BarcodeController(Context context, String name, String labelText, boolean isRequired, boolean isEnabled) {
        super(context, name, labelText, isRequired, isEnabled);
    }

    public void openBarcodeScanner() {
        User.getInstance().setCurrBarcodeElementName(getName());
        // The context must be an Activity, or this cast fails.
        IntentIntegrator integrator = new IntentIntegrator((Activity) getContext());
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    @Override
    protected View createFieldView() {
        scanButton = new Button(getContext());
        scanButton.setAllCaps(false);
        scanButton.setOnClickListener(v -> openBarcodeScanner());
        scanButton.setEnabled(isEnabled);
        // scanButton is set before refresh, which reads it; until a value is scanned the button
        // shows the scan label.
        refresh();
        return scanButton;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        scanButton.setText(value == null ? getContext().getString(R.string.scan) : value.toString());
    }
}
