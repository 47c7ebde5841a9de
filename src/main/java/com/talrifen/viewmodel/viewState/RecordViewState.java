package com.talrifen.viewmodel.viewState;

import com.talrifen.model.RecordListResponse;

/**
 * UI state of one record list: loading flag, current page, whether the last page was reached,
 * error text (null when none) and the records loaded so far.
 */
public class RecordViewState {

    /**
     * All fields start at their defaults: not loading, page 0, not finished, no error and no
     * records.
     */
    private boolean dataLoading;
    private int page;
    private boolean pageFinished;
    private String errorStatus;
    /**
     * Null until the first response is set.
     */
    private RecordListResponse recordListResponse;

    public boolean getDataLoading() {
        return dataLoading;
    }

    public void setDataLoading(boolean dataLoading) {
        this.dataLoading = dataLoading;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isPageFinished() {
        return pageFinished;
    }

    public void setPageFinished(boolean pageFinished) {
        this.pageFinished = pageFinished;
    }

    public String getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(String errorStatus) {
        this.errorStatus = errorStatus;
    }

    public RecordListResponse getRecordListResponse() {
        return recordListResponse;
    }

    public void setRecordListResponse(RecordListResponse recordListResponse) {
        this.recordListResponse = recordListResponse;
    }
}
