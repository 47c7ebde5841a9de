package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

/**
 * Yes/no field: an on/off switch whose model value is "1" for yes and "0" for no.
 */
public class SwitchController extends LabeledFieldController {

    private static final int SWITCH_ID = 1001;
    private final String value;

    public SwitchController(Context context, String name, String labelText, boolean isRequired, boolean isEnabled, String value) {
        super(context, name, labelText, isRequired, isEnabled);
        this.value = value;
    }

    @Override
    protected View createFieldView() {
        Switch switchView = new Switch(getContext());
        switchView.setId(SWITCH_ID);
        if (getModel().getValue(getName()) == null && value != null) {
            getModel().setValue(getName(), value);
        }
        refresh(switchView);
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> getModel().setValue(getName(), isChecked ? "1" : "0"));
        switchView.setEnabled(isEnabled);
        return switchView;
    }

    private void refresh(Switch switchView) {
        switchView.setChecked("1".equals(getModel().getValue(getName())));
    }

    @Override
    public void refresh() {
        refresh((Switch) getView().findViewById(SWITCH_ID));
    }
}
