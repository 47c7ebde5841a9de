/*
 * Request body for loading the child class structures of one parent. ClassItem.fetchChildren fills
 * in the app, session id, parent id and a one-element attribute list, then passes it to
 * WSHelper.classStructures. Setters return this for chaining.
 */
package com.talrifen.model;

import java.util.ArrayList;

public class ClassStructureRequest {

    private String app;
    private String sessionId;
    private String parentClassstructureId;
    /**
     * The list holds the attribute sent with the request; fetchChildren sends a copy for
     * CLASSSTRUCTUREID attributes.
     */
    private ArrayList<CreateAttributesResponse.Attribute> attributeList;
    /**
     * fetchChildren does not set userid, so it stays null in requests built there.
     */
    private String userid;

    public String getUserid() {
        return userid;
    }

    public ClassStructureRequest setUserid(String userid) {
        this.userid = userid;
        return this;
    }

    public String getApp() {
        return app;
    }

    public ClassStructureRequest setApp(String app) {
        this.app = app;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ClassStructureRequest setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public String getParentClassstructureId() {
        return parentClassstructureId;
    }

    public ClassStructureRequest setParentClassstructureId(String parentClassstructureId) {
        this.parentClassstructureId = parentClassstructureId;
        return this;
    }

    public ArrayList<CreateAttributesResponse.Attribute> getAttributeList() {
        return attributeList;
    }

    public ClassStructureRequest setAttributeList(ArrayList<CreateAttributesResponse.Attribute> attributeList) {
        this.attributeList = attributeList;
        return this;
    }
}
