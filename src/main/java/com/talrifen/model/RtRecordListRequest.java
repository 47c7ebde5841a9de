/*
 * Request for the records reachable through a relation, built either field by field or through
 * newInstance. newInstance copies app, mainTbName, childTbName and relation from a RelatedObject
 * and takes the user id and session id from User.getInstance(). Unlike the neighbouring request
 * classes it does not implement Serializable.
 */
package com.talrifen.model;

import java.util.List;

public class RtRecordListRequest {
    private String userid;
    private String sessionId;
    private String app;
    private String attributename;
    private String mainTbName;
    private String childTbName;
    private String relation;
    private String recordid;
    private List<CreateAttributesResponse.Attribute> parentAttributeList;


    public RtRecordListRequest() {
    }

    /**
     * rt must not be null, since its getters are called straight away and a null would throw
     * NullPointerException; parentRecordId, attributeName and parentAttributeList may be null and
     * are stored as given.
     */
    public static RtRecordListRequest newInstance(RelatedObject rt,  String parentRecordId, String attributeName, List<CreateAttributesResponse.Attribute> parentAttributeList) {
        RtRecordListRequest r = new RtRecordListRequest();
        // User id and session id are read once, when the request is built, so a request created
        // before the User state changes keeps the old values.
        r.setUserid(User.getInstance().getUserid());
        r.setSessionId(User.getInstance().getSessionId());
        r.setApp(rt.getApp());
        r.setMainTbName(rt.getMainTbName());
        r.setChildTbName(rt.getChildTbName());
        r.setRelation(rt.getRelation());
        // The parent's record id goes into recordid; this class has no separate parent-id field,
        // unlike RtRouteAttributesRequest.
        r.setRecordid(parentRecordId);
        r.setAttributename(attributeName);
        // The list is assigned by reference, so later changes the caller makes to it are visible
        // through this request.
        r.setParentAttributeList(parentAttributeList);

        return r;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getAttributename() {
        return attributename;
    }

    public void setAttributename(String attributename) {
        this.attributename = attributename;
    }

    public String getChildTbName() {
        return childTbName;
    }

    public void setChildTbName(String childTbName) {
        this.childTbName = childTbName;
    }

    public String getRecordid() {
        return recordid;
    }

    public void setRecordid(String recordid) {
        this.recordid = recordid;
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

    public List<CreateAttributesResponse.Attribute> getParentAttributeList() {
        return parentAttributeList;
    }

    public void setParentAttributeList(List<CreateAttributesResponse.Attribute> parentAttributeList) {
        this.parentAttributeList = parentAttributeList;
    }
}
