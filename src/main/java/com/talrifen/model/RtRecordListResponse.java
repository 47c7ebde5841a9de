/*
 * Serializable response carrying an app, an attributeName, a relation and a list of records, with
 * the rest inherited from ServiceBase. Its setters are plain assignments, except setRelation,
 * which returns this.
 */
package com.talrifen.model;

import java.io.Serializable;
import java.util.List;

public class RtRecordListResponse extends ServiceBase implements Serializable {
    private String app;
    private String attributeName;
    private String relation;

    public List<RecordListResponse.Record> getRecordList() {
        return recordList;
    }

    public void setRecordList(List<RecordListResponse.Record> recordList) {
        this.recordList = recordList;
    }

    /**
     * Declared after its accessors; it is null until setRecordList runs, so callers iterating the
     * result must handle null.
     */
    private List<RecordListResponse.Record> recordList;

    public RtRecordListResponse() {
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


    public String getRelation() {
        return relation;
    }

    /**
     * The only setter here that returns this, so it is the only one that can start or continue a
     * chained call.
     */
    public RtRecordListResponse setRelation(String relation) {
        this.relation = relation;
        return this;
    }
}
