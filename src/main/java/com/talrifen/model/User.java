/*
 * Holds the state of the current user: credentials, session id, display data, global variables and
 * working state for the current screen. getInstance keeps a single User on the
 * MaximobileApplication object and creates it on first use. setGlobalVariables also rebuilds a
 * name-to-value map, so getVariableMap reflects only the last list that was set. The two "current"
 * list getters create an empty list when none is set, so they never return null. firstLetters
 * derives initials from displayName.
 */
package com.talrifen.model;

import android.text.TextUtils;

import com.talrifen.MaximobileApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Informacie o uzivatelovi
 */

public class User {
    private String userid;
    private String password;
    private String sessionId;

    private List<Variable> globalVariables;
    private HashMap<String, String> variableMap;

    private String displayName;
    private String title;

    private boolean dontDeleteCurrDocs;

    private static int callcount;

    private String currBarcodeElementName;

    private DocChooseModel choosingDoc;

    /**
     * Starts at 0 for the instance made by getInstance; a User created directly with new keeps
     * null until it is set.
     */
    private Integer insertSequence;

    private static User instance;

    private List<RecordListResponse.Record> currRtLocalRecords;
    private List<RelatedObjectChange> currRtRelatedObjectChangesOverServiceRecords;

    /**
     * Reads the instance from the application object. When none is stored yet, it creates one,
     * sets insertSequence to 0 and stores it. The same stored object is then returned to every
     * later caller.
     */
    public static User getInstance() {
        if (MaximobileApplication.get().getUserInstance() == null) {
            synchronized (User.class) {
                MaximobileApplication.get().setUserInstance(new User());
                MaximobileApplication.get().getUserInstance().setInsertSequence(0);
            }
        }
        return MaximobileApplication.get().getUserInstance();

    }

    public String getCurrBarcodeElementName() {
        return currBarcodeElementName;
    }

    public void setCurrBarcodeElementName(String currBarcodeElementName) {
        this.currBarcodeElementName = currBarcodeElementName;
    }

    public Integer getInsertSequence() {
        return insertSequence;
    }

    public void setInsertSequence(Integer insertSequence) {
        this.insertSequence = insertSequence;
    }

    public DocChooseModel getChoosingDoc() {
        return choosingDoc;
    }

    public void setChoosingDoc(DocChooseModel choosingDoc) {
        this.choosingDoc = choosingDoc;
    }

    /**
     * Unlike the other getters, this never returns null: an unset userid comes back as an empty
     * string.
     */
    public String getUserid() {
        return userid == null ? "" : userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Variable> getGlobalVariables() {
        return globalVariables;
    }

    /**
     * Builds a fresh map from the list, so entries from an earlier list are dropped. When names
     * repeat, the later entry wins: [(a,1),(a,2)] maps a to 2. A null list throws in the loop
     * after both fields are already replaced.
     */
    public void setGlobalVariables(List<Variable> globalVariables) {
        this.globalVariables = globalVariables;

        variableMap = new HashMap<>();
        for (Variable variable : this.globalVariables) {
            variableMap.put(variable.getVariable(), variable.getValue());
        }
    }

    /**
     * Null until setGlobalVariables has run; the live map is returned, not a copy.
     */
    public HashMap<String, String> getVariableMap() {
        return variableMap;
    }

    /**
     * Creates and keeps an empty list on first read, so items a caller adds to the returned list
     * persist on this User.
     */
    public List<RecordListResponse.Record> getCurrRtLocalRecords() {
        if (currRtLocalRecords == null)
            currRtLocalRecords = new ArrayList<>();
        return currRtLocalRecords;
    }

    public void setCurrRtLocalRecords(List<RecordListResponse.Record> currRtLocalRecords) {
        this.currRtLocalRecords = currRtLocalRecords;
    }

    /**
     * Same lazy creation as getCurrRtLocalRecords.
     */
    public List<RelatedObjectChange> getCurrRtRelatedObjectChangesOverServiceRecords() {
        if (currRtRelatedObjectChangesOverServiceRecords == null)
            currRtRelatedObjectChangesOverServiceRecords = new ArrayList<>();
        return currRtRelatedObjectChangesOverServiceRecords;
    }

    public void setCurrRtRelatedObjectChangesOverServiceRecords(List<RelatedObjectChange> currRtRelatedObjectChangesOverServiceRecords) {
        this.currRtRelatedObjectChangesOverServiceRecords = currRtRelatedObjectChangesOverServiceRecords;
    }

    public boolean isDontDeleteCurrDocs() {
        return dontDeleteCurrDocs;
    }

    public void setDontDeleteCurrDocs(boolean dontDeleteCurrDocs) {
        this.dontDeleteCurrDocs = dontDeleteCurrDocs;
    }

    /**
     * Takes the first character of the first and the last space-separated word: "Jan Novak" gives
     * "JN", and a single word "Anna" gives "AA". A null or empty displayName gives an empty
     * string.
     */
    public String firstLetters() {

        if (!TextUtils.isEmpty(displayName)) {
            String words[] = displayName.split(" ");
            if (words != null && words.length > 0) {
                return words[0].charAt(0) + "" + words[words.length - 1].charAt(0);
            }
        }

        return "";
    }

    /**
     * One name/value pair from the global variable list; setGlobalVariables keys the map by
     * getVariable and stores getValue.
     */
    public static class Variable {
        private String value;
        private String variable;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getVariable() {
            return variable;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }
    }

}
