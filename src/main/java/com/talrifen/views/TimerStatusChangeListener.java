package com.talrifen.views;

/**
 * Reports a changed timer as its start date string; empty or null means no timer is running.
 */
public interface TimerStatusChangeListener {
    public void onStatusChanged(String timerStartDate);
}
