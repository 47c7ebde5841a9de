/*
 * Shows the user's records in two tabs, assignments and requests, held in a ViewPager, plus a
 * search panel that takes the place of the tabs while a query is active. The pager adapter is
 * given this fragment, and loadRecords takes one of its tabs, sends a paged request to the view
 * model, then registers observers for the tab and search states, each at most once. Those
 * observers send results to the tab's own adapter, to the search recycler or to an error dialog,
 * and stop the progress bar or the pull-to-refresh spinner. The search callbacks and the cancel
 * button switch the tabs, detail area, search panel and empty-search message on and off by hand.
 */
package com.talrifen.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talrifen.activity.R;
import com.talrifen.activity.RecordListActivity;
import com.talrifen.adapter.RecordsAdapter;
import com.talrifen.adapter.viewpager.RecordsPagerAdapter;
import com.talrifen.adapter.viewpager.TabItem;
import com.talrifen.model.App;
import com.talrifen.model.RecordListRequest;
import com.talrifen.model.RecordListResponse;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.viewmodel.RecordListViewModel;
import com.talrifen.viewmodel.viewState.RecordViewState;
import com.talrifen.views.MaximobileDialog;
import com.talrifen.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host activity must implement Callbacks, which onAttach enforces. It must also be a
 * RecordListActivity, because search, resume, two-pane and loading code cast the activity to that
 * type.
 */
public class RecordListFragment extends Fragment {
    private Callbacks mCallbacks;
    private RecordsPagerAdapter pagerAdapter;
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    /**
     * Set to false on each new view, so the first onResume only shows a blank detail pane. Later
     * resumes reload the tabs only when the activity reports stale data.
     */
    private boolean shouldExecuteOnResume;
    private SearchView searchView;

    /**
     * Contract checked in onAttach. The shown code reaches isTwoPane, needsDataSetUpdate and
     * currentApp through a cast to RecordListActivity.
     */
    public interface Callbacks {
        boolean isTwoPane();
        boolean needsDataSetUpdate();
        void dataSetUpdated();
        App currentApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Keeps the dialog in loadingDialog so that the search-state observer can dismiss it when a
     * result arrives.
     */
    private void showLoadingDialog() {
        loadingDialog = Utils.createProgressDialog(getContext(), getString(R.string.search_message), "");
    }


    /**
     * Assigned only by setSearchResult when a search returns records. It stays null until then,
     * which is why the cancel and empty-query paths check it before clearing its filter.
     */
    RecordsAdapter recordsAdapter;
    RecordListViewModel viewModel;
    TextView emptyLayout_noresult;
    TextView emptyLayout_subtitle;
    LinearLayout searchViewLayout, emptySearchViewLayout;
    RelativeLayout detailLayout;
    TextView cancelSearchViewButton;
    RecyclerView searchViewRecycler;
    ProgressBar progressBar;
    LinearLayoutManager layoutManager;
    Dialog loadingDialog;
    RecordsAdapter searchViewAdapter;
    MaximobileDialog maximobileDialog;
    App app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_demandlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so the same view model and its LiveData outlive a recreated
        // view.
        viewModel = ViewModelProviders.of(this).get(RecordListViewModel.class);
        mViewPager = view.findViewById(R.id.viewpager);
        mSlidingTabLayout = view.findViewById(R.id.sliding_tabs);
        searchView = view.findViewById(R.id.searchView);
        emptySearchViewLayout = view.findViewById(R.id.emptySearchViewLayout);
        detailLayout = view.findViewById(R.id.detailLayout);
        searchViewLayout = view.findViewById(R.id.searchViewLayout);
        emptyLayout_noresult = view.findViewById(R.id.emptyLayout_noresult);
        emptyLayout_subtitle = view.findViewById(R.id.emptyLayout_subtitle);
        searchViewRecycler = view.findViewById(R.id.searchViewRecycler);
        progressBar = view.findViewById(R.id.progressBar);

        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        searchViewRecycler.setLayoutManager(layoutManager);

        emptyLayout_noresult.setText(getContext().getString(R.string.search_not_found));
        emptyLayout_subtitle.setText(getContext().getString(R.string.search_not_found_subtitle));
        searchView.setQueryHint(getContext().getString(R.string.search_place_holder));

        // The text field nested inside the SearchView's own layout
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0);
        // Size is in sp and both text and hint are white. The cast chain above depends on the
        // SearchView's internal child order and fails if that order differs.
        searchTextView.setTextSize(16);
        searchTextView.setTextColor(Color.parseColor("#FFFFFF"));
        searchTextView.setHintTextColor(Color.parseColor("#FFFFFF"));

        // These two tab keys must match the strings compared in observeViewModel, because each
        // TabItem's tab is also sent as the request's tab.
        pagerAdapter = new RecordsPagerAdapter(getContext(), new String[]{"MY_ASSIGNMENTS","MY_REQUESTS"}, this, recordsAdapter, searchViewLayout, searchView, mViewPager, mSlidingTabLayout);
        mViewPager.setAdapter(pagerAdapter);
        mSlidingTabLayout.setViewPager(mViewPager);

        cancelSearchViewButton = view.findViewById(R.id.cancelSearchView);
        // Clears the query without submitting it, drops any record-id filter, and puts back the
        // tabs and detail area in place of the search panel.
        cancelSearchViewButton.setOnClickListener(clickedView -> {
            this.searchView.setQuery("", false);
            if (recordsAdapter != null) {
                recordsAdapter.filterByRecordId("");
            }
            searchView.clearFocus();
            searchViewLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
            mSlidingTabLayout.setVisibility(View.VISIBLE);
            emptySearchViewLayout.setVisibility(View.GONE);
            cancelSearchViewButton.setVisibility(View.GONE);
        });

        // The built-in clear button is disabled and blanked. A query is cleared only with the
        // cancel button or by deleting the text, which onQueryTextChange turns into an empty
        // submit.
        ImageView closeButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        closeButton.setEnabled(false);
        closeButton.setImageDrawable(null);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // An empty submit undoes the search view state and shows the tabs and detail area
                // again.
                if (TextUtils.isEmpty(query)) {
                    mSlidingTabLayout.setVisibility(View.VISIBLE);
                    detailLayout.setVisibility(View.VISIBLE);
                    emptySearchViewLayout.setVisibility(View.GONE);

                    if(recordsAdapter != null) {
                        recordsAdapter.filterByRecordId("");
                    }
                } else {
                    // Only queries made of letters, digits and spaces are searched
                    Matcher matcher = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE).matcher(query);
                    if (!matcher.find()) {
                        showLoadingDialog();
                        viewModel.searchRecordList(((RecordListActivity)getContext()).currentApp(),query);
                    }
                    // Tabs are hidden for any non-empty submit, even one the pattern rejected. For
                    // example, "WO-12" hides the tabs but sends no search and opens no loading
                    // dialog.
                    mSlidingTabLayout.setVisibility(View.GONE);
                }
                searchView.clearFocus();
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (TextUtils.isEmpty(query)) {
                    // Emptying the field reuses the submit path so that both routes restore the
                    // same views.
                    onQueryTextSubmit("");
                    mSlidingTabLayout.setVisibility(View.VISIBLE);
                    cancelSearchViewButton.setVisibility(View.GONE);
                } else {
                    cancelSearchViewButton.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        // A recreated view starts again from the first-resume branch of onResume.
        shouldExecuteOnResume = false;
    }



    private void putNoRecordFragment() {
        // In two-pane mode, show the detail view in this activity by
        // replacing the detail fragment using a fragment transaction.
        if (((RecordListActivity)getActivity()).isTwoPane()) {
            // A RecordItemDetailFragment with no arguments replaces whatever record detail was
            // shown. On a single pane nothing is changed.
            Fragment fragment = new RecordItemDetailFragment();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.demanditem_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // First resume: arm the flag and blank the detail pane. Later resumes: reload the tab data
        // and blank the detail pane only when the activity says the data set needs an update.
        if (shouldExecuteOnResume) {
            if (((RecordListActivity)getActivity()).needsDataSetUpdate()) {
                pagerAdapter.refreshTabDataSet();
                putNoRecordFragment();
            }
        } else {
            shouldExecuteOnResume = true;
            putNoRecordFragment();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Hides the progress bar. A new dialog is built only when none exists yet or the previous one
     * is no longer showing, so repeated errors do not stack dialogs.
     */
    private void showErrorDialog(String message){
        progressBar.setVisibility(View.GONE);
        if (maximobileDialog == null || !maximobileDialog.isShowing()) {
            maximobileDialog = new MaximobileDialog(getContext(),false,message);

        }
    }


    private void observeViewModel(TabItem tabItem) {

        // The hasObservers check keeps repeated loadRecords calls from adding duplicate observers.
        // Each lambda keeps the TabItem passed on the call that registered it.
        if (tabItem.tab.equals("MY_ASSIGNMENTS") && !viewModel.assignmentViewState.hasObservers()){
            viewModel.assignmentViewState.observe(this,(state)->{
                onResponseTabItem(tabItem, state);
                if (state != null && state.getErrorStatus() == null) {
                    setTabRecyclerview(state,tabItem);
                }else{
                    showErrorDialog(state.getErrorStatus());
                }
            });
        }

        if (tabItem.tab.equals("MY_REQUESTS") && !viewModel.requestViewState.hasObservers()) {
            viewModel.requestViewState.observe(this,(state)->{
                onResponseTabItem(tabItem, state);
                if (state != null && state.getErrorStatus() == null) {
                    setTabRecyclerview(state,tabItem);
                }else{
                    showErrorDialog(state.getErrorStatus());
                }
            });
        }

        // Registered on the first loadRecords call of any tab, so the TabItem whose isLoading it
        // updates is that first tab.
        if (!viewModel.searchViewState.hasObservers()) {
            viewModel.searchViewState.observe(this,(state)->{
                // The loading dialog is created by showLoadingDialog when a search is submitted.
                // A view model kept over a rotation hands its last search state to the new
                // observer before any search of this instance, when there is no dialog yet.
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
                tabItem.isLoading = state.getDataLoading();
                if (state != null && state.getErrorStatus() == null) {
                    setSearchResult(state);
                }else{
                    showErrorDialog(state.getErrorStatus());
                }
            });
        }


    }


    /**
     * Mirrors loadRecords: a pull-to-refresh load stops the swipe spinner, and any other load
     * hides the progress bar that loadRecords showed.
     */
    private void onResponseTabItem(TabItem tabItem, RecordViewState state) {
        tabItem.isLoading = state.getDataLoading();
        if (tabItem.swipeRefreshLayout.isRefreshing())
            tabItem.swipeRefreshLayout.setRefreshing(false);
        else
            progressBar.setVisibility(View.GONE);
    }


    private void setTabRecyclerview(RecordViewState state, TabItem tabItem) {

        RecordListResponse recordListResponse = state.getRecordListResponse();
        tabItem.pageFinished = state.isPageFinished();
        // The next loadRecords call asks for the following page. For example, a state for page 2
        // leaves tabItem.page at 3.
        tabItem.page = (state.getPage() +1);

        if (Utils.isNotEmpty(recordListResponse.getRecordList())) {

            // Sorts by the digits of each record id, newest number first. For "REC-7" and
            // "REC-120" the comparator returns 120 - 7 = 113, so "REC-120" comes first. Each id
            // must contain digits that fit in an int, or parseInt throws.
            Collections.sort(recordListResponse.getRecordList(), (record, record1) -> Integer.parseInt(record1.getRecordId().replaceAll("\\D", "")) - Integer.parseInt(record.getRecordId().replaceAll("\\D", "")));

            // While the search panel is visible, tab results update only the paging fields and
            // leave the list as it was.
            if(searchViewLayout.getVisibility() == View.GONE) {
                tabItem.recordsAdapter.setAttributeName(recordListResponse.getAttributeName());
                tabItem.recordsAdapter.setList(recordListResponse.getRecordList());
                tabItem.noRecordView.setVisibility(View.GONE);
                tabItem.errorView.setVisibility(View.GONE);
            }
        } else {
            // An empty or missing list clears the adapter and shows the tab's no-record view.
            if(searchViewLayout.getVisibility() == View.GONE) {
                tabItem.recordsAdapter.setAttributeName(recordListResponse.getAttributeName());
                tabItem.recordsAdapter.setList(new ArrayList<>());
                tabItem.noRecordView.setVisibility(View.VISIBLE);
                tabItem.errorView.setVisibility(View.GONE);
            }
        }

    }

    private void setSearchResult(RecordViewState state) {

        // Any non-empty error text opens a dialog, and the views stay as they are.
        if (!TextUtils.isEmpty(state.getErrorStatus()))
            new MaximobileDialog(getContext(), false, state.getErrorStatus());
        else {

            RecordListResponse recordListResponse = state.getRecordListResponse();

            // A null response changes nothing, so the tabs stay visible.
            if (recordListResponse != null) {

                detailLayout.setVisibility(View.GONE);
                searchViewLayout.setVisibility(View.VISIBLE);

                if (recordListResponse.getRecordList() != null && recordListResponse.getRecordList().size() > 0) {
                    emptySearchViewLayout.setVisibility(View.GONE);
                    // Builds a new adapter in RECORD_SEARCH mode for each non-empty result and
                    // stores it as the recordsAdapter that later filter resets use.
                    recordsAdapter = new RecordsAdapter(getActivity(), recordListResponse.getRecordList(), "RECORD_SEARCH", recordListResponse.getAttributeName());
                    searchViewRecycler.setAdapter(recordsAdapter);
                } else {
                    // No matches shows the empty-search message over the recycler, which keeps its
                    // previous adapter.
                    emptySearchViewLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    public void loadRecords(TabItem tabItem){

        // isLoading is set before the request goes out. The progress bar is shown only when the
        // load was not started by pull-to-refresh.
        tabItem.isLoading = true;
        if (!tabItem.swipeRefreshLayout.isRefreshing())
            progressBar.setVisibility(View.VISIBLE);

        String app = ((RecordListActivity)getActivity()).currentApp().getApp();

        // The request carries the session and user ids of the current user, the tab key, the
        // current app name and the tab's next page number.
        viewModel.getRecordList(new RecordListRequest(User.getInstance().getSessionId(),
                User.getInstance().getUserid(),
                tabItem.tab, app, tabItem.page));

        // Observers are attached after the request is sent, and each one is added only the first
        // time.
        observeViewModel(tabItem);
    }

}
