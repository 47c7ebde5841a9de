/*
 * Login result that adds the user's display name, title and a list of global variables to the
 * common service fields.
 */
package com.talrifen.model;

import java.util.List;

public class LoginResponse extends ServiceBase {

    // Kullaniciya ait bazi ozel konfigurasyon degiskenlerini iceren liste
    private List<User.Variable> globalVariables;

    /**
     * displayName and title have no default and stay null until they are set.
     */
    private String displayName;
    private String title;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<User.Variable> getGlobalVariables() {
        return globalVariables;
    }

    public void setGlobalVariables(List<User.Variable> globalVariables) {
        this.globalVariables = globalVariables;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * responseCode through sessionId are read directly as inherited fields, so ServiceBase must
     * keep them visible to subclasses. globalVariables prints through the list's own toString,
     * which calls each User.Variable's toString.
     */
    @Override
    public String toString() {
        return "LoginResponse{" +
                "displayName='" + displayName + '\'' +
                ", title='" + title + '\'' +
                ", globalVariables=" + globalVariables +
                "ServiceBase{" +
                "responseCode='" + responseCode + '\'' +
                ", responseMessage='" + responseMessage + '\'' +
                ", responseExplanation='" + responseExplanation + '\'' +
                ", accountStatus='" + accountStatus + '\'' +
                ", version='" + version + '\'' +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
