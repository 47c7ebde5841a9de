package com.talrifen.views;

/**
 * Receives the hours and minutes picked in a NumberPickerDialog.
 */
public interface NumberChangeListener {
    /**
     * hour is 0 to 99 and minute 0 to 59, the pickers' ranges.
     */
    void onNumberChanged(int hour, int minute);
}
