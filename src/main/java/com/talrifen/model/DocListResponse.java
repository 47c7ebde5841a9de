package com.talrifen.model;

import java.util.List;

/**
 * Response for a document list: the service fields inherited from ServiceBase, plus a list of
 * DocChooseModel entries and a recordId. docList stays null, not empty, until it is set.
 */
public class DocListResponse extends ServiceBase {
    private List<DocChooseModel> docList;
    private String recordId;

    public List<DocChooseModel> getDocList() {
        return docList;
    }

    public void setDocList(List<DocChooseModel> docList) {
        this.docList = docList;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
}
