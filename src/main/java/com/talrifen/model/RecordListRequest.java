/*
 * Request for one page of a record list, identifying the session, user, list type and app, with a
 * page number and page size.
 */
package com.talrifen.model;

import com.google.gson.annotations.SerializedName;

public class RecordListRequest {
    /**
     * pgnum is a primitive int, so an unset page number is 0 and cannot be told apart from an
     * explicit 0.
     */
    @SerializedName("pgnum")
    private int pgnum;                               // sayfa nosu

    /**
     * The page size is a String, so it is sent as the JSON string "20" rather than as a number,
     * unlike pgnum. The constructor never sets it, so it stays "20" unless setPgsize is called.
     */
    @SerializedName("pgsize")
    private String pgsize = "20";                   // sayfa buyuklugu, varsayilan 20

    @SerializedName("userid")
    private String userid;                          // kullanici id degeri

    @SerializedName("app")
    private String app;                            // uygulama ile ilgili degerlerin tutuldugu object isim

    @SerializedName("listType")
    private String listType;

    @SerializedName("sessionId")
    private String sessionId;                       // Oturum tutabilmek icin olmazsa olmaz


    /**
     * Sets every field except pgsize.
     */
    public RecordListRequest(String sessionId, String userId, String listType, String app, int pgnum) {
        this.sessionId = sessionId;
        this.userid = userId;
        this.listType = listType;
        this.app = app;
        this.pgnum = pgnum;
    }

    public int getPgnum() {
        return pgnum;
    }

    /**
     * Only the paging setters return this for chaining; the other setters return void.
     */
    public RecordListRequest setPgnum(int pgnum) {
        this.pgnum = pgnum;
        return this;
    }

    public String getPgsize() {
        return pgsize;
    }

    public RecordListRequest setPgsize(String pgsize) {
        this.pgsize = pgsize;
        return this;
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

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    /**
     * Leaves out pgnum and pgsize, so requests for different pages print the same.
     */
    @Override
    public String toString() {
        return "RecordListRequest{" +
                "userid='" + userid + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", app='" + app + '\'' +
                ", listType='" + listType + '\'' +
                '}';
    }
}
