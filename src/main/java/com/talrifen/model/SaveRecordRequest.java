/*
 * Request that saves one record: user id, session id and app name the caller, recordid and
 * dbRecordid name the record, and updateToken, actionid and wfTransid travel with it. It carries
 * the changed attributes, the related-object changes and a document list. Every setter returns
 * this, so the whole request can be assembled in one chained expression, and each list is stored
 * as the caller's own List object. It does not implement Serializable.
 */
package com.talrifen.model;

import java.util.List;

public class SaveRecordRequest {
    private String userid;
    private String sessionId;
    private String app;
    private String recordid;
    private String updateToken;
    /**
     * Attribute changes use UpdateRecordRequest.Attribute, while related-object changes use
     * RelatedObjectChangeDto rather than RelatedObjectChange, so the label field has no place in
     * this request.
     */
    private List<UpdateRecordRequest.Attribute> attributeList;
    private List<RelatedObjectChangeDto> relatedObjectList;
    /**
     * Set independently of recordid; nothing here keeps the two ids consistent or fills one from
     * the other.
     */
    private String dbRecordid;
    private String wfTransid;
    private String actionid;
    private List<Doc> docList;

    public String getUserid() {
        return userid;
    }

    /**
     * Returns this, so a caller can write new
     * SaveRecordRequest().setUserid(u).setSessionId(s).setApp(a) and keep filling fields on the
     * same instance.
     */
    public SaveRecordRequest setUserid(String userid) {
        this.userid = userid;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SaveRecordRequest setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public String getApp() {
        return app;
    }

    public SaveRecordRequest setApp(String app) {
        this.app = app;
        return this;
    }

    public String getRecordid() {
        return recordid;
    }

    public SaveRecordRequest setRecordid(String recordid) {
        this.recordid = recordid;
        return this;
    }

    public String getUpdateToken() {
        return updateToken;
    }

    public SaveRecordRequest setUpdateToken(String updateToken) {
        this.updateToken = updateToken;
        return this;
    }

    public List<UpdateRecordRequest.Attribute> getAttributeList() {
        return attributeList;
    }

    public SaveRecordRequest setAttributeList(List<UpdateRecordRequest.Attribute> attributeList) {
        this.attributeList = attributeList;
        return this;
    }

    public String getDbRecordid() {
        return dbRecordid;
    }

    public SaveRecordRequest setDbRecordid(String dbRecordid) {
        this.dbRecordid = dbRecordid;
        return this;
    }

    public String getWfTransid() {
        return wfTransid;
    }

    public SaveRecordRequest setWfTransid(String wfTransid) {
        this.wfTransid = wfTransid;
        return this;
    }

    public String getActionid() {
        return actionid;
    }

    public SaveRecordRequest setActionid(String actionid) {
        this.actionid = actionid;
        return this;
    }

    public List<Doc> getDocList() {
        return docList;
    }

    public SaveRecordRequest setDocList(List<Doc> docList) {
        this.docList = docList;
        return this;
    }

    public List<RelatedObjectChangeDto> getRelatedObjectList() {
        return relatedObjectList;
    }

    /**
     * Stores the list by reference; entries added to the caller's list after this call are
     * included when the request is later read.
     */
    public SaveRecordRequest setRelatedObjectList(List<RelatedObjectChangeDto> relatedObjectList) {
        this.relatedObjectList = relatedObjectList;
        return this;
    }
}
