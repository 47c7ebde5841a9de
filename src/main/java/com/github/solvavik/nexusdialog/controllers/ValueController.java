/*
 * Shows the form model's value for this field as read-only text in an inflated layout, using the
 * value's toString, or an empty string for null.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrifen.activity.R;

public class ValueController extends LabeledFieldController {
    public ValueController(Context context, String name, String label) {
        // Always passed as optional and enabled, since the field only displays a value.
        super(context, name, label, false, true);
    }

	@Override
	protected View createFieldView() {
        TextView textView = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.value_field, null);
        refresh(textView);
		return textView;
	}

    private TextView getTextView() {
        // Finds the text view by its layout id, so refresh only works after createFieldView has
        // run.
        return getView().findViewById(R.id.value_text);
    }

    private void refresh(TextView textView) {
        Object value = getModel().getValue(getName());
        textView.setText(value == null ? "" : value.toString());
    }

	@Override
	public void refresh() {
        refresh(getTextView());
	}
}
