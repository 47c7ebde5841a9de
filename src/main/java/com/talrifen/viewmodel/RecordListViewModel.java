/*
 * Fetches paged record lists and search results and publishes each as a RecordViewState in one of
 * three LiveData fields, chosen by a list-type string: MY_ASSIGNMENTS, MY_REQUESTS or
 * RECORD_SEARCH. Requests run on the io scheduler and land on the main thread, where bindList
 * handles success and errorState handles failure. Page 0 replaces the state with a new object.
 * Later pages change the object already held, appending records to its list and setting it again
 * to notify observers. Searches always count as page 0, so each search replaces the previous
 * results.
 */
package com.talrifen.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talrifen.MaximobileApplication;
import com.talrifen.model.App;
import com.talrifen.model.AttributeListModel;
import com.talrifen.model.Encryptor;
import com.talrifen.model.RecordListRequest;
import com.talrifen.model.RecordListResponse;
import com.talrifen.model.User;
import com.talrifen.service.WSResponse;
import com.talrifen.service.request.SearchRecordRequest;
import com.talrifen.viewmodel.viewState.RecordViewState;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;

public class RecordListViewModel extends ViewModel {
    CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Each of these must already hold a state from a page 0 result before a later page or a
     * later-page error arrives, because those paths read and change getValue() in place.
     */
    public MutableLiveData<RecordViewState> assignmentViewState = new MutableLiveData<>();
    public MutableLiveData<RecordViewState> requestViewState = new MutableLiveData<>();
    public MutableLiveData<RecordViewState> searchViewState = new MutableLiveData<>();


    public void getRecordList(RecordListRequest recordListRequest) {


        // Built from the user id and password held in the User singleton, so login must have
        // filled them first.
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());


        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx().recordList(header, recordListRequest)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((RecordListResponse recordListResponse) -> {
                    WSResponse response = new WSResponse(recordListRequest, recordListResponse);
                    if (response.isSuccess()) {

                        // The request's own list type and page number decide which LiveData is
                        // updated and whether to replace or append.
                        bindList(recordListRequest.getListType(), recordListRequest.getPgnum(), recordListResponse);

                    }else {
                        errorState(recordListRequest.getListType(),response.getErrorMessage(),recordListRequest.getPgnum());

                    }


                }, throwable -> {

                    WSResponse response = new WSResponse(recordListRequest, throwable);
                    errorState(recordListRequest.getListType(),response.getErrorMessage(),recordListRequest.getPgnum());


                }));

    }

    private boolean isNumericMaxType(String maxType) {
        String[] numericTypes = new String[]{"AMOUNT", "DECIMAL", "BIGINT", "FLOAT", "INTEGER", "SMALLINT"};
        // Matching is exact and case-sensitive: INTEGER or AMOUNT count as numeric, while
        // lowercase integer, any other type, or null do not.
        return maxType != null && Arrays.asList(numericTypes).contains(maxType);
    }


    public void searchRecordList(App app, String searchValue) {
        ArrayList<AttributeListModel> attributeList = new ArrayList<>();
        // Only the first search attribute is used, and its setters change the object taken from
        // the app's list before it is sent.
        AttributeListModel searchAttribute = app.getSearchAttributeList().get(0);
        // Numeric types search with "equal" and all others with "is"; for example, maxType INTEGER
        // gives equal and a null maxType gives is.
        searchAttribute.setSearchType(isNumericMaxType(app.getSearchAttributeList().get(0).getMaxType()) ? "equal" : "is");
        searchAttribute.setValue1(searchValue);
        attributeList.add(searchAttribute);
        SearchRecordRequest request = new SearchRecordRequest();
        request.setApp(app.getApp());
        request.setMainTbName(app.getMainTbName());
        request.setSessionId(User.getInstance().getSessionId());
        request.setUserid(User.getInstance().getUserid());
        request.setSearchAttributeList(attributeList);


        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());


        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx().searchRecords(header, request)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(( RecordListResponse recordListResponse) -> {
                    WSResponse response = new WSResponse(request, recordListResponse);
                    if (response.isSuccess()) {
                        bindList("RECORD_SEARCH", 0, recordListResponse);
                    }else {
                        errorState("RECORD_SEARCH",response.getErrorMessage(),0);
                    }


                }, throwable -> {

                    WSResponse response = new WSResponse(request, throwable);
                    errorState("RECORD_SEARCH",response.getErrorMessage(),0);


                }));

    }


    private void bindList(String listType, int page, RecordListResponse response) {
        // Page 0 builds a new state with loading off, the page not finished and no error, holding
        // the whole response, so records from earlier pages are dropped.
        if (page == 0) {

            RecordViewState initCase = new RecordViewState();
            initCase.setDataLoading(false);
            initCase.setPageFinished(false);
            initCase.setErrorStatus(null);
            initCase.setRecordListResponse(response);
            initCase.setPage(0);

            switch (listType) {
                case "MY_ASSIGNMENTS":
                    assignmentViewState.setValue(initCase);
                    break;

                case "MY_REQUESTS":
                    requestViewState.setValue(initCase);
                    break;
                case "RECORD_SEARCH":
                    searchViewState.setValue(initCase);
                    break;
            }


        } else {
            // True only when the list is non-null and holds at least one record; for example, page
            // 3 with an empty list gives false, so the page is marked finished and nothing is
            // appended.
            boolean hasRecords = (response.getRecordList() != null && (response.getRecordList()==null || response.getRecordList().size() >= 1));

            // A list type outside these three cases updates no LiveData.
            switch (listType) {
                case "MY_ASSIGNMENTS":
                    setPaginationViewState(assignmentViewState, !hasRecords, response.getRecordList(), page);
                    break;

                case "MY_REQUESTS":
                    setPaginationViewState(requestViewState, !hasRecords, response.getRecordList(), page);
                    break;

                case "RECORD_SEARCH":
                    setPaginationViewState(searchViewState, !hasRecords, response.getRecordList(), page);
                    break;
            }
        }
    }


    private void errorState(String listType,String error, int page) {
        RecordViewState errorCase = null;
        // On page 0 the error goes into a fresh state with no records; on later pages it goes into
        // the current state, so records already loaded stay visible alongside the error.
        if (page == 0) {
            errorCase = new RecordViewState();
        } else {

            switch (listType) {
                case "MY_ASSIGNMENTS":
                    errorCase = assignmentViewState.getValue();
                    break;
                case "MY_REQUESTS":
                    errorCase = requestViewState.getValue();
                    break;
                case "RECORD_SEARCH":
                    errorCase = searchViewState.getValue();
                    break;
            }

        }
        //handle error page status
        errorCase.setDataLoading(false);
        errorCase.setErrorStatus(error);

        switch (listType) {
            case "MY_ASSIGNMENTS":
                assignmentViewState.setValue(errorCase);
                break;

            case "MY_REQUESTS":
                requestViewState.setValue(errorCase);
                break;
            case "RECORD_SEARCH":
                searchViewState.setValue(errorCase);
                break;
        }

    }


    private void setPaginationViewState(MutableLiveData<RecordViewState> viewState, boolean isPageFinished,
                                        ArrayList<RecordListResponse.Record> newList, int page) {
        // Expects the LiveData to hold a state whose response has a non-null record list; that
        // list grows with each later page.
        viewState.getValue().setDataLoading(false);
        viewState.getValue().setPageFinished(isPageFinished);
        // a finished page may come without a record list
        if (newList != null) {
            viewState.getValue().getRecordListResponse().getRecordList().addAll(newList);
        }
        viewState.getValue().setPage(page);
        // Setting the same changed instance again is what makes LiveData notify observers, since
        // the setter calls above do not.
        viewState.setValue(viewState.getValue());

    }


    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing cancels pending list and search calls so no results arrive after the ViewModel
        // is cleared.
        compositeDisposable.dispose();
    }
}
