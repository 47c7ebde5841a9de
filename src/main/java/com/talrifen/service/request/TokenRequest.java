/*
 * Request body holding only the session id, read from the User singleton at construction;
 * CreateOrUpdateViewModel.updateToken sends it to obtain an update token.
 */
package com.talrifen.service.request;

import com.google.gson.annotations.SerializedName;
import com.talrifen.model.User;

public class TokenRequest {

  @SerializedName("sessionId")
  private String sessionId;

  public TokenRequest() {
    sessionId = User.getInstance().getSessionId();
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }
}
