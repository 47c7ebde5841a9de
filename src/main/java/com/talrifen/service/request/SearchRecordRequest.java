/*
 * Plain request body for a record search. The caller sets the app, session id, main table name,
 * user id and the attribute list to search on, and each annotation fixes that field's JSON key.
 */
package com.talrifen.service.request;

import com.google.gson.annotations.SerializedName;
import com.talrifen.model.AttributeListModel;

import java.util.List;

public class SearchRecordRequest {
  @SerializedName("app")
  private String app;
  /**
   * Nothing fills this field automatically, unlike in AttributeRequest and TokenRequest, so the
   * caller must set it before sending.
   */
  @SerializedName("sessionId")
  private String sessionId;
  @SerializedName("mainTbName")
  private String mainTbName;
  /**
   * Serialized as a JSON array of AttributeListModel entries.
   */
  @SerializedName("searchAttributeList")
  private List<AttributeListModel> searchAttributeList;
  @SerializedName("userid")
  private String userid;

  public String getApp() {
    return app;
  }

  public void setApp(String app) {
    this.app = app;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getMainTbName() {
    return mainTbName;
  }

  public void setMainTbName(String mainTbName) {
    this.mainTbName = mainTbName;
  }

  public List<AttributeListModel> getSearchAttributeList() {
    return searchAttributeList;
  }

  public void setSearchAttributeList(List<AttributeListModel> searchAttributeList) {
    this.searchAttributeList = searchAttributeList;
  }

  public String getUserid() {
    return userid;
  }

  public void setUserid(String userid) {
    this.userid = userid;
  }
}
