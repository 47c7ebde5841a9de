package com.talrifen.views;

/**
 * Reports a new timer status as a plain string value.
 */
public interface TimerStatusChangeListener {
    public void onStatusChanged(String status);
}
