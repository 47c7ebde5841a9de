/*
 * Fetches the list of apps from the server and exposes it, or an error text, as LiveData. getApps
 * runs the call on an IO thread and delivers the result on the main thread, so setValue is legal
 * there. onCleared disposes the subscription.
 */
package com.talrifen.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talrifen.MaximobileApplication;
import com.talrifen.model.App;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;
import com.talrifen.service.dto.BaseAppRequestDto;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class AppsViewModel extends ViewModel {

    public MutableLiveData<String> errorMessage = new MutableLiveData<>();
    public MutableLiveData<List<App>> appList = new MutableLiveData<>();
    /**
     * Holds only the latest subscription; calling getApps again overwrites it, so onCleared
     * disposes only the most recent call.
     */
    Disposable disposable;

    public void getApps() {
        String authHeaderVal = Utils.getAuthHeaderVal();

        BaseAppRequestDto baseAppRequestDto = new BaseAppRequestDto();

        disposable = MaximobileApplication.get().getMaximobileServiceRx()
                .apps(authHeaderVal, baseAppRequestDto)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(appsResponse -> {
                    // WSResponse judges success from the request and the reply; on failure its
                    // error message is published instead of the list.
                    WSResponse response = new WSResponse(baseAppRequestDto, appsResponse);

                    if (response.isSuccess()) {
                        appList.setValue(appsResponse.getAppList());
                    } else {
                        errorMessage.setValue(response.getErrorMessage());
                    }
                }, e -> {
                    // Errors from the call are wrapped the same way, so the UI gets one error text
                    // stream for both kinds of failure.
                    WSResponse response = new WSResponse(baseAppRequestDto, e);
                    errorMessage.setValue(response.getErrorMessage());
                });

    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (disposable != null) {
            disposable.dispose();
        }

    }
}
