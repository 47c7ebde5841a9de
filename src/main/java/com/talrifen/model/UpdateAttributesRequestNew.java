/*
 * Carries the data for an attribute-update request: the app, record, user and session it belongs
 * to, the list of attribute updates, and the name of the attribute that changed. It also carries
 * child and main table names, a relation, and the parent record's attributes. Each setter returns
 * the same instance, so a caller can build the request in one chained expression. Nothing is
 * validated, so any field left unset stays null.
 */
package com.talrifen.model;

import java.io.Serializable;
import java.util.List;

public class UpdateAttributesRequestNew implements Serializable {
    private String app;
    /**
     * Boxed, so an unset record id stays null rather than 0.
     */
    private Integer recordId;
    private String userid;
    private String sessionId;
    /**
     * The setter stores the caller's list itself, so later changes the caller makes to that list
     * show up in this request.
     */
    private List<UpdateAttr> attributeList;
    private String changedAttributeName;

    /**
     * These four fields describe a related table: the child and main table names, the relation
     * between them, and the parent's attribute list.
     */
    private String childTbName;
    private String mainTbName;
    private String relation;
    /**
     * Uses the Attribute type from the create response, so parent attributes can be passed on from
     * that response without conversion.
     */
    private List<CreateAttributesResponse.Attribute> parentAttributeList;

    public String getApp() {
        return app;
    }

    /**
     * Like every setter here, it returns this so calls can be chained.
     */
    public UpdateAttributesRequestNew setApp(String app) {
        this.app = app;
        return this;
    }

    public Integer getRecordId() {
        return recordId;
    }

    public UpdateAttributesRequestNew setRecordId(Integer recordId) {
        this.recordId = recordId;
        return this;
    }

    public String getUserid() {
        return userid;
    }

    public UpdateAttributesRequestNew setUserid(String userid) {
        this.userid = userid;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UpdateAttributesRequestNew setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public List<UpdateAttr> getAttributeList() {
        return attributeList;
    }

    public UpdateAttributesRequestNew setAttributeList(List<UpdateAttr> attributeList) {
        this.attributeList = attributeList;
        return this;
    }

    public String getChangedAttributeName() {
        return changedAttributeName;
    }

    public UpdateAttributesRequestNew setChangedAttributeName(String changedAttributeName) {
        this.changedAttributeName = changedAttributeName;
        return this;
    }

    public String getChildTbName() {
        return childTbName;
    }

    public UpdateAttributesRequestNew setChildTbName(String childTbName) {
        this.childTbName = childTbName;
        return this;
    }

    public String getMainTbName() {
        return mainTbName;
    }

    public UpdateAttributesRequestNew setMainTbName(String mainTbName) {
        this.mainTbName = mainTbName;
        return this;
    }

    public String getRelation() {
        return relation;
    }

    public UpdateAttributesRequestNew setRelation(String relation) {
        this.relation = relation;
        return this;
    }

    public List<CreateAttributesResponse.Attribute> getParentAttributeList() {
        return parentAttributeList;
    }

    public UpdateAttributesRequestNew setParentAttributeList(List<CreateAttributesResponse.Attribute> parentAttributeList) {
        this.parentAttributeList = parentAttributeList;
        return this;
    }
}
