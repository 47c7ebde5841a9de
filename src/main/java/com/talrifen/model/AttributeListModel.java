/*
 * Describes one search attribute as Gson-mapped strings: its name, label, type settings, order and
 * one or two values. Setters return this for chaining.
 */
package com.talrifen.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * App keeps a list of these in its Serializable state, so this type implements Serializable too
 * and its fields must stay serializable.
 */
public class AttributeListModel implements Serializable{
    @SerializedName("attributeName")
    private String attributeName;
    @SerializedName("label")
    private String label;
    @SerializedName("maxType")
    private String maxType;
    @SerializedName("searchType")
    private String searchType;
    /**
     * sequence is kept as a String, so comparing it as it stands orders by text ("10" before "9"),
     * not by number.
     */
    @SerializedName("sequence")
    private String sequence;
    @SerializedName("value1")
    private String value1;
    @SerializedName("value2")
    private String value2;

    public String getLabel() {
        return label;
    }

    public AttributeListModel setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public AttributeListModel setAttributeName(String attributeName) {
        this.attributeName = attributeName;
        return this;
    }

    public String getMaxType() {
        return maxType;
    }

    public AttributeListModel setMaxType(String maxType) {
        this.maxType = maxType;
        return this;
    }

    public String getSequence() {
        return sequence;
    }

    public AttributeListModel setSequence(String sequence) {
        this.sequence = sequence;
        return this;
    }

    public String getSearchType() {
        return searchType;
    }

    public AttributeListModel setSearchType(String searchType) {
        this.searchType = searchType;
        return this;
    }

    public String getValue1() {
        return value1;
    }

    public AttributeListModel setValue1(String value1) {
        this.value1 = value1;
        return this;
    }

    public String getValue2() {
        return value2;
    }

    public AttributeListModel setValue2(String value2) {
        this.value2 = value2;
        return this;
    }
}
