/*
 * On each Firebase token refresh, fetches the current token and hands it to the application
 * through setTokenWithoutSave.
 */
package com.talrifen.util;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.talrifen.MaximobileApplication;

public class MaximoFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String token = FirebaseInstanceId.getInstance().getToken();

        MaximobileApplication.get().setTokenWithoutSave(token);
    }
}
