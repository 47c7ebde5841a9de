package com.talrifen.service.request;

import com.google.gson.annotations.SerializedName;
import com.talrifen.model.User;

/**
 * Request for the create-form attributes of an app. Like WSHelper.attributes(app) it sends the
 * app code with the user id and session id, which are taken from User at construction.
 */
public class CreateAttributeRequest {

    @SerializedName("app")
    private final String app;

    @SerializedName("sessionId")
    private final String sessionId;

    @SerializedName("userid")
    private final String userid;

    /**
     * The caller's "domainId" is the app code whose create form is wanted (sent as "app").
     */
    public CreateAttributeRequest(String app) {
        this.app = app;
        // Session and user id are read once, here; a request built before a new sign-in keeps
        // sending the old session.
        this.sessionId = User.getInstance().getSessionId();
        this.userid = User.getInstance().getUserid();
    }
}
