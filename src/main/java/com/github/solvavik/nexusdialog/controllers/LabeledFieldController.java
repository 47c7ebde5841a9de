package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.solvavik.nexusdialog.FormElementController;
import com.talrifen.activity.R;
import com.talrifen.model.Utils;

/**
 * A form field shown as its label, the input view the subclass makes in createFieldView, and a
 * line for its validation error. A required field is marked with "*" and must not be left empty,
 * unless it is hidden or disabled.
 */
public abstract class LabeledFieldController extends FormElementController {

    private final String labelText;
    private final boolean isRequired;
    /**
     * Read when the view is built. It still affects validationError if changed later, but the view
     * keeps its look.
     */
    protected boolean isEnabled;
    private TextView errorView;

    public LabeledFieldController(Context context, String name, String labelText, boolean isRequired, boolean isEnabled) {
        super(context, name);
        this.labelText = labelText;
        this.isRequired = isRequired;
        this.isEnabled = isEnabled;
    }

    public String getLabel() {
        return labelText;
    }

    protected abstract View createFieldView();

    /**
     * A single-line field that can't be typed into: its value only comes from the dialog that a
     * click or focus opens. The hint shows while the field is enabled.
     */
    protected EditText pickerField(int id, int inputType, String hint, Runnable openDialog) {
        EditText editText = new EditText(getContext());
        editText.setId(id);
        editText.setSingleLine(true);
        editText.setInputType(inputType);
        // With no key listener nothing can be typed in.
        editText.setKeyListener(null);
        if (isEnabled) {
            editText.setHint(hint);
        }
        editText.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editText.setOnClickListener(v -> openDialog.run());
        // Focus opens the dialog too, so it can be asked for twice with a click. Callers keep only
        // one dialog open.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                openDialog.run();
            }
        });
        editText.setEnabled(isEnabled);
        editText.setTextColor(getContext().getResources().getColor(isEnabled ? R.color.detailvalblue : R.color.lightgray));
        return editText;
    }

    @Override
    protected View createView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, not dp.
        layout.setPadding(24, 12, 24, 12);

        TextView label = new TextView(getContext());
        label.setText(isRequired ? labelText + " *" : labelText);
        label.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Regular.ttf"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setTextColor(getContext().getResources().getColor(R.color.black));
        layout.addView(label);

        layout.addView(createFieldView());

        // Made after the field view. setError before the view exists does nothing.
        errorView = new TextView(getContext());
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(View.GONE);
        layout.addView(errorView);
        return layout;
    }

    @Override
    protected String validationError() {
        Object value = getModel().getValue(getName());
        // A whitespace-only value counts as empty, and a required field that is hidden or disabled
        // always passes. A Date value is never empty.
        if (isRequired && isEnabled && !isHidden() && (value == null || value.toString().trim().isEmpty())) {
            // The label is filled into the resource's message format.
            return getContext().getString(R.string.required_field_error_msg, labelText);
        }
        return null;
    }

    @Override
    protected void setError(String error) {
        if (errorView != null) {
            errorView.setText(error);
            errorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
        }
    }
}
