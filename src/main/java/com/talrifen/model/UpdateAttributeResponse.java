/*
 * Response extending ServiceBase with an app name, a list of attribute definitions, a list of
 * RelatedObject entries and two String lists, clearList and clearRtList.
 */
package com.talrifen.model;

import java.util.List;

public class UpdateAttributeResponse extends ServiceBase {
	private String appName;

	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	private List<CreateAttributesResponse.Attribute> attributeList;

	public List<CreateAttributesResponse.Attribute> getAttributeList() {
		return attributeList;
	}

	public void setAttributeList(List<CreateAttributesResponse.Attribute> attributeList) {
		this.attributeList = attributeList;
	}
	private List<RelatedObject> relatedObjectList;

	public List<RelatedObject> getRelatedObjectList() {
		return relatedObjectList;
	}
	
	public void setRelatedObjectList(
			List<RelatedObject> relatedObjectList) {
		this.relatedObjectList = relatedObjectList;
	}

	/**
	 * Both clear lists start null rather than empty, so callers must null-check before iterating.
	 */
	private List<String> clearList;

	public List<String> getClearList() {
		return clearList;
	}

	public void setClearList(List<String> clearList) {
		this.clearList = clearList;
	}

	private List<String> clearRtList;

	public List<String> getClearRtList() {
		return clearRtList;
	}

	/**
	 * Unlike the other setters here, which return void, this one returns the response so further
	 * calls can be chained after it.
	 */
	public UpdateAttributeResponse setClearRtList(List<String> clearRtList) {
		this.clearRtList = clearRtList;
		return this;
	}
}
