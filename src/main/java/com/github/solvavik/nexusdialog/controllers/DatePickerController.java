package com.github.solvavik.nexusdialog.controllers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.talrifen.activity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date field whose value is picked in a date dialog, limited by the optional min and max dates,
 * and stored in the model as a Date.
 */
public class DatePickerController extends LabeledFieldController {

    /**
     * Found again in refresh through this element's own layout, so other fields using the same id
     * do not clash.
     */
    private static final int EDIT_TEXT_ID = 1001;
    private final SimpleDateFormat displayFormat;
    private DatePickerDialog datePickerDialog;
    private Date minDate;
    private Date maxDate;

    public DatePickerController(Context context, String name, String labelText, boolean isRequired, boolean isEnabled, SimpleDateFormat displayFormat) {
        super(context, name, labelText, isRequired, isEnabled);
        this.displayFormat = displayFormat;
    }

    /**
     * Reads the fixed English "M/d/yyyy h:mm:ss a" form that displayedValue writes; text in
     * another form gives null.
     */
    public static Date convertSentDateStringToOriginalDateValue(String value) {
        return DateTimePickerController.convertSentDateStringToOriginalDateValue(value);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    protected View createFieldView() {
        EditText editText = pickerField(EDIT_TEXT_ID, InputType.TYPE_CLASS_DATETIME, getContext().getString(R.string.select), this::showDatePickerDialog);
        refresh(editText);
        return editText;
    }

    private void showDatePickerDialog() {
        // Click and focus can come together; only one dialog is opened.
        if (datePickerDialog != null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // The model must hold a Date or null here, or the cast throws.
        Date value = (Date) getModel().getValue(getName());
        if (value != null) {
            // With no value, the dialog opens on today.
            calendar.setTime(value);
        }
        datePickerDialog = new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            // clear drops the time of day, so the stored Date is the picked day at local midnight.
            // DatePicker's 0-based month fits Calendar.set as it is.
            picked.clear();
            picked.set(year, month, dayOfMonth);
            getModel().setValue(getName(), picked.getTime());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Limits are read each time the dialog opens, so later changes apply at the next open.
        if (minDate != null) {
            datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        }
        if (maxDate != null) {
            datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());
        }
        // Cancel and back also dismiss, so the next click can open a new dialog.
        datePickerDialog.setOnDismissListener(dialog -> datePickerDialog = null);
        datePickerDialog.show();
    }

    private void refresh(EditText editText) {
        Date value = (Date) getModel().getValue(getName());
        // Shown in displayFormat, which may differ from the fixed form displayedValue sends.
        editText.setText(value == null ? "" : displayFormat.format(value));
    }

    @Override
    public void refresh() {
        refresh((EditText) getView().findViewById(EDIT_TEXT_ID));
    }

    /**
     * The value in the fixed English form convertSentDateStringToOriginalDateValue reads, or ""
     * when unset.
     */
    public String displayedValue() {
        Date value = (Date) getModel().getValue(getName());
        // Locale.ENGLISH keeps the AM/PM marker in English on any device, e.g. a picked day sends
        // its M/d/yyyy followed by 12:00:00 AM.
        return value == null ? "" : new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.ENGLISH).format(value);
    }
}
