/*
 * Checks how WSResponse turns a server body, a Retrofit response or a thrown exception into a
 * success flag, a response code and a user-facing message. The tests run under Robolectric so that
 * the app's string resources resolve. Helpers build a LoginResponse body and read the expected
 * texts. Cases pair a LoginRequestDto with a plain Object to show where the kind of request
 * changes the message.
 */
package com.talrifen.service;

import com.talrifen.MaximobileApplication;
import com.talrifen.activity.R;
import com.talrifen.model.LoginResponse;
import com.talrifen.model.ServiceBase;
import com.talrifen.service.dto.LoginRequestDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WSResponseTest {

    /**
     * Either argument may be null; a null code is exercised as an unknown-code case.
     */
    private static ServiceBase body(String code, String explanation) {
        LoginResponse response = new LoginResponse();
        response.setResponseCode(code);
        response.setResponseExplanation(explanation);
        return response;
    }

    /**
     * Compares against the resource text rather than fixed wording, so the assertions survive
     * changes to the strings.
     */
    private static String text(int id) {
        return MaximobileApplication.get().getString(id);
    }

    @Test
    public void onlyTheServersSuccessCodeIsSuccess() {
        Object request = new Object();
        assertTrue(new WSResponse(request, body("2000", null)).isSuccess());
        assertFalse(new WSResponse(request, body("4444", null)).isSuccess());
        // Once the body is wrapped in Response.success, the code reported is the HTTP status
        // "200", not the body's "2000", so it is not success.
        assertFalse(new WSResponse(request, Response.success(body("2000", null))).isSuccess());
        assertEquals("200", new WSResponse(request, Response.success(body("2000", null))).getResponseCode());
        assertFalse(new WSResponse(request, (ServiceBase) null).isSuccess());
    }

    @Test
    public void codesMapToTheirMessages() {
        Object request = new Object();
        LoginRequestDto login = new LoginRequestDto("jdoe");
        // Account codes 4040, 4041, 4444 and 4050 are checked only with a login request.
        assertEquals(text(R.string.status_account_not_defined), new WSResponse(login, body("4040", null)).getErrorMessage());
        assertEquals(text(R.string.status_account_not_active), new WSResponse(login, body("4041", null)).getErrorMessage());
        assertEquals(text(R.string.status_account_invalid), new WSResponse(login, body("4444", null)).getErrorMessage());
        assertEquals(text(R.string.update_version), new WSResponse(login, body("4050", null)).getErrorMessage());
        // The three-digit "404" maps to service_exception, while "500", an unknown "9999" and a
        // null code all fall back to service_error_occured.
        assertEquals(text(R.string.service_exception), new WSResponse(request, body("404", null)).getErrorMessage());
        assertEquals(text(R.string.service_error_occured), new WSResponse(request, body("500", null)).getErrorMessage());
        assertEquals(text(R.string.service_error_occured), new WSResponse(request, body("9999", null)).getErrorMessage());
        assertEquals(text(R.string.service_error_occured), new WSResponse(request, body(null, null)).getErrorMessage());
    }

    @Test
    public void unauthorizedMeansAWrongPasswordAtSignInAndATimedOutSessionElsewhere() {
        ResponseBody empty = ResponseBody.create(MediaType.parse("application/json"), "");
        // A 401 carrying an empty JSON body, so only the status and the request kind decide the
        // message.
        HttpException unauthorized = new HttpException(Response.error(401, empty));
        assertEquals(text(R.string.status_account_invalid),
                new WSResponse(new LoginRequestDto("jdoe"), unauthorized).getErrorMessage());
        assertEquals(text(R.string.session_timeout), new WSResponse(new Object(), unauthorized).getErrorMessage());
    }

    @Test
    public void serverErrorShowsItsExplanationAndTimeoutsSayTheServiceIsUnavailable() {
        Object request = new Object();
        // Code 5000 shows the server's explanation verbatim; an empty explanation falls back to
        // the generic message.
        assertEquals("Record is locked", new WSResponse(request, body("5000", "Record is locked")).getErrorMessage());
        assertEquals(text(R.string.service_error_occured), new WSResponse(request, body("5000", "")).getErrorMessage());
        // A socket timeout gets the code "-1000" and service_unavailable, while a plain
        // IOException only gets the generic error.
        WSResponse timeout = new WSResponse(request, new SocketTimeoutException());
        assertEquals("-1000", timeout.getResponseCode());
        assertEquals(text(R.string.service_unavailable), timeout.getErrorMessage());
        assertEquals(text(R.string.service_error_occured), new WSResponse(request, new java.io.IOException()).getErrorMessage());
    }
}
