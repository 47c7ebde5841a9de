/*
 * Bundles a web-service request with what came back (a parsed ServiceBase, a raw Retrofit Response
 * or a Throwable) and reduces that outcome to one string code. isSuccess compares the code with
 * the app-level SUCCESS value. getErrorMessage first reports the failure to Bugsnag, then turns
 * the code, together with whether the request was a login, into a localized message. No shown
 * method changes the fields after construction.
 */
package com.talrifen.service;

import android.text.TextUtils;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.gson.Gson;
import com.talrifen.MaximobileApplication;
import com.talrifen.activity.R;
import com.talrifen.model.ServiceBase;
import com.talrifen.service.dto.LoginRequestDto;

import java.net.SocketTimeoutException;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Wraps a service request together with its outcome (a {@link com.talrifen.model.ServiceBase},
 * a raw Retrofit response or a failure) and the resulting response code.
 */

public class WSResponse {

    private Object request;
    /**
     * Holds a ServiceBase, a Response or a Throwable depending on the constructor used, or null;
     * getErrorMessage casts it to ServiceBase only for MAXIMO_ERROR.
     */
    private Object response;

    /**
     * Stays null when no outcome was given, or when a Throwable is neither an HttpException nor a
     * SocketTimeoutException; getErrorMessage then returns the generic error text.
     */
    private String responseCode;

    public WSResponse(Object request, ServiceBase response) {

        if (request != null) {
            this.request = request;
        }

        if (response != null) {
            this.response = response;
            responseCode = response.getResponseCode();
        }
    }

    /**
     * Takes the HTTP status as the code. A raw 200 becomes "200", which isSuccess does not match,
     * while 401, 404 or 500 reach their branches in getErrorMessage.
     */
    public WSResponse(Object request, Response response) {

        if (request != null) {
            this.request = request;
        }

        if (response != null) {
            this.response = response;
            responseCode = String.valueOf(response.code());
        }
    }

    /**
     * An HttpException contributes its HTTP status, just like a raw Response. A timeout gets the
     * TIME_OUT marker so it can be told apart from a server reply.
     */
    public WSResponse(Object request, Throwable throwable) {
        if (request != null) {
            this.request = request;
        }

        if (throwable != null) {
            response = throwable;
            if (throwable instanceof HttpException) {
                responseCode = String.valueOf(((HttpException) response).code());
            } else if (throwable instanceof SocketTimeoutException) {
                responseCode = TIME_OUT;
            }
        }
    }

    public boolean isSuccess() {
        return SUCCESS.equals(responseCode);
    }

    /**
     * Sends a warning-level Bugsnag event only when a request is known. For a login request only
     * the class name is used and the body stays out of the metadata, so credentials are not
     * reported. The grouping hash joins that label with the event context, so repeated failures of
     * one request type group together, and returning true lets the event be sent.
     */
    private void bugsnagNotifyFailure() {
        if (request != null) {
            Gson gson = new Gson();
            boolean hasCredentials = request instanceof LoginRequestDto;
            String requestLabel = hasCredentials ? request.getClass().getName() : String.valueOf(request);
            Bugsnag.notify(new Throwable("Service Failure"),
                    event -> {
                        event.setSeverity(Severity.WARNING);
                        event.setGroupingHash(requestLabel + " " + event.getContext());
                        if (!hasCredentials) {
                            event.addMetadata("Request Detail", "Request", gson.toJson(request));
                        }
                        event.addMetadata("Request Detail", "Response", gson.toJson(response));
                        return true;
                    });
        }

    }

    public String getResponseCode() {
        return responseCode;
    }

    /**
     * An Exception thrown while reporting is caught, so the message lookup still runs. Branch
     * order matters: a 401 on a non-login request means session timeout, a 401 on a login request
     * falls to the invalid-account branch, and a 401 with a null request gets the generic text.
     * For example, code "5000" returns the server's explanation when it is non-empty, otherwise
     * the generic error.
     */
    public String getErrorMessage() {

        try {
            //Notify
            bugsnagNotifyFailure();
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(responseCode)) {

            return MaximobileApplication.get().getString(R.string.service_error_occured);

        } else if (responseCode.equals(UN_AUTHORIZED) && request != null && !(request instanceof LoginRequestDto)) {

            return MaximobileApplication.get().getString(R.string.session_timeout);

        } else if (responseCode.equals(SERVICE_NOT_AVAILABLE)) {

            return MaximobileApplication.get().getString(R.string.service_exception);

        } else if (responseCode.equals(INTERNAL_SERVER_ERROR)) {

            return MaximobileApplication.get().getString(R.string.service_error_occured);
        } else if (responseCode.equals(ACCOUNT_NOT_DEFINED)) {

            return MaximobileApplication.get().getString(R.string.status_account_not_defined);

        } else if (responseCode.equals(ACCOUNT_LOCKED)) {

            return MaximobileApplication.get().getString(R.string.status_account_not_active);

        } else if (responseCode.equals(WRONG_USERNAME_PASSWORD)
                || (request != null && request instanceof LoginRequestDto && responseCode.equals(UN_AUTHORIZED))) {

            return MaximobileApplication.get().getString(R.string.status_account_invalid);

        } else if (responseCode.equals(FORCE_UPDATE)) {

            return MaximobileApplication.get().getString(R.string.update_version);

        } else if (responseCode.equals(MAXIMO_ERROR)) {

            if (response != null && !TextUtils.isEmpty(((ServiceBase) response).getResponseExplanation())) {
                return ((ServiceBase) response).getResponseExplanation();
            }

        } else if (responseCode.equals(TIME_OUT)) {
            return MaximobileApplication.get().getString(R.string.service_unavailable);
        }
        return MaximobileApplication.get().getString(R.string.service_error_occured);
    }

    private String getRequestJsonString() {
        if (request != null) {
            return new Gson().toJson(request);
        }
        return null;
    }

    private String getResponseJsonString() {
        if (response != null) {
            return new Gson().toJson(response);
        }
        return null;
    }

    /**
     * Codes are compared as strings, so body codes and HTTP statuses share one namespace. SUCCESS
     * is "2000", not HTTP 200.
     */
    public static final String SUCCESS = "2000";
    public static final String FORCE_UPDATE = "4050";
    public static final String UN_AUTHORIZED = "401";
    public static final String INTERNAL_SERVER_ERROR = "500";
    public static final String WRONG_USERNAME_PASSWORD = "4444";
    public static final String ACCOUNT_LOCKED = "4041";
    public static final String ACCOUNT_NOT_DEFINED = "4040";
    public static final String SERVICE_NOT_AVAILABLE = "404";
    /**
     * Negative, so it cannot collide with a server or HTTP code; only the Throwable constructor
     * sets it.
     */
    public static final String TIME_OUT = "-1000";
    public static final String MAXIMO_ERROR = "5000";
}
