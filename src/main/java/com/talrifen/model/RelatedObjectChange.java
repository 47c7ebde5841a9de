/*
 * Mutable, serializable bean for one change to a related object: an attribute name and value with
 * its dataType, an operationType, the childTbName and childTbAtributeName it targets, a relation,
 * a recordid, an insertSequence and a display label. All fields are free-form Strings filled
 * through plain setters, and nothing checks them against each other or against the operation
 * constants. equals and hashCode give value semantics over nine fields and deliberately leave out
 * label, so instances can be deduplicated in hash-based collections. toString prints the same nine
 * fields.
 */
package com.talrifen.model;

import java.io.Serializable;

public class RelatedObjectChange implements Serializable{
    private String attributeName;
    private String attributeValue;
    private String childTbAtributeName;
    private String childTbName;
    private String dataType;
    private String insertSequence;
    private String operationType;
    private String relation;
    private String recordid;
    /**
     * Not read by equals, hashCode or toString, so two changes that differ only in label compare
     * equal and collapse to one entry in a HashSet or HashMap key.
     */
    private String label;

    /**
     * The three operation constants are plain Strings; setOperationType accepts any value, so only
     * callers keep operationType within this set, and comparisons must use equals rather than ==.
     */
    public static final String OPERATION_UPDATE = "UPDATE";
    public static final String OPERATION_INSERT = "INSERT";
    public static final String OPERATION_DELETE = "DELETE";

    /**
     * Every field starts null, and equals and hashCode treat null as a legitimate value rather
     * than an error.
     */
    public RelatedObjectChange() {
    }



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

    public String getChildTbAtributeName() {
        return childTbAtributeName;
    }

    public void setChildTbAtributeName(String childTbAtributeName) {
        this.childTbAtributeName = childTbAtributeName;
    }

    public String getChildTbName() {
        return childTbName;
    }

    public void setChildTbName(String childTbName) {
        this.childTbName = childTbName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getInsertSequence() {
        return insertSequence;
    }

    public void setInsertSequence(String insertSequence) {
        this.insertSequence = insertSequence;
    }

    public String getOperationType() {
        return operationType;
    }

    /**
     * Stores the value unchecked, so a misspelled or lower-case operation is kept as given and
     * will not equal OPERATION_UPDATE and its siblings.
     */
    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getRecordid() {
        return recordid;
    }

    public void setRecordid(String recordid) {
        this.recordid = recordid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison instead of instanceof means an instance of a subclass never equals a
        // plain RelatedObjectChange even with identical fields, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        RelatedObjectChange that = (RelatedObjectChange) o;

        // Each field is compared null-safely: both null counts as a match, exactly one null as a
        // mismatch, otherwise String.equals decides; the first differing field ends the
        // comparison.
        if (attributeName != null ? !attributeName.equals(that.attributeName) : that.attributeName != null)
            return false;
        if (attributeValue != null ? !attributeValue.equals(that.attributeValue) : that.attributeValue != null)
            return false;
        if (dataType != null ? !dataType.equals(that.dataType) : that.dataType != null)
            return false;
        if (operationType != null ? !operationType.equals(that.operationType) : that.operationType != null)
            return false;
        if (childTbName != null ? !childTbName.equals(that.childTbName) : that.childTbName != null)
            return false;
        if (relation != null ? !relation.equals(that.relation) : that.relation != null)
            return false;
        if (recordid != null ? !recordid.equals(that.recordid) : that.recordid != null)
            return false;
        if (insertSequence != null ? !insertSequence.equals(that.insertSequence) : that.insertSequence != null)
            return false;

        // The last field's comparison is returned directly, so reaching this line means the other
        // eight fields already matched.
        return childTbAtributeName != null ? childTbAtributeName.equals(that.childTbAtributeName) : that.childTbAtributeName == null;

    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals, so equal objects always get equal hashes; a null
        // field contributes 0, so an instance with every field null hashes to 0.
        int result = attributeName != null ? attributeName.hashCode() : 0;
        // Multiplying by 31 before each addition makes field order matter, so swapping two values
        // between fields usually changes the hash; int overflow simply wraps, which is acceptable
        // for hashing.
        result = 31 * result + (attributeValue != null ? attributeValue.hashCode() : 0);
        result = 31 * result + (dataType != null ? dataType.hashCode() : 0);
        result = 31 * result + (operationType != null ? operationType.hashCode() : 0);
        result = 31 * result + (childTbName != null ? childTbName.hashCode() : 0);
        result = 31 * result + (relation != null ? relation.hashCode() : 0);
        result = 31 * result + (recordid != null ? recordid.hashCode() : 0);
        result = 31 * result + (insertSequence != null ? insertSequence.hashCode() : 0);
        result = 31 * result + (childTbAtributeName != null ? childTbAtributeName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // label is omitted here too, so two logged changes can print identically even when their
        // labels differ.
        return "RelatedObjectChange{" +
                "attributeName='" + attributeName + '\'' +
                ", attributeValue='" + attributeValue + '\'' +
                ", dataType='" + dataType + '\'' +
                ", operationType='" + operationType + '\'' +
                ", childTbName='" + childTbName + '\'' +
                ", relation='" + relation + '\'' +
                ", recordid='" + recordid + '\'' +
                ", insertSequence='" + insertSequence + '\'' +
                ", childTbAtributeName='" + childTbAtributeName + '\'' +
                '}';
    }
}
