package com.talrifen.model;

import java.util.List;

/**
 * Request to update, save or route a record, or to run a workflow action on it: record and
 * workflow ids, update token, memo, changed attributes, related-object changes and documents.
 */
public class UpdateRecordRequest {

    private String userid;
    private String sessionId;
    private String app;
    private String recordid;
    private String updateToken;
    private String dbRecordid;
    private String wfTransid;
    private String actionid;
    private String memo;
    private int isChangeStatus;
    private List<Attribute> attributeList;
    private List<RelatedObjectChangeDto> relatedObjectList;
    private List<Doc> docList;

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

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getRecordid() {
        return recordid;
    }

    public void setRecordid(String recordid) {
        this.recordid = recordid;
    }

    public String getUpdateToken() {
        return updateToken;
    }

    public void setUpdateToken(String updateToken) {
        this.updateToken = updateToken;
    }

    public String getDbRecordid() {
        return dbRecordid;
    }

    public void setDbRecordid(String dbRecordid) {
        this.dbRecordid = dbRecordid;
    }

    public String getWfTransid() {
        return wfTransid;
    }

    public void setWfTransid(String wfTransid) {
        this.wfTransid = wfTransid;
    }

    public String getActionid() {
        return actionid;
    }

    public void setActionid(String actionid) {
        this.actionid = actionid;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getIsChangeStatus() {
        return isChangeStatus;
    }

    public void setIsChangeStatus(int isChangeStatus) {
        this.isChangeStatus = isChangeStatus;
    }

    public List<Attribute> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(List<Attribute> attributeList) {
        this.attributeList = attributeList;
    }

    public List<RelatedObjectChangeDto> getRelatedObjectList() {
        return relatedObjectList;
    }

    public void setRelatedObjectList(List<RelatedObjectChangeDto> relatedObjectList) {
        this.relatedObjectList = relatedObjectList;
    }

    public List<Doc> getDocList() {
        return docList;
    }

    public void setDocList(List<Doc> docList) {
        this.docList = docList;
    }

    /**
     * One attribute sent in an update: name, value (as text), data type and spec flag.
     */
    public static class Attribute {

        private String attributeName;
        private String attributeValue;
        private String dataType;
        private boolean spec;

        public String getAttributeName() {
            return attributeName;
        }

        public void setAttributeName(String attributeName) {
            this.attributeName = attributeName;
        }

        public String getAttributeValue() {
            return attributeValue;
        }

        public void setAttributeValue(String attributeValue) {
            this.attributeValue = attributeValue;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }

        public boolean getSpec() {
            return spec;
        }

        public void setSpec(boolean spec) {
            this.spec = spec;
        }
    }
}
