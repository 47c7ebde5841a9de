/*
 * Gson fills updateToken from the JSON key of the same name; the class has no setter.
 */
package com.talrifen.model;

import com.google.gson.annotations.SerializedName;

public class UpdateTokenResponse extends ServiceBase {
    @SerializedName("updateToken")
    private String updateToken;

    public String getUpdateToken() {
        return updateToken;
    }
}
