/*
 * Mutable request object carrying a domain id, user id, app, record id, one attribute value, a
 * list of UpdateRecordRequest.Attribute entries and a session id. Every setter returns this, so a
 * request can be built in one chained expression; nothing is validated and unset fields stay null.
 */
package com.talrifen.model;

import java.util.List;

public class SynonymDomainRequest {

    private String domainid;
    private String userid;
    private String app;
    /**
     * Record id is a String here, whereas UpdateAttributesRequest keeps its recordId as an
     * Integer.
     */
    private String recordId;
    private String attributeValue;
    private List<UpdateRecordRequest.Attribute> attributeList;
    private String sessionId;

    public String getDomainid() {
        return domainid;
    }

    public SynonymDomainRequest setDomainid(String domainid) {
        this.domainid = domainid;
        return this;
    }

    public String getUserid() {
        return userid;
    }

    public SynonymDomainRequest setUserid(String userid) {
        this.userid = userid;
        return this;
    }

    public String getApp() {
        return app;
    }

    public SynonymDomainRequest setApp(String app) {
        this.app = app;
        return this;
    }

    public String getRecordId() {
        return recordId;
    }

    public SynonymDomainRequest setRecordId(String recordId) {
        this.recordId = recordId;
        return this;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public SynonymDomainRequest setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
        return this;
    }

    public List<UpdateRecordRequest.Attribute> getAttributeList() {
        return attributeList;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getAttributeList.
     */
    public SynonymDomainRequest setAttributeList(List<UpdateRecordRequest.Attribute> attributeList) {
        this.attributeList = attributeList;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SynonymDomainRequest setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }
}
