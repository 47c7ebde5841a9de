/*
 * Builds two NumberPickers from the caller's strings, places them side by side around a colon, and
 * shows them in an AlertDialog straight away. Only the OK button calls the listener. It reads both
 * pickers' values at the moment of the tap, so scrolling and then cancelling reports nothing.
 */
package com.talrifen.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows itself when built: an hours picker (0-99) and a minutes picker (0-59) starting at the
 * given two-digit values. OK hands the picked pair to the listener; cancel changes nothing.
 */
public class NumberPickerDialog {

    public NumberPickerDialog(Context context, String hour, String minute, NumberChangeListener listener) {
        NumberPicker hourPicker = picker(context, 99, hour);
        NumberPicker minutePicker = picker(context, 59, minute);
        TextView separator = new TextView(context);
        separator.setText(":");
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(hourPicker);
        layout.addView(separator);
        layout.addView(minutePicker);
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onNumberChanged(hourPicker.getValue(), minutePicker.getValue()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Both pickers start their range at 0. The start value goes through Integer.parseInt, so "07"
     * starts at 7. A non-numeric string throws NumberFormatException here, before any dialog is
     * built.
     */
    private static NumberPicker picker(Context context, int max, String value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(Integer.parseInt(value));
        return picker;
    }
}
