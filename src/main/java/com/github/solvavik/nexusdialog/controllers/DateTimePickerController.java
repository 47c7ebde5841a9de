/*
 * Shows a date-time value as a read-only field formatted with displayFormat and edits it through
 * SwitchDateTimeDialogFragment. Tapping or focusing the field opens a fresh picker bounded by the
 * optional minDate and maxDate; confirming stores the picked Date in the model and writes it to
 * the field. refresh redraws the field from the model. displayedValue and
 * convertSentDateStringToOriginalDateValue share one English "M/d/yyyy h:mm:ss a" pattern, so a
 * string produced by one can be parsed back by the other.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.talrifen.activity.R;
import com.talrifen.model.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimePickerController extends LabeledFieldController {

    /**
     * Fixed view id, so getEditText can find the field again inside getView() when refresh() runs.
     */
    private static final int EDIT_TEXT_ID = 0x3E9;
    private final SimpleDateFormat displayFormat;
    private final TimeZone timeZone;
    private FragmentManager fm;
    private Date minDate = null;
    private Date maxDate = null;

    public DateTimePickerController(Context context, String labelId, String label, boolean isMandatory, boolean isEditable, SimpleDateFormat displayFormat, FragmentManager fm) {
        super(context, labelId, label, isMandatory, isEditable);
        this.displayFormat = displayFormat;
        // The time zone is read from displayFormat once here and applied to each picked value.
        timeZone = displayFormat.getTimeZone();
        this.fm = fm;
    }

    /**
     * Parses the English 12-hour pattern with an AM/PM marker that displayedValue produces; text
     * that does not match yields null instead of an exception. Locale.ENGLISH lets the marker
     * parse whatever the device language is.
     */
    public static Date convertSentDateStringToOriginalDateValue(String date) {
        Date originalDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.ENGLISH);
        try {
            originalDate = dateFormat.parse(date);
        } catch (ParseException e) {
        }

        return originalDate;
    }

    @Override
    protected View createFieldView() {
        final EditText dateEt = new EditText(getContext());
        dateEt.setId(EDIT_TEXT_ID);
        if (isEnabled)
            dateEt.setHint(getContext().getString(R.string.select));
        dateEt.setSingleLine(true);
        dateEt.setInputType(InputType.TYPE_CLASS_DATETIME);
        // With no key listener the text changes only through the picker or refresh.
        dateEt.setKeyListener(null);
        dateEt.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
        dateEt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        refresh(dateEt);
        dateEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePickerDialog(dateEt);
            }
        });

        dateEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showDateTimePickerDialog(dateEt);
            }
        });
        dateEt.setEnabled(isEnabled);
        if (isEnabled)
            dateEt.setTextColor(getContext().getResources().getColor(R.color.detailvalblue));
        else
            dateEt.setTextColor(getContext().getResources().getColor(R.color.lightgray));

        return dateEt;
    }


    /**
     * A new picker is created on each opening, so limits set through setMinDate or setMaxDate take
     * effect the next time it is shown. It opens on the calendar view in 24-hour mode, preset to
     * the current moment.
     */
    private void showDateTimePickerDialog(final EditText dateEt) {
        SwitchDateTimeDialogFragment dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
                "", "OK", "Cancel"
        );
        dateTimeFragment.startAtCalendarView();
        dateTimeFragment.set24HoursMode(true);
        if (minDate != null)
            dateTimeFragment.setMinimumDateTime(minDate);
        if (maxDate != null)
            dateTimeFragment.setMaximumDateTime(maxDate);
        dateTimeFragment.setDefaultDateTime(new Date());
        // If the header format is rejected, the error is printed and the picker still opens.
        try {
            dateTimeFragment.setSimpleDateMonthAndDayFormat(new SimpleDateFormat("dd MMMM", Locale.getDefault()));
        } catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
            e.printStackTrace();
        }
        dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.setTimeZone(timeZone);
                getModel().setValue(getName(), cal.getTime());
                dateEt.setText(displayFormat.format(cal.getTime()));
            }

            @Override
            public void onNegativeButtonClick(Date date) {

            }
        });
        dateTimeFragment.show(fm, "dialog_time");
    }

    private EditText getEditText() {
        return getView().findViewById(EDIT_TEXT_ID);
    }

    @Override
    public void refresh() {
        refresh(getEditText());
    }

    /**
     * The model value must be a Date or null; null shows an empty field.
     */
    private void refresh(EditText et) {
        Date timestamp = (Date) getModel().getValue(getName());
        String dateString = timestamp != null ? displayFormat.format(timestamp) : "";
        et.setText(dateString);
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * Formats the model value in the fixed English pattern, independent of displayFormat, and
     * returns "" when no value is set.
     */
    public String displayedValue() {
        if (getModel().getValue(getName()) != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.ENGLISH);
            return dateFormat.format(getModel().getValue(getName()));
        } else
            return "";

    }

    public Date currentDateValue() {
        return (Date) getModel().getValue(getName());
    }
}
