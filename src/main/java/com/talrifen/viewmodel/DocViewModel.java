/*
 * Loads a document list for a screen and publishes the outcome through three LiveData fields: a
 * loading flag, the response on success, or an error message. initDocs runs the call on the RxJava
 * io scheduler and delivers results on the main thread, where setValue is allowed, and onCleared
 * disposes any pending call.
 */
package com.talrifen.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talrifen.MaximobileApplication;
import com.talrifen.model.DocListRequest;
import com.talrifen.model.DocListResponse;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class DocViewModel extends ViewModel {
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Receives the response only when the WSResponse wrapper reports success; failures go to
     * errorMessage instead.
     */
    public MutableLiveData<DocListResponse> initDocs = new MutableLiveData<>();
    public MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    public MutableLiveData<String> errorMessage = new MutableLiveData<>();


    public void initDocs(DocListRequest docListRequest){

        // Set before subscribing and cleared first in both result branches, so observers do not
        // see it left at true after a call ends.
        isLoading.setValue(true);
        String authToken = Utils.getAuthHeaderVal();

        compositeDisposable.add(MaximobileApplication.get().getMaximobileServiceRx().getDocs(authToken, docListRequest)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(docListResponse -> {
                    isLoading.setValue(false);
                    WSResponse response = new WSResponse(docListRequest, docListResponse);
                    if (response.isSuccess()) {

                        initDocs.setValue(docListResponse);

                    }else {
                        errorMessage.setValue(response.getErrorMessage());

                    }
                }, throwable -> {
                    isLoading.setValue(false);
                    WSResponse response = new WSResponse(docListRequest, throwable);

                    errorMessage.setValue(response.getErrorMessage());



                }));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing the composite stops pending results from reaching the LiveData fields after
        // the ViewModel is gone.
        compositeDisposable.dispose();
    }
}
