/*
 * Response holding a page of records for an app and attribute. Each Record has an id, workflow and
 * permission flags, an assignee list and a list of Attributes; each Attribute is a labelled value
 * with a sequence and a data type. Records sort by recordid in descending order and Attributes by
 * sequence in ascending order, with unsequenced Attributes last. A DATETIME attribute reformats
 * its value on read for display.
 */
package com.talrifen.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecordListResponse extends ServiceBase {
    private String attributeName;
    private String app;
    /**
     * Declared as ArrayList, so the setter accepts only that concrete type. It stays null until
     * set.
     */
    private ArrayList<Record> recordList;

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

    public ArrayList<Record> getRecordList() {
        return recordList;
    }

    public void setRecordList(ArrayList<Record> recordList) {
        this.recordList = recordList;
    }

    /**
     * Java serialization of a Record also walks into its attributeList, and Attribute implements
     * Serializable so that step succeeds.
     */
    public static class Record implements Serializable, Comparable<Record> {
        /**
         * Expose with both flags false only takes effect if the Gson instance is built with
         * excludeFieldsWithoutExposeAnnotation. Under a default Gson this field is read and
         * written like any other.
         */
        @Expose(serialize = false, deserialize = false)
        private String attributeName;
        private String recordid;
        /**
         * Integer flags stay null when absent, so isInWorkflow must be null-checked before it is
         * unboxed.
         */
        private Integer isInWorkflow;
        private List<String> assignList;
        private List<Attribute> attributeList;
        /**
         * rtCanUpdate and rtCanDelete are stored as raw Integers but exposed as booleans by their
         * getters.
         */
        private Integer rtCanUpdate;
        private Integer rtCanDelete;
        /**
         * transient keeps insertSequence out of Java serialization, and Gson skips transient
         * fields by default, so the value exists only in memory.
         */
        private transient String insertSequence;
        private String timerStartDate;


        @Expose(serialize = false, deserialize = false)
        private String relation;

        public String getTimerStartDate() {
            return timerStartDate;
        }

        public void setTimerStartDate(String timerStartDate) {
            this.timerStartDate = timerStartDate;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public void setAttributeName(String attributeName) {
            this.attributeName = attributeName;
        }

        public String getRecordid() {
            return recordid;
        }

        public void setRecordid(String recordid) {
            this.recordid = recordid;
        }

        public Integer getIsInWorkflow() {
            return isInWorkflow;
        }

        public void setIsInWorkflow(Integer isInWorkflow) {
            this.isInWorkflow = isInWorkflow;
        }

        public List<String> getAssignList() {
            return assignList;
        }

        public void setAssignList(List<String> assignList) {
            this.assignList = assignList;
        }

        public List<Attribute> getAttributeList() {
            return attributeList;
        }

        public void setAttributeList(List<Attribute> attributeList) {
            this.attributeList = attributeList;
        }

        public boolean getRtCanDelete() {
            // True only for exactly 1; null, 0 or any other number gives false.
            return rtCanDelete != null && rtCanDelete == 1;
        }

        public void setRtCanDelete(final Integer rtCanDelete) {
            this.rtCanDelete = rtCanDelete;
        }

        public boolean getRtCanUpdate() {
            return rtCanUpdate != null && rtCanUpdate == 1;
        }

        public void setRtCanUpdate(final Integer rtCanUpdate) {
            this.rtCanUpdate = rtCanUpdate;
        }

        public String getInsertSequence() {
            return insertSequence;
        }

        public void setInsertSequence(String insertSequence) {
            this.insertSequence = insertSequence;
        }

        /**
         * Returns the same field as getRecordid.
         */
        public String getRecordId() {
            return recordid;
        }

        public String getRelation() {
            return relation;
        }

        /**
         * Returns this so a relation can be set inline on a record.
         */
        public Record setRelation(String relation) {
            this.relation = relation;
            return this;
        }

        /**
         * Equality uses recordid, isInWorkflow, assignList, attributeList, rtCanUpdate and
         * rtCanDelete. attributeName, relation, insertSequence and timerStartDate are ignored, so
         * two records that differ only in those fields are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Record record = (Record) o;

            if (recordid != null ? !recordid.equals(record.recordid) : record.recordid != null)
                return false;
            if (isInWorkflow != null ? !isInWorkflow.equals(record.isInWorkflow) : record.isInWorkflow != null)
                return false;
            if (assignList != null ? !assignList.equals(record.assignList) : record.assignList != null)
                return false;
            if (attributeList != null ? !attributeList.equals(record.attributeList) : record.attributeList != null)
                return false;
            if (rtCanUpdate != null ? !rtCanUpdate.equals(record.rtCanUpdate) : record.rtCanUpdate != null)
                return false;
            return rtCanDelete != null ? rtCanDelete.equals(record.rtCanDelete) : record.rtCanDelete == null;

        }

        @Override
        public int hashCode() {
            // Combines the same six fields as equals, in the same order and with 0 for null, so
            // equal records hash alike.
            int result = recordid != null ? recordid.hashCode() : 0;
            result = 31 * result + (isInWorkflow != null ? isInWorkflow.hashCode() : 0);
            result = 31 * result + (assignList != null ? assignList.hashCode() : 0);
            result = 31 * result + (attributeList != null ? attributeList.hashCode() : 0);
            result = 31 * result + (rtCanUpdate != null ? rtCanUpdate.hashCode() : 0);
            result = 31 * result + (rtCanDelete != null ? rtCanDelete.hashCode() : 0);
            return result;
        }

        @Override
        public int compareTo(Record another) {
            // The operands are swapped to give descending order: for recordids "A" and "B",
            // "B".compareTo("A") is positive, so A sorts after B. The comparison is lexicographic,
            // so "9" comes before "10". Both recordids must be non-null. Only recordid is
            // compared, so two records with the same id but different attributes compare as 0
            // while equals returns false.
            return another.recordid.compareTo(recordid);
        }

        @Override
        public String toString() {
            // Prints only attributeName and recordid.
            return "RelatedObjectChange{" +
                    "attributeName='" + attributeName + '\'' +
                    ", recordid='" + recordid + '\'' +
                    '}';
        }

        public static class Attribute implements Serializable, Comparable<Attribute> {
            private String label;
            private String attributeValue;
            private Integer sequence;
            private String isList;
            private String dataType;

            public String getDataType() {
                return dataType;
            }

            public void setDataType(String dataType) {
                this.dataType = dataType;
            }

            public String getAttributeValue() {
                // Datetimeler ekranda yil-ay-gun formatinda gorunmesin diye gun.ay.yil formatina cevrilir
                if(MaximoConstants.DATETIME.equals(dataType)) {
                    // Both formatters are created on each call, so no instance is shared between
                    // threads, and Locale.ENGLISH keeps parsing and digits independent of the
                    // device locale. Both use the default time zone, so the clock time is not
                    // shifted. A value ending in 14:05:09.123 shows as 14:05, losing the seconds
                    // and milliseconds.
                    SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                    SimpleDateFormat displayFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.ENGLISH);
                    try{
                        // The server pattern requires the milliseconds part. A value without it,
                        // any other unparseable value, or null makes parse throw, and the raw
                        // value is returned unchanged. parse reads from the start of the string
                        // and ignores any trailing text.
                        return displayFormat.format(serverFormat.parse(attributeValue));
                    } catch (Exception e) {
                        return attributeValue;
                    }
                }
                return attributeValue;
            }

            public void setAttributeValue(String attributeValue) {
                this.attributeValue = attributeValue;
            }

            public Integer getSequence() {
                return sequence;
            }

            public void setSequence(Integer sequence) {
                this.sequence = sequence;
            }

            public String getLabel() {
                return label;
            }

            public void setLabel(String label) {
                this.label = label;
            }

            public String getIsList() {
                return isList;
            }

            public void setIsList(String isList) {
                this.isList = isList;
            }

            @Override
            public int compareTo(Attribute another) {
                // An attribute without a sequence sorts after those with one.
                if (sequence == null || another.sequence == null)
                    return (sequence == null ? 1 : 0) - (another.sequence == null ? 1 : 0);

                // For sequences 3 and 7 this gives -4, so 3 sorts first. Two null sequences
                // compare as 0.
                return sequence - another.sequence;
            }

            /**
             * Compares all five fields, using the stored attributeValue rather than the
             * reformatted value returned by getAttributeValue.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Attribute attribute = (Attribute) o;

                if (label != null ? !label.equals(attribute.label) : attribute.label != null)
                    return false;
                if (attributeValue != null ? !attributeValue.equals(attribute.attributeValue) : attribute.attributeValue != null)
                    return false;
                if (sequence != null ? !sequence.equals(attribute.sequence) : attribute.sequence != null)
                    return false;
                if (isList != null ? !isList.equals(attribute.isList) : attribute.isList != null)
                    return false;
                return dataType != null ? dataType.equals(attribute.dataType) : attribute.dataType == null;

            }

            @Override
            public int hashCode() {
                // Hashes the same five fields as equals, with 0 for null, so equal attributes hash
                // alike.
                int result = label != null ? label.hashCode() : 0;
                result = 31 * result + (attributeValue != null ? attributeValue.hashCode() : 0);
                result = 31 * result + (sequence != null ? sequence.hashCode() : 0);
                result = 31 * result + (isList != null ? isList.hashCode() : 0);
                result = 31 * result + (dataType != null ? dataType.hashCode() : 0);
                return result;
            }
        }

    }
}
