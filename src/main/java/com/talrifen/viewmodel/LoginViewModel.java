/*
 * Signs a user in, then registers the device's Firebase push token with the backend. login sends
 * an auth header built from the id and password. On success, setUserInstance fills the shared User
 * singleton and saves the username to shared preferences, and loginSubscribe then reads that
 * singleton to build its request. Only after both is isSuccess set, so observers react once user
 * state is ready. Results and errors reach the UI through four LiveData fields set on the main
 * thread.
 */
package com.talrifen.viewmodel;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talrifen.MaximobileApplication;
import com.talrifen.model.Encryptor;
import com.talrifen.model.LoginResponse;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;
import com.talrifen.service.dto.LoginRequestDto;
import com.talrifen.service.dto.SubscribeRequestDto;
import com.talrifen.service.dto.SubscribeResponseDto;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginViewModel extends AndroidViewModel {

    Disposable disposable;
    public MutableLiveData<Boolean> isSuccess = new MutableLiveData<>();
    public MutableLiveData<Boolean> dataLoading = new MutableLiveData<>();
    public MutableLiveData<String> errorMessage = new MutableLiveData<>();
    /**
     * Set to true only when a failed login returns response code 4040 or 4041; nothing here sets
     * it back to false.
     */
    public MutableLiveData<Boolean> showAuthBtn = new MutableLiveData<>();


    public LoginViewModel(Application application) {
        super(application);
    }

    public void login(String id, String password) {

        dataLoading.setValue(true);
        String header = Encryptor.createAuthHeader(id, password);
        LoginRequestDto login = new LoginRequestDto(id);
        // Kept so onCleared can dispose the call if the ViewModel is cleared while the login is
        // still pending.
        disposable = MaximobileApplication.get().getMaximobileServiceRx().attemptLogin(header, login)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(loginResponse -> {
                    dataLoading.setValue(false);
                    WSResponse response = new WSResponse(login, loginResponse);


                    if (response.isSuccess()) {


                        // Must run before loginSubscribe, which reads userid, sessionId and
                        // displayName back from the User singleton.
                        setUserInstance(id, password, loginResponse);
                        loginSubscribe();
                        isSuccess.setValue(true);


                    } else {
                        // Either of these two codes also shows the auth button; the error message
                        // and a false isSuccess are published for every failed response.
                        if (response.getResponseCode().equals("4040") || response.getResponseCode().equals("4041")) {
                            showAuthBtn.setValue(true);
                        }

                        errorMessage.setValue(response.getErrorMessage());
                        isSuccess.setValue(false);
                    }
                }, throwable -> {
                    dataLoading.setValue(false);
                    WSResponse response = new WSResponse(login, throwable);

                    errorMessage.setValue(response.getErrorMessage());

                    // A thrown error publishes whatever success flag WSResponse derives for the
                    // throwable, not a fixed false.
                    isSuccess.setValue(response.isSuccess());

                });
    }

    private void setUserInstance(String id, String password, LoginResponse loginResponse) {
        MaximobileApplication.get().getSharedPreferences().edit().putString("username", id).apply();

        User.getInstance().setUserid(id);
        User.getInstance().setPassword(password);
        User.getInstance().setSessionId(loginResponse.getSessionId());
        User.getInstance().setDisplayName(loginResponse.getDisplayName());
        User.getInstance().setGlobalVariables(loginResponse.getGlobalVariables());
        User.getInstance().setTitle(loginResponse.getTitle());
    }

    private void loginSubscribe() {
        // When no token is stored the default is empty, so any non-empty current token differs
        // from it and triggers a subscribe.
        String latestToken = MaximobileApplication.get().getSharedPreferences().getString("latestToken", "");
        String token = FirebaseInstanceId.getInstance().getToken();
        // Registration is skipped when Firebase has no token yet or the token equals the stored
        // one, so an unchanged token is not sent again.
        if (!TextUtils.isEmpty(token)) {
            if (!token.equals(latestToken)) {
                SubscribeRequestDto subscribeRequest = new SubscribeRequestDto();
                subscribeRequest.setToken(token);
                subscribeRequest.setDeviceId(Utils.getSecureId(getApplication().getApplicationContext()));
                subscribeRequest.setIos(false);
                subscribeRequest.setUserid(User.getInstance().getUserid());
                subscribeRequest.setSessionId(User.getInstance().getSessionId());
                subscribeRequest.setUsername(User.getInstance().getDisplayName());
                String subscribeHeader = Utils.getAuthHeaderVal();
                // Line breaks are stripped because OkHttp, which Retrofit uses, rejects header
                // values that contain them.
                subscribeHeader = subscribeHeader.replace("\n", "").replace("\r", "");

                // Uses the callback-based Retrofit service rather than the Rx one; Retrofit
                // delivers these callbacks on the Android main thread.
                MaximobileApplication.get().getMaximobileService().subscribe(subscribeHeader, subscribeRequest).enqueue(new Callback<SubscribeResponseDto>() {
                    @Override
                    public void onResponse(Call<SubscribeResponseDto> call, Response<SubscribeResponseDto> response) {
                        SubscribeResponseDto subscribeResponse = response.body();
                        // onResponse fires for any HTTP reply, including error statuses, so the
                        // token is passed to setToken whenever the server answered at all; on a
                        // network failure only a log line is written.
                        MaximobileApplication.get().setToken(token);
                        Log.i("subscribe","success");
                    }


                    @Override
                    public void onFailure(Call<SubscribeResponseDto> call, Throwable t) {
                        Log.i("subscribe","fail");
                    }
                });
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // disposable is still null when login was never called.
        if (disposable != null)
            disposable.dispose();
    }
}
