/*
 * Client for the server's Semmaxmobile/webresources/app endpoints. Each call posts one JSON
 * request under the configured base URL and turns the JSON reply into a model object. The blocking
 * methods open an HttpURLConnection, add an Authorization header built from the User singleton,
 * write the body, check the status, read the whole reply and parse it with Gson. They return null
 * on I/O failure and throw AuthException on 401 or 500. The two static methods instead queue a
 * Volley request on one shared RequestQueue and report through an ICommonSuccess callback. Every
 * call reads the static base URL, the timeout and the User singleton's current values.
 */
package com.talrifen.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.talrifen.MaximobileApplication;
import com.talrifen.model.AlnDomainResponse;
import com.talrifen.model.AssetFiberSearchModel;
import com.talrifen.model.ClassStructureRequest;
import com.talrifen.model.ClassStructureResponse;
import com.talrifen.model.CreateAttributesResponse;
import com.talrifen.model.CreateRecordRequest;
import com.talrifen.model.CreateRecordResponse;
import com.talrifen.model.DocListRequest;
import com.talrifen.model.DocListResponse;
import com.talrifen.model.Encryptor;
import com.talrifen.model.NumericDomainsResponse;
import com.talrifen.model.RecordListResponse;
import com.talrifen.model.RtRecordListRequest;
import com.talrifen.model.RtRecordListResponse;
import com.talrifen.model.RtCreateAttributesRequest;
import com.talrifen.model.RtRouteAttributesRequest;
import com.talrifen.model.SaveRecordRequest;
import com.talrifen.model.SynonymDomainRequest;
import com.talrifen.model.SynonymDomainResponse;
import com.talrifen.model.TableDomainRequest;
import com.talrifen.model.TableDomainResponse;
import com.talrifen.model.UpdateAttributeResponse;
import com.talrifen.model.UpdateAttributesRequest;
import com.talrifen.model.UpdateAttributesRequestNew;
import com.talrifen.model.UpdateRecordRequest;
import com.talrifen.model.UpdateRecordResponse;
import com.talrifen.model.User;
import com.talrifen.model.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class WSHelper {

    /**
     * Read once when the class is first loaded and shared by every request. Endpoint paths are
     * appended with no separator, so the stored value has to end with a slash for a path such as
     * Semmaxmobile/webresources/app/vfasset to begin a new segment. It only changes through
     * updateServiceUrl.
     */
    private static String baseUrl = MaximobileApplication.get().serviceUrl();
    /**
     * In milliseconds, as both URLConnection timeouts and Volley's retry policy read it. 999999 ms
     * is just under 1000 seconds, about 16 minutes 40 seconds, allowed for connecting and again
     * for each blocking read.
     */
    private static int timeOut = 999999;

    /**
     * Handed out by getInstance. WSHelper declares no instance fields, so every instance method
     * works only from the static fields and the User singleton.
     */
    private static WSHelper instance;
    /**
     * Created lazily by requestQueue(Context) and then kept for the life of the process.
     */
    private static RequestQueue requestQueue;

    /**
     * Returns the shared WSHelper, constructing it when the field is still null. Later calls get
     * the same object back.
     */
    public static WSHelper getInstance(){
        if (instance == null)
            synchronized(WSHelper.class){
                instance = new WSHelper();
            }
        return instance;
    }

    /**
     * One queue, with its dispatcher threads, serves every Volley request of the app.
     */
    private static synchronized RequestQueue requestQueue(Context context) {
        // Built from the application context rather than the caller's context, so keeping it in a
        // static field does not hold on to an Activity. Because the method is synchronized on the
        // class, concurrent first calls still end up with a single queue.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * Re-reads the service address into the static field, so it affects later calls made through
     * any instance and both static Volley methods. A request that has already concatenated its URL
     * string keeps the old address.
     */
    public void updateServiceUrl(){
        baseUrl = MaximobileApplication.get().serviceUrl();
    }

    /**
     * Thrown by throwIfAuthFailure and declared by every blocking request method. It is a checked
     * exception that none of their catch blocks handle, so it always reaches the caller after the
     * finally block has closed the streams.
     */
    public static class AuthException extends Exception{

        /**
         * The message is the fixed text 401 even when the status that raised it was 500.
         */
        @Override
        public String getMessage() {
            return "401";
        }
    }

    // a server error (500) is treated like an authorization failure
    private static void throwIfAuthFailure(int statusCode) throws AuthException{
        // Only these two codes throw. Any other error status, such as 404, passes through. The
        // following getInputStream call then raises an IOException for codes of 400 and above, and
        // the caller's catch turns it into a null result. Codes below 400 go on to be read as the
        // response body.
        if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw new AuthException();
        else if(statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) throw new AuthException();
    }

    /**
     * Closes the reader and the writer independently, so an IOException while closing one is
     * printed and does not stop the other from being closed. Either may be null when the request
     * failed before that stream was opened.
     */
    private static void closeResource(BufferedReader br, DataOutputStream dos){
        if(br != null)
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        if(dos != null)
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Blocking POST to record/docs that serializes the request model with Gson and parses the
     * reply into a DocListResponse. Because it waits on the network, it has to run off Android's
     * main thread.
     */
    public DocListResponse listDocFiles(DocListRequest model) throws AuthException {

        Log.i("WSHELPER", "starting attributes");

        // Declared outside the try so the finally block can close whichever of the two streams
        // actually got opened.
        DataOutputStream wr = null;
        BufferedReader br = null;

        String docListURL = baseUrl + "Semmaxmobile/webresources/app/record/docs";
        try {

            // Fields marked @Expose(serialize = false) are left out of the request body and fields
            // without @Expose are included, as set up in createGson. Null fields are omitted
            // entirely.
            Gson gson = createGson();

            // new URL throws MalformedURLException when the concatenated string has no known
            // scheme, and the catch below turns that into a null result.
            URL url = new URL(docListURL);

            // openConnection only creates the connection object. Nothing goes over the network
            // until the output stream or the response code is requested further down.
            URLConnection con = url.openConnection();
            // Only HTTPS connections get the socket factory from Utils.createSSLContext. An http
            // base URL skips this block and uses the connection as opened. The later casts to
            // HttpURLConnection presume one of these two schemes.
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                // When the configured service host is not exactly the literal compared here, a
                // verifier is installed that hands every check to the platform default verifier.
                // When it matches, no verifier is set on this connection, and it keeps the one it
                // was created with.
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            // The header value is rebuilt from the User singleton's current user id and password
            // on every call. A credential change takes effect on the next request with no other
            // step.
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            // Content-Type declares the body as JSON, and Accept asks for JSON back, which the
            // Gson parse at the end depends on.
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // The same value bounds connecting and each individual read; see timeOut for the
            // arithmetic.
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            // Must be set before getOutputStream. HttpURLConnection refuses to hand out a request
            // body stream while doOutput is false and throws ProtocolException instead.
            con.setDoOutput(true);

            // Getting the output stream makes the connection, so an unreachable host surfaces here
            // as an IOException and the method returns null.
            wr = new DataOutputStream(con.getOutputStream());
            String json = gson.toJson(model);
            // Encoded explicitly as UTF-8, so non-ASCII characters in field values reach the
            // server as the same bytes whatever the device's settings.
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            // Pushes any buffered bytes to the connection before the status is requested.
            wr.flush();

            // The body has to be completely written first, because getResponseCode sends the
            // request and reads the status line, after which the output stream can no longer be
            // used. A 401 or 500 leaves the method here with AuthException.
            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            // With no charset given, InputStreamReader uses the platform default, which is UTF-8
            // on Android.
            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            // readLine drops line terminators, so a reply spread over several lines is joined into
            // one string. JSON allows whitespace between tokens and forbids raw newlines inside
            // strings, so the parsed result is the same.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished attributes");

            // An empty body makes Gson return null, so the caller gets null. Malformed JSON throws
            // Gson's unchecked JsonSyntaxException instead, which is not among the caught types
            // and reaches the caller.
            return gson.fromJson(sb.toString(), DocListResponse.class);
        } catch (MalformedURLException e) {
            // MalformedURLException and ProtocolException are both subclasses of IOException, so
            // these three catches behave alike. Each prints the trace and falls through to the
            // null return, so callers see any I/O failure, timeouts included, as null.
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path: the normal return of a parsed result, a caught I/O failure,
            // AuthException and any unchecked exception.
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished attributes");
        return null;
    }

    /**
     * Asynchronous counterpart of listDocFiles. It posts to the same endpoint through the shared
     * Volley queue and returns at once, and the outcome arrives later through success on the main
     * thread, where Volley delivers by default. The body values come from the arguments rather
     * than the User singleton. The declared JSONException can only come from building the body.
     */
    public static void takeAttachments(Context context, String app, String attributeName, String docType, String recordId, String sessionId, final ICommonSuccess success) throws JSONException {
        String url = baseUrl + "Semmaxmobile/webresources/app/record/docs";
        RequestQueue requestQueue = requestQueue(context);

        JSONObject obj = new JSONObject();
        // With Android's org.json, putting a null value removes the key. A null argument is
        // therefore left out of the body rather than sent as JSON null.
        obj.put("app", app);
        obj.put("sessionId", sessionId);
        obj.put("docType", docType);
        obj.put("recordId", recordId);
        obj.put("attributeName", attributeName);

        // Volley posts obj as the JSON body and parses the reply into a JSONObject before
        // onResponse runs.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The reply is used twice. Gson reads it into a DocListResponse for the
                    // document list, and the JSONObject is queried directly below to check for the
                    // docList key.
                    DocListResponse docListResponse = createGson().fromJson(response.toString(), DocListResponse.class);
                    // getString throws JSONException when the key is missing and otherwise returns
                    // the value, converted to text if needed. A reply without docList therefore
                    // goes to the catch block and is reported as a plain false.
                    if (response.getString("docList") != null) {
                        // On success the callback receives true and the list Gson parsed, not the
                        // raw JSON.
                        success.onResponse(true, docListResponse.getDocList());
                    } else {
                        success.onResponse(false, response);
                    }
                } catch (Exception e) {
                    try {
                        success.onResponse(false);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Timeouts after the retry, network failures and HTTP error statuses all arrive here.
            // Unlike the blocking methods, a 401 or 500 is reported as onResponse(false), not as
            // AuthException.
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    success.onResponse(false);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Accept-type", "application/json");
                headers.put("content-type", "application/json");
                headers.put("Authorization", Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword()));
                return headers;
            }
        };

        // DefaultRetryPolicy starts with timeOut as the socket timeout and allows one retry. With
        // the default backoff multiplier of 1, the retry's timeout grows by itself: 999999 +
        // 999999 × 1 = 1999998 ms. The retry resends the same POST body.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeOut, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding to the queue returns immediately. The request runs on one of the queue's network
        // threads, and the listeners are called back later.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Posts an asset search to vfasset through Volley. It sends the session id and user id from
     * the User singleton plus the search fields of model, and reports the parsed
     * RecordListResponse through the callback.
     */
    public static void assetFiberSearchRequest(Context context, AssetFiberSearchModel model, final ICommonSuccess success) throws JSONException {
        RequestQueue requestQueue = requestQueue(context);

        String url = baseUrl + "Semmaxmobile/webresources/app/vfasset";

        JSONObject obj = new JSONObject();
        // The session id and user id are read here, when the body is built at enqueue time. The
        // Authorization header is read later, at dispatch time.
        obj.put("sessionId", User.getInstance().getSessionId());
        obj.put("userid", User.getInstance().getUserid());
        obj.put("app", "ASSET"); // app is hardcoded ASSET
        // Search fields that the model leaves null are dropped from the body by org.json's put, so
        // the server only sees the criteria that were filled in.
        obj.put("assetnum", model.getAssetNum());
        obj.put("location", model.getLocation());
        obj.put("itemNum", model.getItemNum());
        obj.put("status", model.getStatus());
        obj.put("vfName", model.getName());
        obj.put("vfSurname", model.getSurname());
        obj.put("vfCity", model.getCity());
        obj.put("vfTown", model.getTown());
        obj.put("vfAddress", model.getAddress());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Parsed with the same Gson setup as the blocking methods, so fields marked
                    // @Expose(deserialize = false) keep their default values.
                    RecordListResponse recordListResponse = createGson().fromJson(response.toString(), RecordListResponse.class);
                    // The whole response goes to the callback either way, and only the flag
                    // depends on the size. Zero matches gives onResponse(false, response), and
                    // three matches gives onResponse(true, response). Only ParseException from the
                    // callback is caught here.
                    if (recordListResponse.getRecordList().size() > 0) {
                        success.onResponse(true, recordListResponse);
                    } else {
                        success.onResponse(false, recordListResponse);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Error statuses and transport failures give a single false with no response
                    // object, so the callback cannot inspect what the server said.
                    success.onResponse(false);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Accept-type", "application/json");
                headers.put("content-type", "application/json");
                headers.put("Authorization", Encryptor.createAuthHeader(User.getInstance().getUserid(), User.getInstance().getPassword()));
                return headers;
            }
        };
        // Same policy as takeAttachments: one retry, with its timeout grown to 1999998 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeOut, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Fetches the attribute list used to create a record in the given app. The body is assembled
     * by hand from app and the User singleton's session id and user id, and the returned attribute
     * list is sorted before it is handed back.
     */
    public CreateAttributesResponse attributes(String app) throws AuthException {

        Log.i("WSHELPER", "starting attributes");

        // Holds the parsed reply. The return inside the try hands it back, so the trailing return
        // null is reached only after a caught I/O failure.
        CreateAttributesResponse ret = null;
        DataOutputStream wr = null;
        BufferedReader br = null;

        // The attributes endpoints sit under app/attributes, while the rt variants below use
        // app/record/rtattributes.
        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/attributes/create";
        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                // This host comparison is repeated in every blocking method. Changing which hosts
                // get the delegating verifier means changing each copy.
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            // Values are concatenated into the JSON text without escaping, so they must not
            // contain a double quote or backslash for the body to stay valid JSON. A null becomes
            // the four letters null inside quotes. With app X, session S and user U the body is
            // {"app":"X","sessionId":"S","userid":"U"}.
            String json = "{\"app\":\"" + app +"\",\"sessionId\":\"" + User.getInstance()
                    .getSessionId() + "\",\"userid\":\"" + User.getInstance().getUserid() + "\"}";
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            // Gson maps the reply onto CreateAttributesResponse. Keys with no matching field are
            // ignored, and missing keys leave fields at their defaults.
            ret = gson.fromJson(sb.toString(), CreateAttributesResponse.class);
            // Collections.sort uses the natural ordering of the list's element type and reorders
            // the list inside the response object, so callers receive it already sorted.
            Collections.sort(ret.getAttributeList());

            Log.i("WSHELPER", "finished attributes");
            return ret;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished attributes");
        return null;
    }

    /**
     * Works like attributes but posts to rtattributes/create. The whole request model is
     * serialized by Gson instead of a hand-built body.
     */
    public CreateAttributesResponse rtCreateAttributes(RtCreateAttributesRequest model) throws AuthException {

        Log.i("WSHELPER", "starting rtCreateAttributes");

        CreateAttributesResponse ret = null;
        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/record/rtattributes/create";
        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            // Only non-null fields of model are written, so a null field is absent from the body
            // rather than present as null.
            String json = gson.toJson(model);
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            ret = gson.fromJson(sb.toString(), CreateAttributesResponse.class);
            // Sorted in place, as in attributes, so callers of both create-attribute methods see
            // the same order.
            Collections.sort(ret.getAttributeList());

            Log.i("WSHELPER", "finished rtCreateAttributes");
            return ret;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished rtCreateAttributes");
        return null;
    }

    /**
     * Fetches the route attributes for one record and attribute name in the given app. The reply
     * is sorted like the other attribute calls.
     */
    public CreateAttributesResponse routeAttributes(String app, String recordId, String attributeName) throws AuthException {

        Log.i("WSHELPER", "starting routeAttributes");

        CreateAttributesResponse ret = null;
        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/attributes/route";
        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            // Five fields concatenated without escaping, under the same quoting rule as
            // attributes. User U, session S, app X, recordId R and attributeName A give
            // {"userid":"U","sessionId":"S","app":"X","recordId":"R","attributeName":"A"}.
            String json = "{\"userid\":\"" + User.getInstance().getUserid()
                    + "\",\"sessionId\":\"" + User.getInstance().getSessionId()
                    + "\",\"app\":\"" + app + "\",\"recordId\":\"" + recordId + "\",\"attributeName\":\"" + attributeName + "\"}";
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            // Logs the raw reply body at info level under tag RESP before it is parsed.
            Log.i("RESP", sb.toString());

            ret = gson.fromJson(sb.toString(), CreateAttributesResponse.class);
            // The sort runs after logging, so the log shows the server's order and the caller gets
            // the natural order.
            Collections.sort(ret.getAttributeList());

            Log.i("WSHELPER", "finished routeAttributes");
            return ret;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished routeAttributes");
        return null;
    }

    /**
     * Translates the caller's UpdateAttributesRequest into an UpdateAttributesRequestNew for
     * attributes/update. After the reply is parsed and sorted, it hands both the original request
     * and the response to Utils.manipulateAttributes before returning.
     */
    public UpdateAttributeResponse updateAttributes(UpdateAttributesRequest model) throws AuthException {

        Log.i("WSHELPER", "starting updateAttributes");

        UpdateAttributeResponse ret = null;
        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/attributes/update";

        // Built before the try, so an exception from Utils.convertUpdateAttr or a getter is not
        // caught here. It reaches the caller before any connection is opened.
        UpdateAttributesRequestNew umodel = new UpdateAttributesRequestNew()
            .setApp(model.getApp())
            .setAttributeList(Utils.convertUpdateAttr(model.getAttributeList()))
            .setChangedAttributeName(model.getChangedAttributeName())
            .setChildTbName(model.getChildTbName())
            .setMainTbName(model.getMainTbName())
            .setParentAttributeList(model.getParentAttributeList())
            .setRecordId(model.getRecordId())
            .setRelation(model.getRelation())
            .setSessionId(model.getSessionId())
            .setUserid(model.getUserid());

        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());

            // The converted umodel is what goes over the wire; model itself is never serialized.
            String json = gson.toJson(umodel);
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            // A 401 or 500 skips Utils.manipulateAttributes entirely, since the exception leaves
            // before the reply is read.
            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            ret = gson.fromJson(sb.toString(), UpdateAttributeResponse.class);
            // Sorting happens first, so Utils.manipulateAttributes receives the response list
            // already in natural order.
            Collections.sort(ret.getAttributeList());

            // Gets the caller's original request together with the parsed response. Whatever it
            // changes in ret is what the caller receives.
            Utils.manipulateAttributes(model, ret);
            Log.i("WSHELPER", "finished updateAttributes");
            return ret;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished updateAttributes");
        return null;
    }

    /**
     * Sends model as it is to rtattributes/update/, without the conversion updateAttributes
     * applies. The reply is sorted but not passed through Utils.manipulateAttributes.
     */
    public UpdateAttributeResponse rtUpdateAttributes(UpdateAttributesRequest model) throws AuthException {

        Log.i("WSHELPER", "starting rtUpdateAttributes");

        UpdateAttributeResponse ret = null;
        DataOutputStream wr = null;
        BufferedReader br = null;

        // Unlike the sibling rtattributes paths, this one ends in a slash.
        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/record/rtattributes/update/";
        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            String json = gson.toJson(model);
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            // Logged before parsing, so the message appears even when the parse that follows
            // fails.
            Log.i("WSHELPER", "finished rtUpdateAttributes");

            ret = gson.fromJson(sb.toString(), UpdateAttributeResponse.class);
            Collections.sort(ret.getAttributeList());
            return ret;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished rtUpdateAttributes");
        return null;
    }

    /**
     * Route attributes for the rt endpoints, from a Gson-serialized RtRouteAttributesRequest. The
     * reply is read as a CreateAttributesResponse, the same type attributes and rtCreateAttributes
     * return, and sorted.
     */
    public CreateAttributesResponse rtRouteAttributes(RtRouteAttributesRequest model) throws AuthException {

        Log.i("WSHELPER", "starting rtRouteAttributes");

        CreateAttributesResponse ret = null;
        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/record/rtattributes/route";
        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            String json = gson.toJson(model);
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            ret = gson.fromJson(sb.toString(), CreateAttributesResponse.class);
            // A change to the element ordering of CreateAttributesResponse affects all four
            // methods that sort it here and in the methods above.
            Collections.sort(ret.getAttributeList());

            Log.i("WSHELPER", "finished rtRouteAttributes");
            return ret;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished rtRouteAttributes");
        return null;
    }

    /**
     * Fetches the domain identified by domainId from attribute/alnDomains. The body carries only
     * domainid and sessionId, with no user id.
     */
    public AlnDomainResponse alnDomains(String domainId) throws AuthException {

        Log.i("WSHELPER", "starting alnDomains");

        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/attribute/alnDomains";
        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            // The key is domainid in lowercase. With id D and session S the body is
            // {"domainid":"D","sessionId":"S"}, with values inserted unescaped.
            String json = "{\"domainid\":\"" + domainId + "\",\"sessionId\":\""
                    + User.getInstance().getSessionId() + "\"}";
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished alnDomains");

            // Returned exactly as parsed; no sorting or other processing is applied to domain
            // replies.
            return gson.fromJson(sb.toString(), AlnDomainResponse.class);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished alnDomains");
        return null;
    }

    /**
     * Same two-field body as alnDomains, posted to numericDomains and read into
     * NumericDomainsResponse.
     */
    public NumericDomainsResponse numericDomains(String domainId) throws AuthException {

        Log.i("WSHELPER", "starting numericDomains");

        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/attribute/numericDomains";
        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            String json = "{\"domainid\":\"" + domainId + "\",\"sessionId\":\""
                    + User.getInstance().getSessionId() + "\"}";
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            // Checked only after the body has been sent, as in every blocking call here.
            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished numericDomains");

            return gson.fromJson(sb.toString(), NumericDomainsResponse.class);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished numericDomains");
        return null;
    }

    /**
     * Differs from numericDomains only in the path. Both replies are read into the same
     * NumericDomainsResponse type, so a change to that class affects both methods.
     */
    public NumericDomainsResponse numericRangeDomains(String domainId) throws AuthException {

        Log.i("WSHELPER", "starting numericRangeDomains");

        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/attribute/numericRangeDomains";
        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            String json = "{\"domainid\":\"" + domainId + "\",\"sessionId\":\""
                    + User.getInstance().getSessionId() + "\"}";
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished numericRangeDomains");

            // Parsed into NumericDomainsResponse, the type numericDomains also uses.
            return gson.fromJson(sb.toString(), NumericDomainsResponse.class);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished numericRangeDomains");
        return null;
    }

    /**
     * Adds the app to the domainid and sessionId fields; with app X the body ends in ,"app":"X"}.
     * The overload below posts to the same path and parses the same response type.
     */
    public SynonymDomainResponse synonymDomains(String domainId, String app) throws AuthException {

        Log.i("WSHELPER", "starting synonymDomains");

        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/attribute/synonymDomains";
        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            String json = "{\"domainid\":\"" + domainId + "\",\"sessionId\":\""
                    + User.getInstance().getSessionId() + "\",\"app\":\"" + app + "\"}";
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished synonymDomains");

            return gson.fromJson(sb.toString(), SynonymDomainResponse.class);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished synonymDomains");
        return null;
    }

    /**
     * Serializes the whole SynonymDomainRequest, so the JSON keys come from that class's fields
     * rather than the fixed three of the other overload. Null fields are left out.
     */
    public SynonymDomainResponse synonymDomains(SynonymDomainRequest request) throws AuthException {

        Log.i("WSHELPER", "starting synonymDomains");

        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/attribute/synonymDomains";
        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            String json = gson.toJson(request);
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished synonymDomains");

            return gson.fromJson(sb.toString(), SynonymDomainResponse.class);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished synonymDomains");
        return null;
    }

    /**
     * Creates a record from model. It is the only blocking method that serializes with
     * createGsonSerializeNulls, so unset fields are sent as explicit JSON null.
     */
    public CreateRecordResponse createRecord(CreateRecordRequest model) throws AuthException {

        Log.i("WSHELPER", "finished createRecord");

        DataOutputStream wr = null;
        BufferedReader br = null;

        String recordURL = baseUrl + "Semmaxmobile/webresources/app/record/create";
        try {

            // serializeNulls affects only writing. Reading the CreateRecordResponse behaves as
            // with createGson. A null field f goes out as "f":null where the other methods would
            // omit it.
            Gson gson = createGsonSerializeNulls();

            URL url = new URL(recordURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());

            String json = gson.toJson(model);

            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished createRecord");

            // The same Gson reads the reply, and it honours the @Expose deserialize flags just as
            // createGson does.
            return gson.fromJson(sb.toString(), CreateRecordResponse.class);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished createRecord");
        return null;
    }

    /**
     * Posts the Gson-serialized UpdateRecordRequest to record/update. Null fields are omitted,
     * unlike in createRecord.
     */
    public UpdateRecordResponse updateRecord(UpdateRecordRequest model) throws AuthException {

        Log.i("WSHELPER", "starting updateRecord");

        DataOutputStream wr = null;
        BufferedReader br = null;

        String recordURL = baseUrl + "Semmaxmobile/webresources/app/record/update";
        try {

            Gson gson = createGson();

            URL url = new URL(recordURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            String json = gson.toJson(model);
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished updateRecord");

            // Returns the parsed UpdateRecordResponse, the same type saveRecord returns for
            // record/save.
            return gson.fromJson(sb.toString(), UpdateRecordResponse.class);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished updateRecord");
        return null;
    }

    /**
     * Copies the caller's UpdateRecordRequest into a SaveRecordRequest and posts it to
     * record/save. The reply is read as an UpdateRecordResponse.
     */
    public UpdateRecordResponse saveRecord(UpdateRecordRequest request) throws AuthException {

        Log.i("WSHELPER", "starting saveRecord");

        DataOutputStream wr = null;
        BufferedReader br = null;

        String recordURL = baseUrl + "Semmaxmobile/webresources/app/record/save";



        // Built before the try, so a failure while copying, such as a null request, propagates
        // directly without a connection being opened.
        SaveRecordRequest model = new SaveRecordRequest();
        // A null attribute list or related-object list is replaced by a new empty ArrayList, so
        // the body always carries those keys as [] instead of Gson dropping them. Nothing is
        // written back to request. Every other value is copied as is, so a null docList is still
        // omitted from the body.
        model.setActionid(request.getActionid())
        .setApp(request.getApp())
        .setAttributeList(request.getAttributeList() == null ? new ArrayList<>() : request.getAttributeList())
        .setDbRecordid(request.getDbRecordid())
        .setDocList(request.getDocList())
        .setRecordid(request.getRecordid())
        .setRelatedObjectList(request.getRelatedObjectList() == null ? new ArrayList<>() : request.getRelatedObjectList())
        .setSessionId(request.getSessionId())
        .setUpdateToken(request.getUpdateToken())
        .setUserid(request.getUserid())
        .setWfTransid(request.getWfTransid());

        try {

            Gson gson = createGson();

            URL url = new URL(recordURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            // Serializes the copy built above, not request.
            String json = gson.toJson(model);
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished saveRecord");

            return gson.fromJson(sb.toString(), UpdateRecordResponse.class);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished saveRecord");
        return null;
    }

    /**
     * Asks record/update/token for a token using only the session id and returns the updateToken
     * string from the reply. It returns null on I/O failure or when the reply lacks that key.
     */
    public String updateToken() throws AuthException {

        Log.i("WSHELPER", "starting updateToken");

        DataOutputStream wr = null;
        BufferedReader br = null;

        String tokenURL = baseUrl + "Semmaxmobile/webresources/app/record/update/token";
        try {

            createGson();

            URL url = new URL(tokenURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            // The whole body is the session id; with session S it is {"sessionId":"S"}.
            String json = "{\"sessionId\":\""
                    + User.getInstance().getSessionId() + "\"}";
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished updateToken");

            // Read with org.json instead of Gson. A body that is not a JSON object, or lacks
            // updateToken, throws JSONException, and a numeric token comes back as its text form.
            JSONObject obj = new JSONObject(sb.toString());
            return obj.getString("updateToken");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            // The only method that catches JSONException, because it is the only one that parses
            // the reply with org.json. A bad reply therefore becomes null like an I/O failure.
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished updateToken");
        return null;
    }

    /**
     * Fetches class structures for the given request. It first sets the model's userid from the
     * User singleton, then serializes and posts it.
     */
    public ClassStructureResponse classStructures(ClassStructureRequest model) throws AuthException {

        Log.i("WSHELPER", "starting classStructures");

        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/attribute/classstructures";

        // Overwrites whatever userid the caller put in model, and the caller's object keeps the
        // new value. This happens before the try, so it takes effect even if the request later
        // fails.
        model.setUserid(User.getInstance().getUserid());

        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            String json = gson.toJson(model);
            byte[] data = json.getBytes("UTF-8");
            // Logs the full request body at info level before sending.
            Log.i("tableDomains", new String(data));
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            Log.i("WSHELPER", "finished classStructures");

            return gson.fromJson(sb.toString(), ClassStructureResponse.class);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished classStructures");
        return null;
    }

    /**
     * Posts a TableDomainRequest and returns a TableDomainResponse whose entries are either lists
     * of strings or single strings. The choice is made by probing the reply before Gson reads it.
     */
    public TableDomainResponse tableDomains(TableDomainRequest model) throws AuthException {

        Log.i("WSHELPER", "starting tableDomains");

        TableDomainResponse ret = null;
        DataOutputStream wr = null;
        BufferedReader br = null;

        String attributesURL = baseUrl + "Semmaxmobile/webresources/app/attribute/tableDomains";

        try {

            Gson gson = createGson();

            URL url = new URL(attributesURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            String json = gson.toJson(model);
            byte[] data = json.getBytes("UTF-8");
            // The request body is logged at info level before sending, as in classStructures.
            Log.i("tableDomains", new String(data));
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            try{
                // entries are either lists of values or single values; probe the first one
                new JSONObject(sb.toString()).getJSONArray("tableDomainList").getJSONArray(0);
                Log.i("WSHELPER", "finished tableDomains");
                // The anonymous TypeToken subclass keeps the generic argument at runtime, which
                // Gson needs to build the entries; TableDomainResponse.class alone would not carry
                // it. For {"tableDomainList":[["a","b"],["c"]]} the probe succeeds and this branch
                // reads each entry as a List<String>.
                ret = gson.fromJson(sb.toString(), new TypeToken<TableDomainResponse<List<String>>>(){}.getType());
            } catch (JSONException e){
                Log.i("WSHELPER", "finished tableDomains");
                Log.i("WSHelper", "type check");
                // For {"tableDomainList":["a","c"]}, getJSONArray(0) throws and each entry is read
                // as a String. An empty list, a missing key or a body that is not a JSON object
                // also throws in the probe, so they all land here.
                ret = gson.fromJson(sb.toString(), new TypeToken<TableDomainResponse<String>>(){}.getType());
            }
            // Null only when Gson got an empty body. Both branches otherwise produce a
            // TableDomainResponse the caller has to treat according to its element type.
            return ret;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished tableDomains");
        return null;
    }

    /**
     * Fetches rtrecordlist for model and copies the request's relation onto the parsed response
     * before returning it.
     */
    public RtRecordListResponse rtRecordList(RtRecordListRequest model) throws AuthException {

        Log.i("WSHELPER", "starting rtRecordList");

        RtRecordListResponse ret = null;
        DataOutputStream wr = null;
        BufferedReader br = null;

        String recordListURL = baseUrl + "Semmaxmobile/webresources/app/record/rtrecordlist";

        try {

            Gson gson = createGson();

            URL url = new URL(recordListURL);

            URLConnection con = url.openConnection();
            if(con instanceof HttpsURLConnection)
            {
                HttpsURLConnection c = (HttpsURLConnection) con;
                c.setSSLSocketFactory(Utils.createSSLContext()
                        .getSocketFactory());
                if(!"nwcozumapp".equals(MaximobileApplication.get().serviceHost())){

                    c.setHostnameVerifier(new HostnameVerifier() {

                                @Override
                                public boolean verify(String arg0, SSLSession arg1) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
                                }
                            });
                }
            }

            ((HttpURLConnection) con).setRequestMethod("POST");
            con.setRequestProperty(
                    "Authorization",
                    Encryptor.createAuthHeader(User.getInstance()
                            .getUserid(), User.getInstance()
                            .getPassword()));
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setConnectTimeout(timeOut);
            con.setReadTimeout(timeOut);
            con.setDoOutput(true);

            wr = new DataOutputStream(con.getOutputStream());
            String json = gson.toJson(model);
            byte[] data = json.getBytes("UTF-8");
            wr.write(data);
            wr.flush();

            throwIfAuthFailure(((HttpURLConnection) con).getResponseCode());

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            // The reader is closed as soon as the body is read. The finally block closes it again,
            // which has no effect on a BufferedReader that is already closed.
            br.close();

            Log.i("WSHELPER", "finished rtRecordList");

            ret = gson.fromJson(sb.toString(), RtRecordListResponse.class);
            // The relation comes from the request, not from the reply, so the returned object
            // records the relation it was requested for.
            ret.setRelation(model.getRelation());
            return ret;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeResource(br, wr);
        }
        Log.i("WSHELPER", "finished rtRecordList");
        return null;
    }

    private static Gson createGson() {

        return new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                Expose expose = f.getAnnotation(Expose.class);
                // A field annotated @Expose(serialize = false) is left out of request bodies. A
                // bare @Expose, with both flags at their default true, changes nothing.
                return expose != null && !expose.serialize();
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                // No class is excluded as a whole, in either direction.
                return false;
            }
        }).addDeserializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                Expose expose = f.getAnnotation(Expose.class);
                // Likewise, @Expose(deserialize = false) keeps a field at its default value when a
                // reply is parsed, even if the JSON contains that key.
                return expose != null && !expose.deserialize();
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();
    }

    /**
     * Same exclusion strategies as createGson plus serializeNulls, so null fields appear in the
     * output as JSON null. It is an instance method, and createRecord is its only caller.
     */
    private Gson createGsonSerializeNulls() {

        return new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                Expose expose = f.getAnnotation(Expose.class);
                return expose != null && !expose.serialize();
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).addDeserializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                Expose expose = f.getAnnotation(Expose.class);
                return expose != null && !expose.deserialize();
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).serializeNulls().create();
    }

}
