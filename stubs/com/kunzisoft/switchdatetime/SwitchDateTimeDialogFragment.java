// Stand-in for the SwitchDateTime library (com.kunzisoft.switchdatetime), written for this app from
// how the app calls it. It has only the members the app uses. Views are built in code, so it needs
// no resources and not the app's R.
package com.kunzisoft.switchdatetime;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog that picks a date and a time. A header shows the chosen day and time; tapping either part
 * switches to its picker (only one picker is shown at a time), and picking a day switches to the
 * time. The date picker honours the minimum and maximum; the time picker cannot, so the returned
 * Date is clamped into [minimum, maximum].
 */
public class SwitchDateTimeDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /** Receives the Date shown in the pickers when a button is pressed. */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    /** Thrown by {@link #setSimpleDateMonthAndDayFormat} for a pattern that is not a day/month one. */
    public static class SimpleDateMonthAndDayFormatException extends Exception {
        public SimpleDateMonthAndDayFormatException(String message) {
            super(message);
        }
    }

    // Kept in fields only: after the fragment is re-created they are back to their defaults and
    // the buttons tell no one.
    private OnButtonClickListener listener;
    private Date defaultDate, minDate, maxDate;
    private boolean is24Hours;
    private boolean startAtCalendar;
    private SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());

    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView dayText, timeText;

    public static SwitchDateTimeDialogFragment newInstance(String title, String positiveLabel, String negativeLabel) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_POSITIVE, positiveLabel);
        args.putString(ARG_NEGATIVE, negativeLabel);
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void set24HoursMode(boolean is24Hours) {
        this.is24Hours = is24Hours;
    }

    public void setDefaultDateTime(Date date) {
        defaultDate = date;
    }

    public void setMaximumDateTime(Date date) {
        maxDate = date;
    }

    public void setMinimumDateTime(Date date) {
        minDate = date;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    /** Opens on the date picker instead of the time picker. */
    public void startAtCalendarView() {
        startAtCalendar = true;
    }

    /**
     * Sets the format of the day in the header. Rule: every pattern letter outside quotes must be
     * d, M, L or E (day of month, month, day of week), otherwise the exception is thrown.
     */
    public void setSimpleDateMonthAndDayFormat(SimpleDateFormat format) throws SimpleDateMonthAndDayFormatException {
        String pattern = format.toPattern();
        boolean quoted = false;
        for (char c : pattern.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && Character.isLetter(c) && "dMLE".indexOf(c) < 0) {
                throw new SimpleDateMonthAndDayFormatException("Not a day/month pattern: " + pattern);
            }
        }
        dayFormat = format;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        Context context = builder.getContext();

        Calendar start = Calendar.getInstance();
        start.setTime(clamp(defaultDate != null ? defaultDate : new Date()));

        dayText = headerText(context);
        timeText = headerText(context);
        dayText.setOnClickListener(v -> showDatePicker(true));
        timeText.setOnClickListener(v -> showDatePicker(false));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        header.addView(dayText);
        header.addView(timeText);

        datePicker = new DatePicker(context);
        // Bounds before init, so they cannot move the date and trigger the listener.
        if (maxDate != null) {
            datePicker.setMaxDate(maxDate.getTime());
        }
        if (minDate != null && (maxDate == null || !minDate.after(maxDate))) {
            datePicker.setMinDate(minDate.getTime());
        }
        datePicker.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH),
                (view, year, month, day) -> {
                    updateHeader();
                    showDatePicker(false);
                });

        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(is24Hours);
        setTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener((view, hour, minute) -> updateHeader());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(header);
        content.addView(datePicker);
        content.addView(timePicker);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        updateHeader();
        showDatePicker(startAtCalendar);

        String title = args.getString(ARG_TITLE);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        return builder.setView(scroll)
                .setPositiveButton(args.getString(ARG_POSITIVE, "OK"), (dialog, which) -> {
                    if (listener != null) {
                        listener.onPositiveButtonClick(pickedDate());
                    }
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE, "Cancel"), (dialog, which) -> {
                    if (listener != null) {
                        listener.onNegativeButtonClick(pickedDate());
                    }
                })
                .create();
    }

    private static TextView headerText(Context context) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        return text;
    }

    private void showDatePicker(boolean date) {
        datePicker.setVisibility(date ? View.VISIBLE : View.GONE);
        timePicker.setVisibility(date ? View.GONE : View.VISIBLE);
        dayText.setAlpha(date ? 1f : 0.5f);
        timeText.setAlpha(date ? 0.5f : 1f);
    }

    private void updateHeader() {
        Date date = chosenDate();
        dayText.setText(dayFormat.format(date));
        timeText.setText(new SimpleDateFormat(is24Hours ? "HH:mm" : "h:mm a", Locale.getDefault()).format(date));
    }

    @SuppressWarnings("deprecation") // the API 23 getters/setters would raise the minimum SDK
    private void setTime(int hour, int minute) {
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    private Date pickedDate() {
        datePicker.clearFocus(); // commits text typed into spinner fields
        timePicker.clearFocus();
        return chosenDate();
    }

    @SuppressWarnings("deprecation")
    private Date chosenDate() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        return clamp(cal.getTime());
    }

    private Date clamp(Date date) {
        if (maxDate != null && date.after(maxDate)) {
            return new Date(maxDate.getTime());
        }
        if (minDate != null && date.before(minDate)) {
            return new Date(minDate.getTime());
        }
        return date;
    }
}
