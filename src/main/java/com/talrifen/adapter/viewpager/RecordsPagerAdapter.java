/*
 * Builds one page per tab name for a ViewPager. Each page holds a RecyclerView of records with its
 * own RecordsAdapter, a no-records layout, an error layout and pull-to-refresh. The page's views
 * and paging state are packed into a TabItem. That TabItem is passed to fragment.loadRecords for
 * the first load, again whenever the list is scrolled down to its last row, and again on refresh.
 * The context must be a RecordListActivity, since it is cast to one for inflating and for
 * dataSetUpdated.
 */
package com.talrifen.adapter.viewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talrifen.activity.R;
import com.talrifen.activity.RecordListActivity;
import com.talrifen.adapter.RecordsAdapter;
import com.talrifen.fragment.RecordListFragment;
import com.talrifen.model.Utils;
import com.talrifen.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class RecordsPagerAdapter extends PagerAdapter {
    Context context;
    RecordListFragment fragment;
    RecordsAdapter recordsAdapter;
    LinearLayout searchViewLayout;
    SearchView searchView;
    ViewPager mViewPager;
    SlidingTabLayout mSlidingTabLayout;
    /**
     * Pager-level page counter, passed as the starting page of each new TabItem and reset to 0 on
     * pull to refresh; each tab keeps its own counter in TabItem.page.
     */
    int page = 0;
    /**
     * Gets one entry per instantiateItem call, in creation order; destroyItem leaves it untouched,
     * so it can hold more entries than getCount.
     */
    private List<TabItem> tabItems;
    private String[] mTabs;
    boolean isLoading = false;

    public RecordsPagerAdapter(Context context, String[] tabs, RecordListFragment fragment, RecordsAdapter recordsAdapter, LinearLayout searchViewLayout, SearchView searchView, ViewPager viewPager, SlidingTabLayout slidingTabLayout) {
        this.mTabs = tabs;
        tabItems = new ArrayList<>();
        this.context  = context;
        this.fragment = fragment;
        this.recordsAdapter = recordsAdapter;
        this.searchViewLayout = searchViewLayout;
        this.searchView = searchView;
        this.mViewPager = viewPager;
        this.mSlidingTabLayout = slidingTabLayout;
    }

    @Override
    public int getCount() {
        return mTabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Only the two known tab names get a localized title; any other name shows an empty title.
        if (mTabs[position].equals("MY_ASSIGNMENTS"))
            return context.getString(R.string.my_assignments);
        else if (mTabs[position].equals("MY_REQUESTS") )
            return context.getString(R.string.my_requests);
        else
            return "";
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's root view itself as the key object, so an identity
        // comparison is enough.
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is added to the container here because instantiateItem must attach its page
        // before returning it.
        View view = ((RecordListActivity) context).getLayoutInflater().inflate(R.layout.pager_item, container, false);
        container.addView(view);

        final View noResultsLayout = view.findViewById(R.id.norecordlay);
        final View errorLayout = view.findViewById(R.id.errorlay);
        TextView noRecordTv = noResultsLayout.findViewById(R.id.norecordtv);
        TextView willInformTv = noResultsLayout.findViewById(R.id.willinformassignment);
        if (mTabs[position].equals("MY_ASSIGNMENTS")) {
            willInformTv.setText(context.getString(R.string.willinformassignment));
        }
        else if (mTabs[position].equals("MY_REQUESTS")) {
            willInformTv.setText(context.getString(R.string.willinformrequest));
        }
        else
        {
            willInformTv.setText("");
        }

        noRecordTv.setTypeface(Utils.loadFontTypeface(container.getContext(), "fonts/Roboto-Bold.ttf"));
        willInformTv.setTypeface(Utils.loadFontTypeface(container.getContext(), "fonts/Roboto-Regular.ttf"));

        TextView errorTv = errorLayout.findViewById(R.id.errorTv);
        TextView errorExp = errorLayout.findViewById(R.id.errorexp);
        errorTv.setTypeface(Utils.loadFontTypeface(container.getContext(), "fonts/Roboto-Bold.ttf"));
        errorExp.setTypeface(Utils.loadFontTypeface(container.getContext(), "fonts/Roboto-Regular.ttf"));

        RecyclerView recyclerView = view.findViewById(R.id.demandlw);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        // A fresh adapter is made for each page and stored in the recordsAdapter field, so that
        // field ends up holding the adapter of the most recently instantiated page rather than the
        // one given to the constructor.
        recordsAdapter = new RecordsAdapter(context, mTabs[position]);

        final TabItem tabItem = new TabItem(recyclerView, noResultsLayout, errorLayout, swipeRefreshLayout, mTabs[position], recordsAdapter, page);
        tabItem.recyclerView.setLayoutManager(layoutManager);
        tabItem.recyclerView.setAdapter(recordsAdapter);
        // TabItems are only appended, never removed in destroyItem, so their index need not match
        // the position; the listeners below use this page's own tabItem.
        tabItems.add(tabItem);

        //load initial records
        fragment.loadRecords(tabItem);

        //load more records
        tabItem.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                int visibleItemCount = layoutManager.getChildCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                int total = tabItem.recordsAdapter.getItemCount();
                // Loads more only when this tab is not loading, has not reached its last page, the
                // last record is in view and the list moves down. For example, 8 visible rows
                // starting at position 12 with 20 records gives 20 >= 20, so a load starts; a dy
                // of 0 or less never triggers one.
                if (!tabItem.isLoading && !tabItem.pageFinished) {
                    if ((visibleItemCount + pastVisibleItems) >= total && dy > 0) {
                        fragment.loadRecords(tabItem);
                    }
                }
                super.onScrolled(rv, dx, dy);
            }
        });

        //pull to refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets both page counters and empties the shown list and its search copy before
                // reloading, so the new load starts from page 0 into an empty list.
                swipeRefreshLayout.setRefreshing(true);
                page = 0;
                tabItem.recordsAdapter.clearAdapter();
                searchView.clearFocus();
                tabItem.page = 0;
                fragment.loadRecords(tabItem);
            }
        });

        // A page created while the search layout is visible starts hidden; otherwise it is shown.
        if (searchViewLayout.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the page's TabItem and its listeners stay in tabItems.
        container.removeView((View) object);
    }


    public void observeLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Resets each TabItem in tabItems to page 0 and reloads it, without clearing its adapter
     * first, then tells the activity that the data set was updated.
     */
    public void refreshTabDataSet() {
        for (TabItem tabItem : tabItems) {
            tabItem.page = 0;
            fragment.loadRecords(tabItem);
        }
        ((RecordListActivity) context).dataSetUpdated();
    }

}
