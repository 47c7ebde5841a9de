/*
 * Describes an object related to an app: the main and child table names, the relation, a label,
 * two Integer flags and a sequence. Comparable orders these by sequence, and Serializable lets
 * Java serialization store them.
 */
package com.talrifen.model;

import java.io.Serializable;

public class RelatedObject implements Comparable<RelatedObject>, Serializable {
    private String app;
    private String childTbName;
    /**
     * canInsert and canCreate are returned as raw Integers, unlike Record's boolean permission
     * getters. Callers decide how to read them and must handle null.
     */
    private Integer canInsert;
    private Integer canCreate;
    private String label;
    private String mainTbName;
    private String relation;
    private Integer sequence;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getChildTbName() {
        return childTbName;
    }

    public void setChildTbName(String childTbName) {
        this.childTbName = childTbName;
    }

    public Integer getCanInsert() {
        return canInsert;
    }

    public void setCanInsert(Integer canInsert) {
        this.canInsert = canInsert;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMainTbName() {
        return mainTbName;
    }

    public void setMainTbName(String mainTbName) {
        this.mainTbName = mainTbName;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Integer getCanCreate() {
        return canCreate;
    }

    public void setCanCreate(Integer canCreate) {
        this.canCreate = canCreate;
    }

    @Override
    public int compareTo(RelatedObject another) {
        // Orders by ascending sequence, so 2 sorts before 5. Both objects need a non-null
        // sequence, because Integer.compareTo is called on one and unboxes the other.
        return sequence.compareTo(another.sequence);
    }
}
