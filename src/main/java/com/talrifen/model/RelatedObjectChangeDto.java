/*
 * Serializable carrier with the same nine change fields as RelatedObjectChange but no label, used
 * as the element type of SaveRecordRequest's related-object list. Every setter returns this, so an
 * instance can be built and filled in one chained expression. It does not override equals or
 * hashCode, so two instances are equal only when they are the same object, unlike
 * RelatedObjectChange.
 */
package com.talrifen.model;

import java.io.Serializable;

public class RelatedObjectChangeDto implements Serializable {
    private String attributeName;
    private String attributeValue;
    private String dataType;
    private String operationType;
    private String childTbName;
    private String relation;
    private String recordid;
    private String insertSequence;
    private String childTbAtributeName;

    /**
     * Same values as the constants in RelatedObjectChange, so an operationType copied between the
     * two classes still matches either set.
     */
    public static final String OPERATION_UPDATE = "UPDATE";
    public static final String OPERATION_INSERT = "INSERT";
    public static final String OPERATION_DELETE = "DELETE";

    public RelatedObjectChangeDto() {
    }

    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Returns this for chaining, e.g. new
     * RelatedObjectChangeDto().setAttributeName(n).setOperationType(OPERATION_INSERT) yields the
     * same instance with both fields set.
     */
    public RelatedObjectChangeDto setAttributeName(String attributeName) {
        this.attributeName = attributeName;
        return this;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public RelatedObjectChangeDto setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
        return this;
    }

    public String getDataType() {
        return dataType;
    }

    public RelatedObjectChangeDto setDataType(String dataType) {
        this.dataType = dataType;
        return this;
    }

    public String getOperationType() {
        return operationType;
    }

    public RelatedObjectChangeDto setOperationType(String operationType) {
        this.operationType = operationType;
        return this;
    }

    public String getChildTbName() {
        return childTbName;
    }

    public RelatedObjectChangeDto setChildTbName(String childTbName) {
        this.childTbName = childTbName;
        return this;
    }

    public String getRelation() {
        return relation;
    }

    public RelatedObjectChangeDto setRelation(String relation) {
        this.relation = relation;
        return this;
    }

    public String getRecordid() {
        return recordid;
    }

    public RelatedObjectChangeDto setRecordid(String recordid) {
        this.recordid = recordid;
        return this;
    }

    public String getInsertSequence() {
        return insertSequence;
    }

    public RelatedObjectChangeDto setInsertSequence(String insertSequence) {
        this.insertSequence = insertSequence;
        return this;
    }

    public String getChildTbAtributeName() {
        return childTbAtributeName;
    }

    public RelatedObjectChangeDto setChildTbAtributeName(String childTbAtributeName) {
        this.childTbAtributeName = childTbAtributeName;
        return this;
    }
}
