/*
 * Holds the state of a record editing screen: loading and error flags, plus one LiveData per kind
 * of server result. These cover create and update attribute lists, route attributes, class
 * structures and several kinds of value domain. Each request method sets dataLoading to true and
 * builds an auth header from the user id and password in the User singleton. onCleared disposes
 * the shared CompositeDisposable.
 */
package com.talrifen.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talrifen.model.AlnDomainResponse;
import com.talrifen.model.ClassStructureRequest;
import com.talrifen.model.ClassStructureResponse;
import com.talrifen.model.CreateAttributesResponse;
import com.talrifen.model.Encryptor;
import com.talrifen.model.NumericDomainsResponse;
import com.talrifen.model.RouteAttributeResponse;
import com.talrifen.model.RtCreateAttributesRequest;
import com.talrifen.model.RtRouteAttributesRequest;
import com.talrifen.model.SynonymDomainResponse;
import com.talrifen.model.TableDomainRequest;
import com.talrifen.model.UpdateAttributeResponse;
import com.talrifen.model.UpdateAttributesRequest;
import com.talrifen.model.UpdateRecordRequest;
import com.talrifen.model.User;
import com.talrifen.service.dto.RouteAttributesRequestDto;
import com.talrifen.service.request.AttributeRequest;
import com.talrifen.service.request.CreateAttributeRequest;
import com.talrifen.service.request.TokenRequest;

import io.reactivex.disposables.CompositeDisposable;

public class UpdateRecordViewModel extends ViewModel {

    /**
     * Shared by every request method of this ViewModel; once onCleared disposes it, RxJava
     * disposes anything added later at once.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Set to true at the start of every request method, including updateToken and saveRecord.
     */
    public MutableLiveData<Boolean> dataLoading = new MutableLiveData<>();
    public MutableLiveData<Boolean> dataError = new MutableLiveData<>();
    public MutableLiveData<Boolean> routeErrorStatus = new MutableLiveData<>();

    public MutableLiveData<CreateAttributesResponse> createAttributeList = new MutableLiveData<>();
    public MutableLiveData<UpdateAttributeResponse> updateAttributeList = new MutableLiveData<>();
    /**
     * Two fields share RouteAttributeResponse, and two below share NumericDomainsResponse, so
     * observers tell these results apart by field, not by type.
     */
    public MutableLiveData<RouteAttributeResponse> routeAttribute = new MutableLiveData<>();
    public MutableLiveData<RouteAttributeResponse> rtRouteAttribute = new MutableLiveData<>();
    public MutableLiveData<ClassStructureResponse> classStructures = new MutableLiveData<>();
    public MutableLiveData<AlnDomainResponse> alnDomains = new MutableLiveData<>();
    public MutableLiveData<SynonymDomainResponse> synonymDomains = new MutableLiveData<>();
    public MutableLiveData<NumericDomainsResponse> numericRangeDomains = new MutableLiveData<>();
    public MutableLiveData<NumericDomainsResponse> numericDomains = new MutableLiveData<>();


    public void createAttributes(CreateAttributeRequest request) {
        dataLoading.setValue(true);
        // Credentials are read from User at call time, so a later login changes the header of the
        // next request.
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }

    public void rtCreateAttributes(RtCreateAttributesRequest request) {
        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }


    public void rtUpdateAttributes(UpdateAttributesRequest request) {
        dataLoading.setValue(true);

        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());


    }


    public void getUpdateAttributes(UpdateAttributesRequest request) {
        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }


    public void getRouteAttributes(RouteAttributesRequestDto request) {
        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }


    public void getRtRouteAttributes(RtRouteAttributesRequest request) {
        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }



    public void getClassStructures(ClassStructureRequest request) {
        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }

    public void getAlnDomains(AttributeRequest request) {
        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }

    public void getSynonymDomains(AttributeRequest request) {

        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }

    public void getTableDomains(TableDomainRequest request) {

        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }

    public String updateToken(){
        final String[] token = {""};
        dataLoading.setValue(true);
        TokenRequest request = new TokenRequest();
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());

        return token[0];
    }

    public void saveRecord(UpdateRecordRequest request) {

        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }

    public void getNumericRangeDomains(AttributeRequest request) {

        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }

    public void getNumericDomains(AttributeRequest request) {

        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword());
    }


    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing the shared composite ends any subscriptions it holds when the ViewModel is
        // cleared.
        compositeDisposable.dispose();
    }
}
