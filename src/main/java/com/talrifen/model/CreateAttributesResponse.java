/*
 * Service response describing an app's attributes: the app name, the attribute list and the
 * related objects. Each Attribute carries one field's metadata, its current value and optional
 * lookup and filter column lists. The three nested types each order themselves by an integer
 * sequence. Attribute, LookUpField and FilterField are Serializable, while an attribute's updated
 * mark is kept out of both Java and Gson serialization.
 */
package com.talrifen.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CreateAttributesResponse extends ServiceBase {

    /**
     * appName names the app for the whole response, and each Attribute also carries its own app
     * field; nothing here checks that they match.
     */
    private String appName;
    /**
     * Both lists are null when the response carries none; nothing here replaces them with empty
     * lists.
     */
    private List<Attribute> attributeList;
    private List<RelatedObject> relatedObjectList;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<Attribute> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(List<Attribute> attributeList) {
        this.attributeList = attributeList;
    }

    public List<RelatedObject> getRelatedObjectList() {
        return relatedObjectList;
    }

    public void setRelatedObjectList(List<RelatedObject> relatedObjectList) {
        this.relatedObjectList = relatedObjectList;
    }

    /**
     * One attribute definition plus its current value. ClassItem.fetchChildren copies these fields
     * one by one through the accessors, so a new field is not carried into that copy unless it is
     * added there too.
     */
    public static class Attribute implements Comparable<Attribute>, Serializable {
        private String classificationId;
        private String classstructureid;
        private String mainTbName;
        private String app;
        private Integer attributeId;
        private String attributeName;
        private String attributeLabel;
        private String dataType;
        private Integer scale;
        private Integer maxInputSize;
        /**
         * isRequired, isReadonly, isHidden and isActive are Integer flags whose getters turn null
         * into 0. isBarkod and hasAffect are returned as stored and may be null.
         */
        private Integer isRequired;
        private Integer isReadonly;
        private Integer isHidden;
        private String dateRestrict;
        private String lookupType;
        /**
         * sequence drives compareTo; it is an Integer and may be null.
         */
        private Integer sequence;
        private Integer isActive;
        private Integer isBarkod;
        private String lastModifiedDate;
        private String lookupDomainId;
        /**
         * minSearchCharCount is kept as a String, not a number, so a caller must parse it before
         * comparing it with a length.
         */
        private String minSearchCharCount;
        private String searchOrList;
        /**
         * Getters return these lists as List, the same object and not a copy, while setters need
         * an ArrayList. A caller holding a plain List must wrap it first, as fetchChildren does.
         */
        private ArrayList<LookUpField> lookupFields;
        private ArrayList<FilterField> filterFields;
        /**
         * attributeValue holds the value as text whatever the dataType.
         */
        private String attributeValue;
        private Integer hasAffect;
        @Expose(deserialize = false, serialize = false)
        private transient Boolean isUpdated;
        /**
         * This is a primitive, so an absent value reads as false and getSpec never returns null.
         */
        private boolean spec;

        public String getClassificationId() {
            return classificationId;
        }

        public void setClassificationId(String classificationId) {
            this.classificationId = classificationId;
        }

        public String getClassstructureid() {
            return classstructureid;
        }

        public void setClassstructureid(String classstructureid) {
            this.classstructureid = classstructureid;
        }

        public String getApp() {
            return app;
        }

        public void setApp(String app) {
            this.app = app;
        }

        public String getMainTbName() {
            return mainTbName;
        }

        public void setMainTbName(String mainTbName) {
            this.mainTbName = mainTbName;
        }

        public Integer getAttributeId() {
            return attributeId;
        }

        public void setAttributeId(Integer attributeId) {
            this.attributeId = attributeId;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public void setAttributeName(String attributeName) {
            this.attributeName = attributeName;
        }

        public String getAttributeLabel() {
            return attributeLabel;
        }

        public void setAttributeLabel(String attributeLabel) {
            this.attributeLabel = attributeLabel;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }

        public Integer getScale() {
            return scale;
        }

        public void setScale(Integer scale) {
            this.scale = scale;
        }

        public Integer getMaxInputSize() {
            return maxInputSize;
        }

        public void setMaxInputSize(Integer maxInputSize) {
            this.maxInputSize = maxInputSize;
        }

        public Integer getIsRequired() {
            // Null reads as 0, so a copy made through this getter stores 0 rather than null.
            return isRequired == null ? 0 : isRequired;
        }

        public void setIsRequired(Integer isRequired) {
            this.isRequired = isRequired;
        }

        public String getDateRestrict() {
            return dateRestrict;
        }

        public void setDateRestrict(String dateRestrict) {
            this.dateRestrict = dateRestrict;
        }

        public Integer getSequence() {
            return sequence;
        }

        public void setSequence(Integer sequence) {
            this.sequence = sequence;
        }

        public Integer getIsActive() {
            return isActive == null ? 0 : isActive;
        }

        public void setIsActive(Integer isActive) {
            this.isActive = isActive;
        }

        public String getLastModifiedDate() {
            return lastModifiedDate;
        }

        public void setLastModifiedDate(String lastModifiedDate) {
            this.lastModifiedDate = lastModifiedDate;
        }

        public String getLookupDomainId() {
            return lookupDomainId;
        }

        public void setLookupDomainId(String lookupDomainId) {
            this.lookupDomainId = lookupDomainId;
        }

        public String getLookupType() {
            return lookupType;
        }

        public void setLookupType(String lookupType) {
            this.lookupType = lookupType;
        }

        public String getMinSearchCharCount() {
            return minSearchCharCount;
        }

        public void setMinSearchCharCount(String minSearchCharCount) {
            this.minSearchCharCount = minSearchCharCount;
        }

        public List<LookUpField> getLookupFields() {
            return lookupFields;
        }

        public void setLookupFields(ArrayList<LookUpField> lookupFields) {
            this.lookupFields = lookupFields;
        }

        public String getSearchOrList() {
            return searchOrList;
        }

        public void setSearchOrList(String searchOrList) {
            this.searchOrList = searchOrList;
        }

        public List<FilterField> getFilterFields() {
            return filterFields;
        }

        public void setFilterFields(ArrayList<FilterField> filterFields) {
            this.filterFields = filterFields;
        }

        public String getAttributeValue() {
            return attributeValue;
        }

        public void setAttributeValue(String attributeValue) {
            this.attributeValue = attributeValue;
        }

        public Integer getIsReadonly() {
            return isReadonly == null ? 0 : isReadonly;
        }

        public void setIsReadonly(Integer isReadonly) {
            this.isReadonly = isReadonly;
        }

        public Integer getIsHidden() {
            return isHidden == null ? 0 : isHidden;
        }

        public void setIsHidden(Integer isHidden) {
            this.isHidden = isHidden;
        }

        public Integer getIsBarkod() {
            return isBarkod;
        }

        public void setIsBarkod(Integer isBarkod) {
            this.isBarkod = isBarkod;
        }

        public Integer getHasAffect() {
            return hasAffect;
        }

        public void setHasAffect(Integer hasAffect) {
            this.hasAffect = hasAffect;
        }

        public Boolean getUpdated() {
            // A null mark is replaced with false on first read, so the getter never returns null
            // and the field is no longer null afterwards.
            if (isUpdated == null)
                isUpdated = false;
            return isUpdated;
        }

        public boolean getSpec() {
            return spec;
        }

        public void setSpec(boolean spec) {
            this.spec = spec;
        }

        public void setUpdated(Boolean updated) {
            isUpdated = updated;
        }

        /**
         * When both sequences are null the result is 1 - 1 = 0. When only this one is null it is 1
         * - 0 = 1, so this attribute sorts after the other.
         */
        @Override
        public int compareTo(Attribute other) {
            // An attribute without a sequence sorts after those with one.
            if (sequence == null || other.sequence == null)
                return (sequence == null ? 1 : 0) - (other.sequence == null ? 1 : 0);

            // Example: sequence 2 against 5 gives -3, so 2 sorts first.
            return sequence - other.sequence;
        }


        /**
         * One column of a lookup list, with its display name, search and select flags, and display
         * order.
         */
        public static class LookUpField implements Comparable<LookUpField>,
                Serializable {
            private String columnName;
            private String displayName;
            private Boolean searchable;
            private Boolean selectable;
            private Integer sequence;

            public String getColumnName() {
                return columnName;
            }

            public void setColumnName(String columnName) {
                this.columnName = columnName;
            }

            public String getDisplayName() {
                return displayName;
            }

            public void setDisplayName(String displayName) {
                this.displayName = displayName;
            }

            /**
             * searchable and selectable are Boolean and returned as stored, so either may be null.
             */
            public Boolean isSearchable() {
                return searchable;
            }

            public void setSearchable(Boolean searchable) {
                this.searchable = searchable;
            }

            public Boolean isSelectable() {
                return selectable;
            }

            public void setSelectable(Boolean selectable) {
                this.selectable = selectable;
            }

            public Integer getSequence() {
                return sequence;
            }

            public void setSequence(Integer sequence) {
                this.sequence = sequence;
            }

            @Override
            public int compareTo(LookUpField other) {
                // Unlike Attribute, a null sequence on either side compares equal to anything
                // instead of sorting last, so entries without a sequence are not pushed to the
                // end.
                if (sequence == null || other.sequence == null)
                    return 0;

                return sequence - other.sequence;
            }
        }

        /**
         * One filter column, with its display name, display order and a value.
         */
        public static class FilterField implements Comparable<FilterField>,
                Serializable {
            private String columnName;
            private String displayName;
            private Integer sequence;
            private String value;

            public String getColumnName() {
                return columnName;
            }

            public void setColumnName(String columnName) {
                this.columnName = columnName;
            }

            public String getDisplayName() {
                return displayName;
            }

            public void setDisplayName(String displayName) {
                this.displayName = displayName;
            }

            public Integer getSequence() {
                return sequence;
            }

            public void setSequence(Integer sequence) {
                this.sequence = sequence;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            @Override
            public int compareTo(FilterField other) {
                // Same rule as LookUpField: a null sequence on either side gives 0, otherwise the
                // result is the difference of the two sequences.
                if (sequence == null || other.sequence == null)
                    return 0;

                return sequence - other.sequence;
            }
        }
    }
}
