/*
 * Response holding an appName, a list of attributes and a list of related objects, with anything
 * further inherited from ServiceBase. Setters assign the given lists directly, so the response and
 * the caller share the same List objects, and each getter returns null until its setter has run.
 */
package com.talrifen.model;

import java.util.List;

public class RouteAttributeResponse extends ServiceBase {

    private String appName;

    private List<CreateAttributesResponse.Attribute> attributeList;
    private List<RelatedObject> relatedObjectList;

    public RouteAttributeResponse() {
    }


    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<CreateAttributesResponse.Attribute> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(List<CreateAttributesResponse.Attribute> attributeList) {
        this.attributeList = attributeList;
    }

    public List<RelatedObject> getRelatedObjectList() {
        return relatedObjectList;
    }

    public void setRelatedObjectList(List<RelatedObject> relatedObjectList) {
        this.relatedObjectList = relatedObjectList;
    }
}
