/*
 * Serializable request carrying an app, a numeric recordId, user and session ids, the name of one
 * changed attribute, child and main table names, a relation string and two attribute lists. All
 * setters are void except setAttributeList, which returns this so it can end a chain; no field is
 * checked.
 */
package com.talrifen.model;

import java.io.Serializable;
import java.util.List;

public class UpdateAttributesRequest implements Serializable {
    private String app;
    /**
     * recordId is a boxed Integer; null means unset, and unboxing it to int while null throws
     * NullPointerException.
     */
    private Integer recordId;
    private String userid;
    private String sessionId;
    /**
     * Only one changed attribute name fits here, held as a String and not linked to either list by
     * this class.
     */
    private String changedAttributeName;
    private String childTbName;
    private String relation;
    private String mainTbName;
    /**
     * parentAttributeList and attributeList share the element type
     * CreateAttributesResponse.Attribute, so the same attribute objects can be placed in both
     * lists.
     */
    private List<CreateAttributesResponse.Attribute> parentAttributeList;
    private List<CreateAttributesResponse.Attribute> attributeList;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Integer getRecordId() {
        return recordId;
    }

    public void setRecordId(Integer recordId) {
        this.recordId = recordId;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getChangedAttributeName() {
        return changedAttributeName;
    }

    public void setChangedAttributeName(String changedAttributeName) {
        this.changedAttributeName = changedAttributeName;
    }

    public String getChildTbName() {
        return childTbName;
    }

    public void setChildTbName(String childTbName) {
        this.childTbName = childTbName;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getMainTbName() {
        return mainTbName;
    }

    public void setMainTbName(String mainTbName) {
        this.mainTbName = mainTbName;
    }

    public List<CreateAttributesResponse.Attribute> getParentAttributeList() {
        return parentAttributeList;
    }

    public void setParentAttributeList(List<CreateAttributesResponse.Attribute> parentAttributeList) {
        this.parentAttributeList = parentAttributeList;
    }

    public List<CreateAttributesResponse.Attribute> getAttributeList() {
        return attributeList;
    }

    public UpdateAttributesRequest setAttributeList(List<CreateAttributesResponse.Attribute> attributeList) {
        this.attributeList = attributeList;
        return this;
    }
}
