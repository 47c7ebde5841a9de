package com.talrifen.model;

/**
 * Common envelope of every web-service response: result code ("2000" = success), messages,
 * account status, version and session id.
 */
public class ServiceBase {

    // Protected so subclasses (LoginResponse.toString) can read them directly.
    protected String responseCode;
    protected String responseMessage;
    protected String responseExplanation;
    protected String accountStatus;
    protected String version;
    protected String sessionId;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getResponseExplanation() {
        return responseExplanation;
    }

    public void setResponseExplanation(String responseExplanation) {
        this.responseExplanation = responseExplanation;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
