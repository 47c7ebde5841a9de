/*
 * Receives the start and stop time texts when a timer dialog finishes.
 */
package com.talrifen.views;

public interface StartTimerFinishListener {
    public void onTimerFinishClicked(String startTime,String endTime);
}
