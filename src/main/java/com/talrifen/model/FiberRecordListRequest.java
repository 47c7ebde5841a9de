/*
 * Request filter for a record list: user, app and session identification plus several search
 * fields, all kept as strings. Each setter returns this, so a request is built in one chain, and
 * any field never set stays null.
 */
package com.talrifen.model;

public class FiberRecordListRequest {
    /**
     * No field carries a SerializedName annotation. A serializer using default field naming would
     * emit the Java field names as keys, so renaming a field renames its key.
     */
    private String musteriIsmi;
    private String userid;
    private String app;
    private String sessionId;
    private String musteriAdresi;
    private String hizmetTalepTipi;
    private String status;
    private String redFiberId;

    /**
     * acilisTarihi is a plain String, so its format is whatever the caller sets. Nothing here
     * parses or checks it.
     */
    private String acilisTarihi;

    /**
     * userid, app and sessionId share their names with fields of RecordListRequest, which do carry
     * explicit SerializedName annotations.
     */
    public String getUserid() {
        return userid;
    }

    public FiberRecordListRequest setUserid(String userid) {
        this.userid = userid;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public FiberRecordListRequest setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public String getApp() {
        return app;
    }

    public FiberRecordListRequest setApp(String app) {
        this.app = app;
        return this;
    }

    public String getMusteriIsmi() {
        return musteriIsmi;
    }

    public FiberRecordListRequest setMusteriIsmi(String musteriIsmi) {
        this.musteriIsmi = musteriIsmi;
        return this;
    }

    public String getMusteriAdresi() {
        return musteriAdresi;
    }

    public FiberRecordListRequest setMusteriAdresi(String musteriAdresi) {
        this.musteriAdresi = musteriAdresi;
        return this;
    }

    public String getHizmetTalepTipi() {
        return hizmetTalepTipi;
    }

    public FiberRecordListRequest setHizmetTalepTipi(String hizmetTalepTipi) {
        this.hizmetTalepTipi = hizmetTalepTipi;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public FiberRecordListRequest setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getRedFiberId() {
        return redFiberId;
    }

    public FiberRecordListRequest setRedFiberId(String redFiberId) {
        this.redFiberId = redFiberId;
        return this;
    }

    public String getAcilisTarihi() {
        return acilisTarihi;
    }

    public FiberRecordListRequest setAcilisTarihi(String acilisTarihi) {
        this.acilisTarihi = acilisTarihi;
        return this;
    }
}
