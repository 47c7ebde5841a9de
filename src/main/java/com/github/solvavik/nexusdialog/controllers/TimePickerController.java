/*
 * Presents a read-only field that opens a 24-hour time picker on click or focus, stores the chosen
 * time as a Date in the form model, and shows it with the supplied display format. The time zone
 * of displayFormat is captured once. It is used both to seed the picker from the stored value and
 * to build the chosen time. Helper methods read the stored Date back as text in a fixed
 * month/day/year pattern, as fractional hours or as whole hours, and a static helper parses that
 * same pattern back into a Date.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.talrifen.activity.R;
import com.talrifen.model.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * TimePickerController displays a time picker dialog.
 */
public class TimePickerController extends LabeledFieldController {
    // Define a large number to work well as a resource id
    private static final int EDIT_TEXT_ID = 1001;

    private final SimpleDateFormat displayFormat; // format to use when displaying the date.
    /**
     * Read from displayFormat at construction, so the picker and the hour helpers work in the zone
     * the value is displayed in.
     */
    private final TimeZone timeZone;
    /**
     * Non-null while a picker is open. The null check stops click and focus from opening two
     * pickers, and the dismiss listener clears it.
     */
    private TimePickerDialog timePickerDialog;

    /**
     * Constructs a new TimePickerController, as well as a text label that gets displayed to the
     * left of the field.
     * @param context the context of this controller
     * @param name the name that uniquely identifies this field in the form
     * @param label the text that describes this field
     */
    public TimePickerController(Context context, String name, String label, boolean required, boolean isEnabled, SimpleDateFormat displayFormat) {
        super(context, name, label, required, isEnabled);
        this.displayFormat = displayFormat;
        this.timeZone = displayFormat.getTimeZone();
    }

    /**
     * Parses the "M/d/yyyy h:mm:ss a" English pattern that displayedValue writes. It returns null
     * instead of throwing when the text does not match.
     */
    public static Date convertSentDateStringToOriginalDateValue(String valueString) {
        Date originalDateValue = null;

        try {
            SimpleDateFormat sentDateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.ENGLISH);
            originalDateValue = sentDateFormat.parse(valueString);
        } catch (ParseException e) {
        }
        return originalDateValue;
    }

    @Override
    protected View createFieldView() {
        final EditText editText = new EditText(getContext());
        editText.setId(EDIT_TEXT_ID);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_DATETIME);
        // With no key listener the text cannot be typed, so the value only changes through the
        // picker.
        editText.setKeyListener(null);
        if (isEnabled) {
            editText.setHint(getContext().getString(R.string.select));
        }
        editText.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        refresh(editText);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(getContext(), editText);
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showTimePickerDialog(getContext(), editText);
                }
            }
        });

        editText.setEnabled(isEnabled);
        if (isEnabled) {
            editText.setTextColor(getContext().getResources().getColor(R.color.detailvalblue));
        } else {
            editText.setTextColor(getContext().getResources().getColor(R.color.lightgray));
        }
        return editText;
    }

    private void showTimePickerDialog(Context context, EditText editText) {
        if (timePickerDialog == null) {
            // The picker starts at the stored time as read in timeZone, or at the current time
            // when nothing is stored.
            Date dateValue = (Date) getModel().getValue(getName());
            if(dateValue == null) {
                dateValue = new Date();
            }

            final Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeZone(timeZone);
            calendar.setTime(dateValue);

            // The final true argument puts the picker in 24-hour mode.
            timePickerDialog = new TimePickerDialog(getContext(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Starts from now in timeZone and replaces only the hour and minute,
                            // so the stored Date carries the current day, seconds and
                            // milliseconds.
                            Calendar selectedTime = Calendar.getInstance(Locale.getDefault());
                            selectedTime.setTimeZone(timeZone);
                            selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            selectedTime.set(Calendar.MINUTE, minute);
                            getModel().setValue(getName(), selectedTime.getTime());
                            editText.setText(displayFormat.format(selectedTime.getTime()));
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    timePickerDialog = null;
                }
            });
            timePickerDialog.show();
        }

    }

    private EditText getEditText() {
        return getView().findViewById(EDIT_TEXT_ID);
    }

    private void refresh(EditText editText) {
        // The model value must be a Date or null, and null shows as empty text.
        Date dateValue = (Date) getModel().getValue(getName());
        editText.setText(dateValue == null ? "" : displayFormat.format(dateValue));
    }

    @Override
    public void refresh() {
        this.refresh(getEditText());
    }

    /**
     * Formats the stored Date with the fixed pattern that convertSentDateStringToOriginalDateValue
     * parses. Returns an empty string when nothing is stored.
     */
    public String displayedValue(){
        if(getModel().getValue(getName()) != null){
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.ENGLISH);
            return simpleDateFormat.format( getModel().getValue(getName()));
        }
        return "";
    }


    // Time of day as fractional hours
    public Double durationValue(){
        // Example: 14:45 in timeZone gives 14 + 45/60 = 14.75. Seconds are ignored, and null is
        // returned when no time is stored.
        Date dateValue = currentDateValue();
        if(dateValue == null)
        {
            return null;
        }
        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTime(dateValue);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        Double min = Double.valueOf(cal.get(Calendar.MINUTE));

        min = min/Double.valueOf(60);

        return Double.valueOf(hour) + min;
    }

    public Double hourValue(){
        Date dateValue = currentDateValue();
        if(dateValue == null)
        {
            return null;
        }
        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTime(dateValue);
        int hours= cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // Integer division drops the minutes: 14:45 gives (840 + 45) / 60 = 885 / 60 = 14,
        // returned as 14.0.
        int minutesInHours = (hours*60+min)/60;
        return (double)minutesInHours;
    }


    /**
     * Casts the model value directly, so it must be a Date or null.
     */
    public Date currentDateValue(){
        return (Date) getModel().getValue(getName());
    }

}
