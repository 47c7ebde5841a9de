/*
 * Mutable holder for five String values of a subscribe request: service, pushservicetype,
 * subscriber, regid and devtoken, each with a plain getter and a void setter that stores the
 * argument unchanged.
 */
package com.talrifen.model;

public class SubscribeRequest {
	private String service;

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	/**
	 * Each field is declared next to its accessors rather than at the top, and each stays null
	 * until its setter is called.
	 */
	private String pushservicetype;

	public String getPushservicetype() {
		return pushservicetype;
	}

	public void setPushservicetype(String pushservicetype) {
		this.pushservicetype = pushservicetype;
	}

	private String subscriber;

	public String getSubscriber() {
		return subscriber;
	}

	public void setSubscriber(String subscriber) {
		this.subscriber = subscriber;
	}

	private String regid;

	public String getRegid() {
		return regid;
	}

	public void setRegid(String regid) {
		this.regid = regid;
	}

	private String devtoken;

	public String getDevtoken() {
		return devtoken;
	}

	public void setDevtoken(String devtoken) {
		this.devtoken = devtoken;
	}

}
