package com.talrifen.service.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Push-notification subscription request: FCM token, device id, platform flag, user and session.
 */
public class SubscribeRequestDto {

    @SerializedName("token")
    private String token;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("ios")
    private boolean ios;

    @SerializedName("userid")
    private String userid;

    @SerializedName("sessionId")
    private String sessionId;

    @SerializedName("username")
    private String username;

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setIos(boolean ios) {
        this.ios = ios;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
