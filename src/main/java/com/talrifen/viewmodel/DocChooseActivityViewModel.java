/*
 * Loads a document list for a given request and exposes the reply, a loading flag and an error
 * text as LiveData. The call runs on an IO thread and reports on the main thread, and onCleared
 * disposes its subscription.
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
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class DocChooseActivityViewModel extends ViewModel {

  public MutableLiveData<DocListResponse> docListResponse = new MutableLiveData<>();
  public MutableLiveData<String> errorMessage = new MutableLiveData<>();
  /**
   * True while a call is in flight; both the success and the error path set it back to false
   * before publishing anything.
   */
  public MutableLiveData<Boolean> isLoading = new MutableLiveData<>();

  Disposable disposable;

  public void getDocList(DocListRequest docListRequest) {
    String authHeaderVal = Utils.getAuthHeaderVal();

    isLoading.setValue(true);

    disposable = MaximobileApplication.get().getMaximobileServiceRx()
        .getDocList(authHeaderVal, docListRequest)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(response -> {
          isLoading.setValue(false);

          // A reply can still count as a failure by WSResponse's judgement, in which case only the
          // error text is published.
          WSResponse wsResponse = new WSResponse(docListRequest, response);
          if (wsResponse.isSuccess()) {
            docListResponse.setValue(response);
          } else {
            errorMessage.setValue(wsResponse.getErrorMessage());
          }
        }, e -> {
          isLoading.setValue(false);

          WSResponse response = new WSResponse(docListRequest, e);
          errorMessage.setValue(response.getErrorMessage());
        });
  }

  @Override
  protected void onCleared() {
    // Null until getDocList has run; only the most recent subscription is held.
    if (disposable != null) {
      disposable.dispose();
    }
    super.onCleared();

  }
}
