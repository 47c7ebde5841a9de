/*
 * Request body for a document list. It names the app, attribute, record, document type and
 * session, with a plain getter and setter for each field.
 */
package com.talrifen.model;

import com.google.gson.annotations.SerializedName;

public class DocListRequest {

    /**
     * Each SerializedName value equals its field name. Renaming a Java field therefore keeps its
     * JSON key only while the annotation string stays the same.
     */
    @SerializedName("app")
    private String app;                            // uygulama ile ilgili degerlerin tutuldugu object isim

    @SerializedName("attributeName")
    private String attributeName;
    @SerializedName("recordId")
    private String recordId;                          // buraya ise ait recordId gonderilecek

    @SerializedName("docType")
    private String docType;                         // dokuman tipleri

    @SerializedName("sessionId")
    private String sessionId;                       // Oturum tutabilmek icin olmazsa olmaz


    /**
     * The explicit no-argument constructor lets a JSON library create an instance and fill the
     * fields afterwards. Every field stays null until it is set.
     */
    public DocListRequest() {

    }


    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


}
