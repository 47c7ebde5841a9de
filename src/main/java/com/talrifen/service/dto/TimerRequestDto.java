package com.talrifen.service.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Start/stop timer request for a record (operation "STARTTIMER" or "STOPTIMER", dates as
 * formatted text); also stored as JSON in the "recordPref" preferences.
 */
public class TimerRequestDto {

    @SerializedName("app")
    private String app;

    @SerializedName("recordId")
    private String recordId;

    @SerializedName("userId")
    private String userId;

    @SerializedName("sessionId")
    private String sessionId;

    @SerializedName("operation")
    private String operation;

    @SerializedName("startDate")
    private String startDate;

    @SerializedName("endDate")
    private String endDate;

    public void setApp(String app) {
        this.app = app;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
