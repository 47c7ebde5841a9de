/*
 * Builds the JSON body for a login call. Only the user id comes from the caller; the app version,
 * platform tag, device name, OS release and local IP address are all read once, when the object is
 * constructed.
 */
package com.talrifen.service.dto;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.talrifen.MaximobileApplication;
import com.talrifen.model.Utils;

public class LoginRequestDto {

    /**
     * Sent under the key "userid", even though the field is called userName.
     */
    @SerializedName("userid")
    private final String userName;

    @SerializedName("appVersion")
    private final String appVersion = MaximobileApplication.get().versionName();

    @SerializedName("platform")
    private final String platform = "ANDROID";

    @SerializedName("deviceType")
    private final String deviceType = Utils.getDeviceName();

    @SerializedName("deviceVersion")
    private final String deviceVersion = Build.VERSION.RELEASE;

    @SerializedName("clientHost")
    private final String clientHost = Utils.getLocalIpAddress();

    public LoginRequestDto(String userName) {
        this.userName = userName;
    }

}
