package com.talrifen.service.dto;

import com.google.gson.annotations.SerializedName;
import com.talrifen.model.User;

/**
 * Request body of the apps list: the current user id and session id, taken from User when the
 * object is built.
 */
public class BaseAppRequestDto {

    @SerializedName("userid")
    private final String userid = User.getInstance().getUserid();

    @SerializedName("sessionId")
    private final String sessionId = User.getInstance().getSessionId();
}
