/*
 * Shows a dialog, which cannot be dismissed by tapping outside, for picking a timer's start time,
 * stop time and the duration between them, and passes the chosen pair to a
 * StartTimerFinishListener. The constructor builds and shows the dialog at once. It sets the stop
 * time to now and, when a start date was passed, fills in the start time and the elapsed hours and
 * minutes. Picking a start or stop date recomputes the duration. Picking a duration moves the stop
 * time, or shifts both times back from now if the stop time would pass now. All shown or parsed
 * times go through the shared sdf format.
 */
package com.talrifen.views;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.talrifen.activity.R;
import com.talrifen.model.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StartTimerController extends AlertDialog.Builder {
    /**
     * Shared format for every time text in the dialog, both for display and for parsing back in
     * showElapsedTime, calculateTime and the picker bounds.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(Utils.AllConstants.TIMER_FORMAT);
    Button cancelBtn, finishBtn;
    LinearLayout pickerLayout, startTimerLayout, stopTimerLayout;
    TextView hourTv, minuteTv, start_timer_tv, stop_timer_tv;
    StartTimerFinishListener startTimerFinishListener; // Listener variable

    /**
     * Lower bound for the next date-time picker: null when editing the start time, the parsed
     * start time when editing the stop time.
     */
    private Date minDate = null;
    Context context;
    private AlertDialog mAlertDialog;
    private final FragmentManager fm;
    /**
     * Initial start time passed by the caller, either already in sdf form (contains "/") or in
     * "yyyy-MM-dd HH:mm:ss" form.
     */
    String timerStartDate;

    /**
     * Builds and shows the dialog during construction, so a finish listener set afterwards takes
     * effect only for later finish clicks; fm hosts the date-time picker fragment.
     */
    public StartTimerController(Context context, FragmentManager fm, String timerStartDate) {
        super(context);
        this.context = context;
        this.fm = fm;
        this.timerStartDate=timerStartDate;
        init();
    }

    private void init() {
        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setView(R.layout.start_timer_layout);

        mAlertDialog = builder.create();

        if (mAlertDialog.getWindow() != null && mAlertDialog.getWindow().getAttributes() != null) {
            mAlertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        }
        mAlertDialog.setCancelable(false);
        mAlertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The view lookups come after show(), since the dialog's content view is built when it is
        // first shown.
        mAlertDialog.show();

        pickerLayout = mAlertDialog.findViewById(R.id.pickerLayout);
        startTimerLayout = mAlertDialog.findViewById(R.id.start_timer_layout);
        stopTimerLayout = mAlertDialog.findViewById(R.id.stop_timer_layout);
        start_timer_tv = mAlertDialog.findViewById(R.id.start_timer_tv);
        stop_timer_tv = mAlertDialog.findViewById(R.id.stop_timer_tv);
        cancelBtn = mAlertDialog.findViewById(R.id.cancel_button);
        finishBtn = mAlertDialog.findViewById(R.id.finish_button);
        hourTv = mAlertDialog.findViewById(R.id.hourTv);
        minuteTv = mAlertDialog.findViewById(R.id.minuteTv);
        // The tags let showDateTimePickerDialog tell which time field it is editing.
        start_timer_tv.setTag("startTv");
        stop_timer_tv.setTag("stopTv");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The stop time defaults to the current moment, so a passed start date yields the time
        // elapsed until now.
        stop_timer_tv.setText(sdf.format(Calendar.getInstance().getTime())+"");
        if(!TextUtils.isEmpty(timerStartDate)){

            String time=timerStartDate;
            // A start date without "/" is read as "yyyy-MM-dd HH:mm:ss" and reformatted with sdf;
            // one with "/" is shown unchanged.
            if(!timerStartDate.contains("/")){
                Date d=toDate(timerStartDate,format);
                time=sdf.format(d);
            }
          start_timer_tv.setText(time);
          showElapsedTime( start_timer_tv.getText().toString(),stop_timer_tv.getText().toString());
        }



        // Cancel closes the dialog without notifying the listener.
        cancelBtn.setOnClickListener(v -> {
            mAlertDialog.dismiss();
        });
        finishBtn.setOnClickListener(v -> {

            // The listener is called only if it is set and both time texts are non-empty; the
            // dialog is closed in either case.
            if (startTimerFinishListener != null && start_timer_tv.getText() != null && start_timer_tv.getText().length() > 0 && stop_timer_tv.getText() != null && stop_timer_tv.getText().length() > 0) {
                startTimerFinishListener.onTimerFinishClicked(start_timer_tv.getText().toString(), stop_timer_tv.getText().toString());
            }
            showElapsedTime( start_timer_tv.getText().toString(),stop_timer_tv.getText().toString());
            mAlertDialog.dismiss();
        });

        NumberChangeListener listener = (hour, minute) -> calculateTime(hour, minute);
        // A new NumberPickerDialog opens on each click, seeded with the shown hour and minute; its
        // result goes to calculateTime.
        pickerLayout.setOnClickListener(view -> new NumberPickerDialog(context, hourTv.getText().toString(), minuteTv.getText().toString(), listener));
        startTimerLayout.setOnClickListener(view -> showDateTimePickerDialog(start_timer_tv));
        stopTimerLayout.setOnClickListener(view -> showDateTimePickerDialog(stop_timer_tv));

    }

    /**
     * Parses both texts with sdf and shows their difference as zero-padded hours and minutes; a
     * null end counts as now. Example: a difference of 9,000,000 ms gives 2 hours and 150 % 60 =
     * 30 minutes, shown as "02" and "30".
     */
    private void showElapsedTime( String startDate,String  endDate) {

        if(startDate!=null) {
            long hours = 0, minutes = 0;

            try {

                Date end = null;

                if (endDate == null) {
                    end = Calendar.getInstance().getTime();
                } else {
                    end = sdf.parse(endDate);
                }

                Date  start = sdf.parse(startDate);


                long difference = end.getTime() - start.getTime();


                hours = TimeUnit.HOURS.convert(difference, TimeUnit.MILLISECONDS);
                // Both conversions truncate toward zero, so a stop 30 minutes before the start
                // gives hours 0 and minutes -30, which the check below reports as an invalid date.
                minutes = TimeUnit.MINUTES.convert(difference, TimeUnit.MILLISECONDS) % 60;

                if(hours<0 || minutes<0){
                    new MaximobileDialog(context,false,context.getString(R.string.choose_vaild_date));

                }else {
                    hourTv .setText((String.format("%02d", hours)));
                    minuteTv.setText((String.format("%02d", minutes)));
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    public void setFinishTimerListener(StartTimerFinishListener startTimerFinishListener) {
        this.startTimerFinishListener = startTimerFinishListener;
    }

    /**
     * The start picker has no lower bound, and the stop picker cannot go below the parsed start
     * time. Both pickers have an upper bound of now, so neither time can be set in the future.
     */
    private void showDateTimePickerDialog(TextView textView) {
        final SwitchDateTimeDialogFragment dateTimeDialogFragment = SwitchDateTimeDialogFragment.newInstance(
                "", "OK", "Cancel");
        dateTimeDialogFragment.startAtCalendarView();
        dateTimeDialogFragment.set24HoursMode(true);
        if(textView.getTag().equals("startTv")){
            minDate = null;

        }else{
            // If the start text is empty, minDate keeps whatever value it already holds.
            if(!TextUtils.isEmpty(start_timer_tv.getText().toString())) {
                try {
                    minDate = sdf.parse(start_timer_tv.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        dateTimeDialogFragment.setDefaultDateTime(new Date());
        dateTimeDialogFragment.setMaximumDateTime(Calendar.getInstance().getTime());
        if(minDate != null){
            dateTimeDialogFragment.setMinimumDateTime(minDate);
        }


        try {
            dateTimeDialogFragment.setSimpleDateMonthAndDayFormat(new SimpleDateFormat("dd MMMM", Locale.getDefault()));
        } catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
            e.printStackTrace();
        }

        // Set listener for date
        dateTimeDialogFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Date date) {
                setTimefromDateTimeFragment(date, textView);

            }

            @Override
            public void onNegativeButtonClick(Date date) {
            }

            // Writes the picked date into the field being edited and recomputes the duration only
            // if the date is not after now; otherwise it shows the invalid-date message.
            private void setTimefromDateTimeFragment(Date date, TextView textView) {
                Calendar time = Calendar.getInstance();
                time.setTime(date);
                time.setTimeZone(sdf.getTimeZone());
                if (checkTime(date)) {
                    textView.setText(sdf.format(time.getTime()));
                    showElapsedTime( start_timer_tv.getText().toString(),stop_timer_tv.getText().toString());
                } else {
                    new MaximobileDialog(context,false,context.getString(R.string.choose_vaild_date));

                }
            }
        });
        // Show
        dateTimeDialogFragment.show(fm, "dialog_time");

    }

    /**
     * Applies a picked duration. Example: with start 10:00, 1:30 and a current time of 12:00,
     * start plus duration (11:30) does not pass now, so the stop time becomes 11:30. With a
     * current time of 11:00, setTime sets the stop time to 11:00 and the start time to 09:30.
     */
    private void calculateTime(int hour, int minute) {
        if (!TextUtils.isEmpty(start_timer_tv.getText().toString())) {
            if (isValidTime(hour, minute)) {
                Calendar newCalendar = toCalendar(toDate(start_timer_tv.getText().toString(), sdf));
                newCalendar.add(Calendar.HOUR, hour);
                newCalendar.add(Calendar.MINUTE, minute);
                Date newDate = newCalendar.getTime();
                stop_timer_tv.setText(sdf.format(newDate) + "");
            } else {
                setTime(hour, minute);
            }
        } else {
            setTime(hour, minute);
        }
        // The duration labels always show the picked values, whichever branch set the times.
        hourTv.setText(String.format("%02d", hour));
        minuteTv.setText(String.format("%02d", minute));
    }

    /**
     * Sets stop to now and start to now minus hour:minute.
     */
    private void setTime(int hour, int minute) {

        Calendar newCalendar = Calendar.getInstance();
        stop_timer_tv.setText(sdf.format(newCalendar.getTime()) + "");

        newCalendar.add(Calendar.HOUR, -hour);
        newCalendar.add(Calendar.MINUTE, -minute);
        start_timer_tv.setText(sdf.format(newCalendar.getTime()) + "");


    }

    // True when start time plus the picked duration does not go past now
    private boolean isValidTime(int hour, int minute) {
        Date now = Calendar.getInstance().getTime();
        Date startDate = toDate(start_timer_tv.getText().toString(), sdf);
        Calendar newCalendar = toCalendar(startDate);
        newCalendar.add(Calendar.HOUR, hour);
        newCalendar.add(Calendar.MINUTE, minute);
        Date endDate = newCalendar.getTime();
        long diff = now.getTime() - startDate.getTime();
        long newDiff = endDate.getTime() - startDate.getTime();
        if (newDiff <= diff) {
            return true;
        }
        return false;
    }

    /**
     * True when the date is at or before the current moment.
     */
    private boolean checkTime(Date date) {

        Calendar c = Calendar.getInstance();
        Date now = c.getTime();
        long diff = now.getTime() - date.getTime();
        if (0 <= diff) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a Calendar in the default time zone holding the given instant.
     */
    public static Calendar toCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Returns null when the text does not match the given format.
     */
    private Date toDate(String date, SimpleDateFormat sdf) {
        try {
            return sdf.parse(date);
        } catch (ParseException ex) {
        }
        return null;
    }

}
