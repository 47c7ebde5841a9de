/*
 * Serializable request that names a user, session and app, a mainTbName, childTbName and relation,
 * plus the parent record id and the parent's attributes. It is a plain holder: setters assign
 * without checks, and the parent attribute list is stored as the same List object the caller
 * passed in.
 */
package com.talrifen.model;

import java.io.Serializable;
import java.util.List;

public class RtCreateAttributesRequest  implements Serializable {
    private String userid;
    private String sessionId;
    private String app;
    private String mainTbName;
    private String childTbName;
    private String relation;
    private String parentRecordId;

    public String getParentRecordId() {
        return parentRecordId;
    }

    public void setParentRecordId(String parentRecordId) {
        this.parentRecordId = parentRecordId;
    }

    public List<CreateAttributesResponse.Attribute> getParentAttributeList() {
        return parentAttributeList;
    }

    public void setParentAttributeList(List<CreateAttributesResponse.Attribute> parentAttributeList) {
        this.parentAttributeList = parentAttributeList;
    }

    /**
     * Declared after its accessors; field position has no effect in Java, and it still starts null
     * like the rest.
     */
    private List<CreateAttributesResponse.Attribute> parentAttributeList;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getChildTbName() {
        return childTbName;
    }

    public void setChildTbName(String childTbName) {
        this.childTbName = childTbName;
    }

    public String getMainTbName() {
        return mainTbName;
    }

    public void setMainTbName(String mainTbName) {
        this.mainTbName = mainTbName;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
