/*
 * Keeps a labeled EditText and its model value in step: typing writes the text to the model, and a
 * model change refreshes the text. Input filters built from the input type, the length limit and
 * the scale reject or rewrite typed text before it reaches the model. An initial value is written
 * to the model only when the model holds none.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import com.talrifen.activity.R;
import com.talrifen.model.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text or number field whose typed text is the model value. The input type -100 stands for
 * lower-case text; maxInputSize limits the length and scale the digits after a decimal point.
 */
public class EditTextController extends LabeledFieldController {

    private static final int EDIT_TEXT_ID = 1001;
    /**
     * Never passed to setInputType; the field gets plain text instead, and a filter lower-cases
     * each insertion.
     */
    private static final int LOWER_CASE = -100;

    private final int inputType;
    private final String initialValue;
    private final String placeholder;
    private final Integer maxInputSize;
    /**
     * Digits allowed after the decimal point; zero or less means no limit.
     */
    private final int scale;

    public EditTextController(Context context, String name, String labelText, String placeholder, boolean isRequired,
                              boolean isEnabled, int inputType, Integer maxInputSize, int scale) {
        this(context, name, labelText, isRequired, isEnabled, inputType, null, placeholder, maxInputSize, scale);
    }

    public EditTextController(Context context, String name, String labelText, boolean isRequired, boolean isEnabled,
                              int inputType, String initialValue, String placeholder, Integer maxInputSize, int scale) {
        super(context, name, labelText, isRequired, isEnabled);
        this.inputType = inputType;
        this.initialValue = initialValue;
        this.placeholder = placeholder;
        this.maxInputSize = maxInputSize;
        this.scale = scale;
    }

    @Override
    protected View createFieldView() {
        final EditText editText = new EditText(getContext());
        editText.setId(EDIT_TEXT_ID);
        if (inputType == LOWER_CASE) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            // A bare flag such as CAP_WORDS gets the text class it needs.
            editText.setInputType((inputType & InputType.TYPE_MASK_CLASS) == 0 ? inputType | InputType.TYPE_CLASS_TEXT : inputType);
        }
        editText.setSingleLine((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);

        List<InputFilter> filters = new ArrayList<>();
        if (maxInputSize != null && maxInputSize > 0) {
            // LengthFilter trims an insertion to what still fits, so pasted text is cut rather
            // than refused.
            filters.add(new InputFilter.LengthFilter(maxInputSize));
        }
        if (inputType == LOWER_CASE) {
            filters.add((source, start, end, dest, dstart, dend) -> source.subSequence(start, end).toString().toLowerCase(Locale.getDefault()));
        }
        if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0 && scale > 0) {
            filters.add((source, start, end, dest, dstart, dend) -> {
                // Builds the text as it would read after the edit. For example, with scale 2,
                // typing 5 at the end of 1.23 gives 1.235, which has three digits after the point.
                // That edit is refused by returning an empty replacement; returning null keeps the
                // edit.
                String text = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                int point = text.indexOf('.');
                return point >= 0 && text.length() - point - 1 > scale ? "" : null;
            });
        }
        editText.setFilters(filters.toArray(new InputFilter[0]));

        if (isEnabled && placeholder != null) {
            editText.setHint(placeholder);
        }
        editText.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // When this runs during addFormElementsToView, the form controller ignores the change
        // because the form is not yet marked as shown.
        if (getModel().getValue(getName()) == null && initialValue != null) {
            getModel().setValue(getName(), initialValue);
        }
        // Runs before the watcher is attached, so showing the stored value does not write it back
        // to the model as a string.
        refresh(editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke stores the whole text. The model reports only real changes, and
                // the refresh that follows leaves the text alone because it already matches.
                getModel().setValue(getName(), s.toString());
            }
        });

        editText.setEnabled(isEnabled);
        editText.setTextColor(getContext().getResources().getColor(isEnabled ? R.color.detailvalblue : R.color.lightgray));
        return editText;
    }

    private void refresh(EditText editText) {
        Object value = getModel().getValue(getName());
        String text = value == null ? "" : value.toString();
        // Setting the same text again would move the cursor while the user types.
        if (!text.equals(editText.getText().toString())) {
            editText.setText(text);
        }
    }

    @Override
    public void refresh() {
        refresh((EditText) getView().findViewById(EDIT_TEXT_ID));
    }
}
