/*
 * Describes one attribute definition for update: its app and main table name, identity, label,
 * data type, input limits, flag values, lookup and filter settings and a current value. Every
 * setter returns this, so instances are built by chaining; the setters store arguments as given
 * and check nothing. It implements Serializable, but classstructureid is transient, so standard
 * Java serialization drops it and a deserialized copy has it null.
 */
package com.talrifen.model;

import java.io.Serializable;
import java.util.ArrayList;

public class UpdateAttr implements Serializable {

    private String app;
    private String mainTbName;

    /**
     * attributeId is an Integer, so null stands for an id not yet set; its setter sits after the
     * classificationId accessors rather than next to getAttributeId.
     */
    private Integer attributeId;
    private String classificationId;

    private String attributeName;
    private String attributeLabel;
    private String dataType;

    /**
     * Numeric settings are boxed Integers: any may be null, and unboxing a null one into an int
     * throws NullPointerException.
     */
    private Integer maxInputSize;
    private Integer scale;
    /**
     * isRequired, isActive and the other is/has fields below are Integers, not booleans, so their
     * meaning rests on the numbers callers store; no range is checked here.
     */
    private Integer isRequired;
    /**
     * dateRestrict and lastModifiedDate are plain Strings; no date format is parsed or enforced.
     */
    private String dateRestrict;
    private Integer sequence;
    private Integer isActive;
    private String lastModifiedDate;
    private String lookupType;

    /**
     * lookupDomainId is a String kept apart from the lookupFields list; nothing in this class ties
     * the two together.
     */
    private String lookupDomainId;

    /**
     * The lookup and filter lists are typed as concrete ArrayList of nested classes of
     * CreateAttributesResponse.Attribute, so callers must pass an ArrayList, not any other List.
     */
    private ArrayList<CreateAttributesResponse.Attribute.LookUpField> lookupFields;
    private String searchOrList;

    /**
     * Held as a String, unlike the Integer limits above, so numeric use needs parsing, and
     * Integer.parseInt throws NumberFormatException on non-digit text.
     */
    private String minSearchCharCount;
    private ArrayList<CreateAttributesResponse.Attribute.FilterField> filterFields;
    /**
     * Holds the value as text whatever dataType says; no conversion is done here.
     */
    private String attributeValue;
    private Integer isReadonly;
    private Integer isHidden;
    private Integer isBarkod;
    private Integer hasAffect;
    private Integer spec;
    /**
     * Marked transient, so standard Java serialization skips it and it lives only in the in-memory
     * object.
     */
    private transient String classstructureid;

    public String getApp() {
        return app;
    }

    public UpdateAttr setApp(String app) {
        this.app = app;
        return this;
    }

    public String getMainTbName() {
        return mainTbName;
    }

    public UpdateAttr setMainTbName(String mainTbName) {
        this.mainTbName = mainTbName;
        return this;
    }

    public Integer getAttributeId() {
        return attributeId;
    }

    public String getClassificationId() {
        return classificationId;
    }

    public UpdateAttr setClassificationId(String classificationId) {
        this.classificationId = classificationId;
        return this;
    }

    public UpdateAttr setAttributeId(Integer attributeId) {
        this.attributeId = attributeId;
        return this;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public UpdateAttr setAttributeName(String attributeName) {
        this.attributeName = attributeName;
        return this;
    }

    public String getAttributeLabel() {
        return attributeLabel;
    }

    public UpdateAttr setAttributeLabel(String attributeLabel) {
        this.attributeLabel = attributeLabel;
        return this;
    }

    public String getDataType() {
        return dataType;
    }

    public UpdateAttr setDataType(String dataType) {
        this.dataType = dataType;
        return this;
    }

    public Integer getMaxInputSize() {
        return maxInputSize;
    }

    public UpdateAttr setMaxInputSize(Integer maxInputSize) {
        this.maxInputSize = maxInputSize;
        return this;
    }

    public Integer getScale() {
        return scale;
    }

    public UpdateAttr setScale(Integer scale) {
        this.scale = scale;
        return this;
    }

    public Integer getIsRequired() {
        return isRequired;
    }

    public UpdateAttr setIsRequired(Integer isRequired) {
        this.isRequired = isRequired;
        return this;
    }

    public String getDateRestrict() {
        return dateRestrict;
    }

    public UpdateAttr setDateRestrict(String dateRestrict) {
        this.dateRestrict = dateRestrict;
        return this;
    }

    public Integer getSequence() {
        return sequence;
    }

    public UpdateAttr setSequence(Integer sequence) {
        this.sequence = sequence;
        return this;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public UpdateAttr setIsActive(Integer isActive) {
        this.isActive = isActive;
        return this;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public UpdateAttr setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
        return this;
    }

    public String getLookupType() {
        return lookupType;
    }

    public UpdateAttr setLookupType(String lookupType) {
        this.lookupType = lookupType;
        return this;
    }

    public String getLookupDomainId() {
        return lookupDomainId;
    }

    public UpdateAttr setLookupDomainId(String lookupDomainId) {
        this.lookupDomainId = lookupDomainId;
        return this;
    }

    public ArrayList<CreateAttributesResponse.Attribute.LookUpField> getLookupFields() {
        return lookupFields;
    }

    /**
     * Stores the given list reference itself, not a copy, so the caller and this object see each
     * other's later changes; setFilterFields behaves the same way.
     */
    public UpdateAttr setLookupFields(ArrayList<CreateAttributesResponse.Attribute.LookUpField> lookupFields) {
        this.lookupFields = lookupFields;
        return this;
    }

    public String getSearchOrList() {
        return searchOrList;
    }

    public UpdateAttr setSearchOrList(String searchOrList) {
        this.searchOrList = searchOrList;
        return this;
    }

    public String getMinSearchCharCount() {
        return minSearchCharCount;
    }

    public UpdateAttr setMinSearchCharCount(String minSearchCharCount) {
        this.minSearchCharCount = minSearchCharCount;
        return this;
    }

    public ArrayList<CreateAttributesResponse.Attribute.FilterField> getFilterFields() {
        return filterFields;
    }

    public UpdateAttr setFilterFields(ArrayList<CreateAttributesResponse.Attribute.FilterField> filterFields) {
        this.filterFields = filterFields;
        return this;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public UpdateAttr setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
        return this;
    }

    public Integer getIsReadonly() {
        return isReadonly;
    }

    public UpdateAttr setIsReadonly(Integer isReadonly) {
        this.isReadonly = isReadonly;
        return this;
    }

    public Integer getIsHidden() {
        return isHidden;
    }

    public UpdateAttr setIsHidden(Integer isHidden) {
        this.isHidden = isHidden;
        return this;
    }

    public Integer getIsBarkod() {
        return isBarkod;
    }

    public UpdateAttr setIsBarkod(Integer isBarkod) {
        this.isBarkod = isBarkod;
        return this;
    }

    public Integer getHasAffect() {
        return hasAffect;
    }

    public UpdateAttr setHasAffect(Integer hasAffect) {
        this.hasAffect = hasAffect;
        return this;
    }

    public Integer getSpec() {
        return spec;
    }

    public UpdateAttr setSpec(Integer spec) {
        this.spec = spec;
        return this;
    }

    public String getClassstructureid() {
        return classstructureid;
    }

    /**
     * Setting this value does not change the serialized form because the field is transient.
     */
    public UpdateAttr setClassstructureid(String classstructureid) {
        this.classstructureid = classstructureid;
        return this;
    }
}
