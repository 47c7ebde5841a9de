/*
 * Serializable request that names a user, session and app, a mainTbName, childTbName and relation,
 * one attributeName on the record recordId, and the parent record's id and attributes. It carries
 * the same context as RtCreateAttributesRequest plus attributeName and recordId. Every setter
 * assigns its argument unchecked, and the parent attribute list is kept as the caller's own List
 * object.
 */
package com.talrifen.model;

import java.io.Serializable;
import java.util.List;

public class RtRouteAttributesRequest implements Serializable {
    private String userid;
    private String sessionId;
    private String app;
    private String mainTbName;
    private String childTbName;
    private String relation;
    private String attributeName;
    /**
     * recordId and parentRecordId are independent fields, so a caller must set both when the
     * request concerns a record inside a parent, whereas RtRecordListRequest puts the parent id in
     * its single recordid.
     */
    private String recordId;

    private String parentRecordId;

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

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
     * Declared after its accessors; placement does not change initialization, so it starts null
     * like the other fields.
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
