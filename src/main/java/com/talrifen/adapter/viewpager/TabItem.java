/*
 * Holds one pager page's views, adapter and paging state, so the pager's scroll and refresh
 * listeners and fragment.loadRecords all work on the same tab.
 */
package com.talrifen.adapter.viewpager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrifen.adapter.RecordsAdapter;

public class TabItem {
    public RecyclerView recyclerView;
    public View noRecordView;
    public View errorView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public boolean isLoading;
    public boolean pageFinished;
    public String tab;
    public RecordsAdapter recordsAdapter;
    /**
     * Paging position for this tab; the pager sets it to 0 on refresh and in refreshTabDataSet.
     */
    public int page;

    public TabItem(RecyclerView recyclerView, View noRecordView, View errorView, SwipeRefreshLayout swipeRefreshLayout, String tab, RecordsAdapter recordsAdapter, int page) {
        this.recyclerView = recyclerView;
        this.noRecordView = noRecordView;
        this.errorView = errorView;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.tab = tab;
        this.recordsAdapter = recordsAdapter;
        this.page = page;
    }
}
