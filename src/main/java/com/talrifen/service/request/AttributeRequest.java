/*
 * Request body with a caller-set domain id and a session id, which the constructor copies from the
 * current User.
 */
package com.talrifen.service.request;

import com.google.gson.annotations.SerializedName;
import com.talrifen.model.User;

public class AttributeRequest {

  @SerializedName("domainid")
  private String domainid;

  @SerializedName("sessionId")
  private String sessionId;

  public AttributeRequest() {
    // Read once at construction; a later session change shows up here only through setSessionId.
    sessionId = User.getInstance().getSessionId();
  }

  public String getDomainid() {
    return domainid;
  }

  public void setDomainid(String domainid) {
    this.domainid = domainid;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }
}
