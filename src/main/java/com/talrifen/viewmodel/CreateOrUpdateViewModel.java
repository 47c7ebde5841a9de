/*
 * Drives the record create and update form. Each public method makes one server call through the
 * Rx service, sets a progress text in isLoading, and hands the reply to successProcess or
 * errorProcess. Both reset isLoading to LOADING_DONE, then publish either the reply to that call's
 * LiveData or an error text to errorMessage. Form-attribute replies are sorted by sequence before
 * they are published. Updates and saves need an update token: the ...ByToken methods fetch one
 * first when the request lacks it, then continue with the real call. All subscriptions share one
 * CompositeDisposable, which onCleared disposes.
 */
package com.talrifen.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talrifen.MaximobileApplication;
import com.talrifen.activity.R;
import com.talrifen.model.CreateAttributesResponse;
import com.talrifen.model.RtRouteAttributesRequest;
import com.talrifen.model.ServiceBase;
import com.talrifen.model.SynonymDomainRequest;
import com.talrifen.model.SynonymDomainResponse;
import com.talrifen.model.UpdateAttributeResponse;
import com.talrifen.model.UpdateAttributesRequest;
import com.talrifen.model.UpdateAttributesRequestNew;
import com.talrifen.model.UpdateRecordRequest;
import com.talrifen.model.UpdateRecordResponse;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;
import com.talrifen.service.dto.RouteAttributesRequestDto;
import com.talrifen.service.dto.TimerRequestDto;
import com.talrifen.service.dto.TimerResponse;
import com.talrifen.service.request.CreateAttributeRequest;
import com.talrifen.service.request.TokenRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;

public class CreateOrUpdateViewModel extends ViewModel {
    /**
     * Sentinel written to isLoading when a call ends; any other value is a text to show while
     * loading, so observers hide the indicator by comparing against this constant.
     */
    public static final String LOADING_DONE = "LOADING_DONE";
    /**
     * Each LiveData below receives one kind of successful reply. updateAttribute is shared by the
     * two attribute-update calls, and initAttribute by the four form-initializing calls.
     */
    public MutableLiveData<UpdateAttributeResponse> updateAttribute = new MutableLiveData<>();
    public MutableLiveData<CreateAttributesResponse> initAttribute = new MutableLiveData<>();
    public MutableLiveData<UpdateRecordResponse> updateRecordResponse = new MutableLiveData<>();
    /**
     * Filled instead of updateRecordResponse when the request's isChangeStatus value is non-zero.
     */
    public MutableLiveData<UpdateRecordResponse> changeStatusResponse = new MutableLiveData<>();
    public MutableLiveData<UpdateRecordResponse> saveRecordResponse = new MutableLiveData<>();
    public MutableLiveData<SynonymDomainResponse> synonymDomainResponse = new MutableLiveData<>();
    public MutableLiveData<TimerResponse> startTimerResponse = new MutableLiveData<>();
    public MutableLiveData<String> isLoading = new MutableLiveData<>();
    public MutableLiveData<String> errorMessage = new MutableLiveData<>();

    /**
     * Collects every subscription so that onCleared cancels all pending calls at once; starting a
     * new call never drops an earlier one.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Sorts the attribute and related-object lists in place by ascending sequence; a null reply or
     * a null list is skipped. For example, sequences 30, 10, 20 become 10, 20, 30. A null sequence
     * inside a list would throw from compareTo.
     */
    private void sortLists(CreateAttributesResponse resp) {
        if (resp != null && resp.getAttributeList() != null) {
            Collections.sort(resp.getAttributeList(), (a1, a2) -> a1.getSequence().compareTo(a2.getSequence()));
        }
        if (resp != null && resp.getRelatedObjectList() != null) {
            Collections.sort(resp.getRelatedObjectList(), (o1, o2) -> o1.getSequence().compareTo(o2.getSequence()));
        }
    }

    /**
     * Applies the same ordering rule as the overload above, for the update reply type.
     */
    private void sortLists(UpdateAttributeResponse resp) {
        if (resp != null && resp.getAttributeList() != null) {
            Collections.sort(resp.getAttributeList(), (a1, a2) -> a1.getSequence().compareTo(a2.getSequence()));
        }
        if (resp != null && resp.getRelatedObjectList() != null) {
            Collections.sort(resp.getRelatedObjectList(), (o1, o2) -> o1.getSequence().compareTo(o2.getSequence()));
        }
    }

    /**
     * Sends the request unchanged to the rt update endpoint, then sorts the reply and publishes it
     * to updateAttribute.
     */
    public void rtUpdateAttributes(UpdateAttributesRequest request) {
        String authHeaderVal = Utils.getAuthHeaderVal();
        isLoading.setValue(MaximobileApplication.get().getString(R.string.loading));

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .rtUpdateAttributes(authHeaderVal, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    sortLists(response);
                    successProcess(request, response, updateAttribute);
                }, e -> errorProcess(request, e))
        );
    }

    public void updateAttribute(UpdateAttributesRequest request) {
        String authHeaderVal = Utils.getAuthHeaderVal();

        // Rebuilds the request in the newer shape field by field, converting the attribute list
        // with Utils.convertUpdateAttr. Both the success and error paths then receive newRequest,
        // not the original.
        UpdateAttributesRequestNew newRequest = new UpdateAttributesRequestNew()
                .setApp(request.getApp())
                .setAttributeList(Utils.convertUpdateAttr(request.getAttributeList()))
                .setChangedAttributeName(request.getChangedAttributeName())
                .setChildTbName(request.getChildTbName())
                .setMainTbName(request.getChildTbName())
                .setParentAttributeList(request.getParentAttributeList())
                .setRecordId(request.getRecordId())
                .setRelation(request.getRelation())
                .setSessionId(request.getSessionId())
                .setUserid(request.getUserid());

        isLoading.setValue(MaximobileApplication.get().getString(R.string.loading));

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .updateAttributes(authHeaderVal, newRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    sortLists(response);
                    successProcess(newRequest, response, updateAttribute);
                }, e -> errorProcess(newRequest, e))
        );
    }

    /**
     * Builds the create-form request from a domain id alone; the sorted reply is delivered to
     * initAttribute.
     */
    public void initCreateForm(String domainId) {
        isLoading.setValue(MaximobileApplication.get().getString(R.string.formisprepared));

        String authHeaderVal = Utils.getAuthHeaderVal();
        CreateAttributeRequest request = new CreateAttributeRequest(domainId);

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .getCreateFormAttributes(authHeaderVal, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    sortLists(response);
                    successProcess(request, response, initAttribute);
                }, e -> errorProcess(request, e))
        );
    }

    /**
     * Works like initCreateForm, but the caller supplies the whole request and a different
     * endpoint is called.
     */
    public void initRtCreateForm(RtRouteAttributesRequest request) {
        isLoading.setValue(MaximobileApplication.get().getString(R.string.formisprepared));

        String authHeaderVal = Utils.getAuthHeaderVal();

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .getRtCreateFormAttributes(authHeaderVal, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    sortLists(response);
                    successProcess(request, response, initAttribute);
                }, e -> errorProcess(request, e))
        );
    }

    /**
     * Builds the route-form request from audit id, status and site, then sorts the reply and
     * publishes it to initAttribute.
     */
    public void initRouteForm(String auditId, String status, String site) {
        isLoading.setValue(MaximobileApplication.get().getString(R.string.formisprepared));

        String authHeaderVal = Utils.getAuthHeaderVal();
        RouteAttributesRequestDto request = new RouteAttributesRequestDto(auditId, status, site);

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .getRouteFormAttributes(authHeaderVal, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    sortLists(response);
                    successProcess(request, response, initAttribute);
                }, e -> errorProcess(request, e))
        );
    }

    /**
     * The reply also lands in initAttribute, so observers of that LiveData cannot tell which of
     * the four init calls produced it.
     */
    public void initRtRouteForm(RtRouteAttributesRequest request) {
        isLoading.setValue(MaximobileApplication.get().getString(R.string.formisprepared));

        String authHeaderVal = Utils.getAuthHeaderVal();

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .getRtRouteFormAttributes(authHeaderVal, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    sortLists(response);
                    successProcess(request, response, initAttribute);
                }, e -> errorProcess(request, e))
        );
    }

    /**
     * Timer replies are not sorted; they go straight to the shared success check and then to
     * startTimerResponse.
     */
    public void initStartTimer(TimerRequestDto requestDto) {
        isLoading.setValue(MaximobileApplication.get().getString(R.string.formisprepared));

        String authHeaderVal = Utils.getAuthHeaderVal();
        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .startTimer(authHeaderVal, requestDto)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> successProcess(requestDto, response, startTimerResponse), e -> errorProcess(requestDto, e))
        );
    }

    /**
     * For example, a request with a null or empty update token first calls updateToken(request,
     * false); that reply stores the token and then runs updateRecord. A request that already holds
     * a token goes straight to updateRecord.
     */
    public void updateRecordByToken(UpdateRecordRequest request) {
        if (TextUtils.isEmpty(request.getUpdateToken())) {
            updateToken(request, false);
        } else {
            updateRecord(request);
        }
    }

    /**
     * Fetches an update token for the current session and writes it into the request. It then
     * continues with saveRecord when isForSaveRecord is true, otherwise with updateRecord. No
     * loading text is set here; the follow-up call sets it. On failure, errorProcess receives the
     * token request and the chain stops.
     */
    public void updateToken(UpdateRecordRequest request, boolean isForSaveRecord) {
        String authHeaderVal = Utils.getAuthHeaderVal();
        TokenRequest tokenRequest = new TokenRequest();

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .updateToken(authHeaderVal, tokenRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // This mutates the caller's request, so a later call with the same object
                    // skips the token step if the token is non-empty.
                    request.setUpdateToken(response.getUpdateToken());
                    if (isForSaveRecord) {
                        saveRecord(request);
                    } else {
                        updateRecord(request);
                    }
                }, e -> errorProcess(tokenRequest, e))
        );
    }

    /**
     * Sends the update and copies the token into the reply, so observers receive the token
     * together with the result.
     */
    public void updateRecord(UpdateRecordRequest request) {
        String authHeaderVal = Utils.getAuthHeaderVal();
        isLoading.setValue(MaximobileApplication.get().getString(R.string.wait_for_route));

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .updateRecord(authHeaderVal, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    response.setUpdateToken(request.getUpdateToken());
                    // An isChangeStatus of 0 means an ordinary update and any other value a status
                    // change; the same endpoint serves both, and only the target LiveData differs.
                    if (request.getIsChangeStatus() == 0) {
                        successProcess(request, response, updateRecordResponse);
                    } else {
                        successProcess(request, response, changeStatusResponse);
                    }
                }, e -> errorProcess(request, e))
        );
    }

    /**
     * Reached only through saveRecordByToken or updateToken, which first obtain a token when the
     * request has none.
     */
    private void saveRecord(UpdateRecordRequest request) {
        String authHeaderVal = Utils.getAuthHeaderVal();
        isLoading.setValue(MaximobileApplication.get().getString(R.string.wait_for_saving));

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .saveRecord(authHeaderVal, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> successProcess(request, response, saveRecordResponse), e -> errorProcess(request, e))
        );
    }

    /**
     * Mirrors updateRecordByToken but ends in saveRecord, whose reply goes to saveRecordResponse.
     */
    public void saveRecordByToken(UpdateRecordRequest request) {
        if (TextUtils.isEmpty(request.getUpdateToken())) {
            updateToken(request, true);
        } else {
            saveRecord(request);
        }
    }

    /**
     * Sorts the synonym domain list by its elements' natural ordering before the success check; a
     * null reply or null list is passed on unsorted.
     */
    public void getSynonymStatus(SynonymDomainRequest synonymDomainListRequest) {
        String authHeaderVal = Utils.getAuthHeaderVal();
        isLoading.setValue(MaximobileApplication.get().getString(R.string.loading));

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx()
                .synonymDomains(authHeaderVal, synonymDomainListRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response != null && response.getSynonymDomainList() != null) {
                        Collections.sort(response.getSynonymDomainList());
                    }
                    successProcess(synonymDomainListRequest, response, synonymDomainResponse);
                }, e -> errorProcess(synonymDomainListRequest, e))
        );
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels every pending call so that no callback writes LiveData after the view model is
        // gone; anything added to a disposed composite is disposed at once.
        compositeDisposable.dispose();
    }

    /**
     * Ends the loading state before publishing the error, so observers hide the indicator even
     * when a call failed; WSResponse derives the message from the request and the throwable.
     */
    private void errorProcess(Object request, Throwable e) {
        isLoading.setValue(LOADING_DONE);
        WSResponse response = new WSResponse(request, e);
        errorMessage.setValue(response.getErrorMessage());
    }

    /**
     * Shared success path. The type parameter ties the reply type to its LiveData, so a reply can
     * only be published to a matching stream. A reply that WSResponse judges unsuccessful still
     * ends loading, but yields an error message instead of data.
     */
    private <T extends ServiceBase> void successProcess(Object request, T responseBase, MutableLiveData<T> liveData) {
        isLoading.setValue(LOADING_DONE);
        WSResponse response = new WSResponse(request, responseBase);
        if (response.isSuccess()) {
            liveData.setValue(responseBase);
        } else {
            errorMessage.setValue(response.getErrorMessage());
        }
    }
}
