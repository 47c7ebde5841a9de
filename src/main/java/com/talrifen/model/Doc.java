package com.talrifen.model;

import java.io.Serializable;

/**
 * A document of a record or a document slot of an app: name, type, url, change date, app and
 * optionally the file content as Base64. Serializable because DocChooseModel travels in intents.
 */
public class Doc implements Serializable {

    private String app;
    private String docName;
    private String docType;
    private String url;
    private String changeDate;
    private String documentData;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(String changeDate) {
        this.changeDate = changeDate;
    }

    // Read-only here: only the server fills it, and DocChooseModel.setDocumentData(boolean) is an
    // unrelated flag setter.
    public String getDocumentData() {
        return documentData;
    }
}
