package com.talrifen.model;

import java.util.List;

/**
 * Request body of a TABLE-domain lookup: the attribute and its domain, lookup fields, the filter
 * values chosen so far, the filter column or search text, and the form's attributes.
 */
public class TableDomainRequest {

    private String app;
    private String attributename;
    private String domainid;
    private String userid;
    private String sessionId;
    private List<CreateAttributesResponse.Attribute.LookUpField> lookupFields;
    private int spec;
    private List<FilterValue> filterValues;
    private String filterAttributename;
    private String searchString;
    private List<CreateAttributesResponse.Attribute> attributeList;
    private List<CreateAttributesResponse.Attribute> parentAttributeList;
    private String parentRecordId;
    private String mainTbName;
    private String childTbName;
    private String relation;

    public void setApp(String app) {
        this.app = app;
    }

    public void setAttributename(String attributename) {
        this.attributename = attributename;
    }

    public void setDomainid(String domainid) {
        this.domainid = domainid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLookupFields(List<CreateAttributesResponse.Attribute.LookUpField> lookupFields) {
        this.lookupFields = lookupFields;
    }

    public void setSpec(int spec) {
        this.spec = spec;
    }

    public List<FilterValue> getFilterValues() {
        return filterValues;
    }

    /**
     * Takes any list because the screens pass a fresh empty ArrayList<String> or ArrayList<Object>;
     * TableDomainController then clears it and fills it with FilterValue objects only.
     */
    @SuppressWarnings("unchecked")
    public void setFilterValues(List<?> filterValues) {
        this.filterValues = (List<FilterValue>) filterValues;
    }

    public void setFilterAttributename(String filterAttributename) {
        this.filterAttributename = filterAttributename;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public void setAttributeList(List<CreateAttributesResponse.Attribute> attributeList) {
        this.attributeList = attributeList;
    }

    public void setParentAttributeList(List<CreateAttributesResponse.Attribute> parentAttributeList) {
        this.parentAttributeList = parentAttributeList;
    }

    public void setParentRecordId(String parentRecordId) {
        this.parentRecordId = parentRecordId;
    }

    public void setMainTbName(String mainTbName) {
        this.mainTbName = mainTbName;
    }

    public void setChildTbName(String childTbName) {
        this.childTbName = childTbName;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    /**
     * One (column, value) filter chosen on an earlier filter step.
     */
    public static class FilterValue {

        private String columnName;
        private String value;

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
