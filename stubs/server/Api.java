// Part of the stand-in for the app's backend.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The endpoints: a router map from the path under /Semmaxmobile/webresources/ to a handler, the
 * access check every call passes first, and the handlers, which compute answers from the State.
 * To add an endpoint, write a handler and register it in the constructor.
 */
public class Api {

    public static final String SUCCESS = "2000";
    public static final String ERROR = "5000";

    /** Who may call an endpoint. */
    enum Access {
        /** A decryptable Authorization header (login checks the rest itself). */
        LOGIN,
        /** A header of an active user with the right password, and the body's session, if any, of that user. */
        SESSION
    }

    /** Computes the answer of one call. */
    interface Handler {
        Map<String, Object> answer(Call call);
    }

    /** An endpoint: its access rule and handler. */
    static final class Route {
        final Access access;
        final Handler handler;

        Route(Access access, Handler handler) {
            this.access = access;
            this.handler = handler;
        }
    }

    /** One request: its header credentials and JSON body, and who it was found to come from. */
    static final class Call {
        final Auth.Credentials credentials;
        /** Null when the body is not a JSON object. */
        final JsonObject body;
        State.User user;
        /** Null when the body names no session. */
        State.Session session;
        /** The scheme, host and port the call came to, for URLs in answers. */
        String origin;

        Call(Auth.Credentials credentials, JsonObject body) {
            this.credentials = credentials;
            this.body = body;
        }
    }

    private final State state;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    public Api(State state) {
        this.state = state;
        routes.put("login", new Route(Access.LOGIN, this::login));
        routes.put("apps", new Route(Access.SESSION, this::apps));
        routes.put("push/subscribe", new Route(Access.SESSION, this::subscribe));
        routes.put("push/unsubscribe", new Route(Access.SESSION, this::unsubscribe));
        new Forms(state).register(routes);
        routes.put("app/recordList", new Route(Access.SESSION, this::recordList));
        routes.put("app/searchResultRecordList", new Route(Access.SESSION, this::searchRecords));
        routes.put("app/record/timer", new Route(Access.SESSION, this::timer));
        routes.put("app/redfiber", new Route(Access.SESSION, call -> criteriaSearch(call, "REDFIBER")));
        routes.put("app/vfasset", new Route(Access.SESSION, call -> criteriaSearch(call, "ASSET")));
        routes.put("app/record/docs", new Route(Access.SESSION, this::docs));
        routes.put("app/record/file/uploadFile", new Route(Access.SESSION, this::uploadFile));
    }

    /** The endpoint for a path under /Semmaxmobile/webresources/ (no slashes around it), or null. */
    Route route(String path) {
        return routes.get(path);
    }

    /** Checks access, then answers; throws Auth.Unauthorized for a 401. */
    Map<String, Object> serve(Route route, Call call) {
        if (call.credentials == null) {
            throw new Auth.Unauthorized("Invalid authorization");
        }
        if (route.access == Access.SESSION) {
            State.User user = state.user(call.credentials.user);
            if (user == null || !user.isActive() || !user.password.equals(call.credentials.password)) {
                throw new Auth.Unauthorized("Invalid credentials");
            }
            call.user = user;
        }
        if (call.body == null) {
            return envelope(ERROR, "BAD_REQUEST", "The request body is not a JSON object");
        }
        if (route.access == Access.SESSION) {
            String bodyUser = Json.str(call.body, "userid");
            if (bodyUser != null && !bodyUser.equalsIgnoreCase(call.user.userid)) {
                throw new Auth.Unauthorized("User does not match the authorization");
            }
            String sessionId = Json.str(call.body, "sessionId");
            if (sessionId != null) {
                call.session = state.session(sessionId);
                if (call.session == null || !call.session.userid.equals(call.user.userid)) {
                    throw new Auth.Unauthorized("Session expired");
                }
            }
        }
        return route.handler.answer(call);
    }

    /** Checks the account and opens a session. */
    private Map<String, Object> login(Call call) {
        String userid = Json.str(call.body, "userid");
        if (userid == null || !userid.equalsIgnoreCase(call.credentials.user)) {
            return envelope("4444", "INVALID", "The user id does not match the authorization");
        }
        State.User user = state.user(userid);
        if (user == null) {
            return envelope("4040", "ACCOUNT_NOT_DEFINED", "No account " + userid);
        }
        if (!user.isActive()) {
            return envelope("4041", "ACCOUNT_NOT_ACTIVE", "Account " + user.userid + " is " + user.status);
        }
        if (!user.password.equals(call.credentials.password)) {
            return envelope("4444", "INVALID", "Wrong user id or password");
        }
        String appVersion = Json.str(call.body, "appVersion");
        if (olderThan(appVersion, state.config().minAppVersion)) {
            return envelope("4050", "FORCE_UPDATE", "Version " + state.config().minAppVersion + " or later is needed");
        }
        JsonObject device = new JsonObject();
        for (String key : new String[] {"appVersion", "platform", "deviceType", "deviceVersion", "clientHost"}) {
            device.addProperty(key, Json.str(call.body, key));
        }
        State.Session session = state.openSession(user, device);
        List<State.Variable> variables = user.globalVariables == null
                ? new ArrayList<State.Variable>() : user.globalVariables;
        Map<String, Object> out = envelope(SUCCESS, "OK", "");
        out.put("sessionId", session.id);
        out.put("accountStatus", "ACTIVE");
        out.put("version", state.config().version);
        out.put("displayName", user.displayName);
        out.put("title", user.title);
        out.put("globalVariables", variables);
        return out;
    }

    /** The user's apps with their assignment counts. */
    private Map<String, Object> apps(Call call) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.AppDef a : state.appsOf(call.user)) {
            Map<String, Object> app = new LinkedHashMap<>();
            app.put("app", a.app);
            app.put("description", a.description);
            app.put("assingCount", String.valueOf(state.assignedRecords(call.user.userid, a.app).size()));
            app.put("mainTbName", a.mainTbName);
            app.put("attributeName", a.attributeName);
            app.put("canCreate", Boolean.TRUE.equals(a.canCreate));
            app.put("canRoute", Boolean.TRUE.equals(a.canRoute));
            app.put("canSave", Boolean.TRUE.equals(a.canSave));
            app.put("changeStatusBased", Boolean.TRUE.equals(a.changeStatusBased)
                    && (a.routeGroups == null || call.user.groups == null || Collections.disjoint(a.routeGroups, call.user.groups)));
            app.put("changeStatusDomainId", a.changeStatusDomainId);
            app.put("changeStatusAttributeName", a.changeStatusAttributeName);
            app.put("hasTimer", Boolean.TRUE.equals(a.hasTimer));
            app.put("docs", a.docs == null ? new ArrayList<Object>() : a.docs);
            app.put("searchAttributeList", a.searchAttributeList == null ? new ArrayList<Object>() : a.searchAttributeList);
            list.add(app);
        }
        Map<String, Object> out = envelope(SUCCESS, "OK", "");
        out.put("appList", list);
        return out;
    }

    /** Keeps (userid, deviceId) ⇒ token. */
    private Map<String, Object> subscribe(Call call) {
        String token = Json.str(call.body, "token");
        if (token == null || token.isEmpty()) {
            return envelope(ERROR, "BAD_REQUEST", "token is required");
        }
        String deviceId = Json.str(call.body, "deviceId");
        JsonElement ios = Json.get(call.body, "ios");
        state.subscribe(call.user.userid, deviceId == null ? "" : deviceId, token,
                ios != null && ios.isJsonPrimitive() && "true".equalsIgnoreCase(ios.getAsString()),
                Json.str(call.body, "username"));
        return envelope(SUCCESS, "OK", "");
    }

    /** Drops the user's subscription for the body's deviceId, or all of the user's. */
    private Map<String, Object> unsubscribe(Call call) {
        int removed = state.unsubscribe(call.user.userid, Json.str(call.body, "deviceId"));
        Map<String, Object> out = envelope(SUCCESS, "OK", "");
        out.put("removed", removed);
        return out;
    }

    /** One page (pgnum from 0, pgsize records) of the MY_ASSIGNMENTS or MY_REQUESTS tab, newest first. */
    private Map<String, Object> recordList(Call call) {
        String app = Json.str(call.body, "app");
        String listType = Json.str(call.body, "listType");
        List<State.Record> records;
        if ("MY_ASSIGNMENTS".equals(listType)) {
            records = state.assignedRecords(call.user.userid, app);
        } else if ("MY_REQUESTS".equals(listType)) {
            records = state.requestedRecords(call.user.userid, app);
        } else {
            return envelope(ERROR, "BAD_REQUEST", "Unknown listType " + listType);
        }
        int page = intOr(Json.str(call.body, "pgnum"), 0);
        int size = intOr(Json.str(call.body, "pgsize"), 20);
        int from = Math.min(records.size(), Math.max(0, page) * size);
        return recordListAnswer(app, records.subList(from, Math.min(records.size(), from + size)), call.user.userid);
    }

    /** All records of the app whose search attribute (the first sent) matches value1. */
    private Map<String, Object> searchRecords(Call call) {
        String app = Json.str(call.body, "app");
        JsonElement list = Json.get(call.body, "searchAttributeList");
        JsonObject search = list != null && list.isJsonArray() && list.getAsJsonArray().size() > 0
                ? list.getAsJsonArray().get(0).getAsJsonObject() : new JsonObject();
        String attribute = Json.str(search, "attributeName");
        String value = Json.str(search, "value1");
        boolean numeric = "equal".equalsIgnoreCase(Json.str(search, "searchType"));
        List<State.Record> records = state.records(app, r -> r.values != null && value != null
                && matches(r.values.get(attribute), value.trim(), numeric));
        return recordListAnswer(app, records, call.user.userid);
    }

    /** "equal" compares numbers, "is" the text without regard to case. */
    private static boolean matches(String have, String want, boolean numeric) {
        if (have == null) {
            return false;
        }
        if (!numeric) {
            return have.equalsIgnoreCase(want);
        }
        try {
            return new BigDecimal(have).compareTo(new BigDecimal(want)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The app's records that match every non-empty criterion the body sends; each criterion
     * is a list attribute's "criterion" key in the seed. Text matches as a part, "exact" ones whole,
     * DATE ones take dd.MM.yyyy.
     */
    private Map<String, Object> criteriaSearch(Call call, String appCode) {
        State.AppDef app = state.app(appCode);
        List<State.Record> records = state.records(appCode, r -> {
            for (JsonElement e : app.listAttributes) {
                JsonObject a = e.getAsJsonObject();
                String criterion = Json.str(a, "criterion");
                String want = criterion == null ? null : Json.str(call.body, criterion);
                if (want == null || want.trim().isEmpty()) {
                    continue;
                }
                want = want.trim().toLowerCase(Locale.ROOT);
                String have = r.values == null ? null : r.values.get(Json.str(a, "attributeName"));
                have = have == null ? "" : have.toLowerCase(Locale.ROOT);
                boolean ok;
                if ("DATE".equals(Json.str(a, "dataType"))) {
                    String[] dmy = want.split("\\.");
                    ok = dmy.length == 3 && have.startsWith(dmy[2] + "-" + dmy[1] + "-" + dmy[0]);
                } else if (a.has("exact") && a.get("exact").getAsBoolean()) {
                    ok = have.equals(want);
                } else {
                    ok = have.contains(want);
                }
                if (!ok) {
                    return false;
                }
            }
            return true;
        });
        return recordListAnswer(appCode, records, call.user.userid);
    }

    /** STARTTIMER starts the user's timer on the record, STOPTIMER logs startDate to endDate and clears it. */
    private Map<String, Object> timer(Call call) {
        State.Record record = state.record(Json.str(call.body, "app"), Json.str(call.body, "recordId"));
        if (record == null) {
            return envelope(ERROR, "NOT_FOUND", "No record " + Json.str(call.body, "recordId"));
        }
        String operation = Json.str(call.body, "operation");
        if ("STARTTIMER".equals(operation)) {
            if (!state.startTimer(record, call.user.userid)) {
                return envelope(ERROR, "TIMER_RUNNING", "A timer is already running on record " + record.recordid);
            }
        } else if ("STOPTIMER".equals(operation)) {
            Date start = timerDate(Json.str(call.body, "startDate"));
            Date end = timerDate(Json.str(call.body, "endDate"));
            if (start == null || end == null) {
                return envelope(ERROR, "BAD_REQUEST", "Start and stop need dates as MM/dd/yyyy HH:mm:ss");
            }
            if (end.before(start)) {
                return envelope(ERROR, "STOP_BEFORE_START", "The stop time is before the start time");
            }
            if (!state.stopTimer(record, call.user.userid, start, end)) {
                return envelope(ERROR, "NO_TIMER", "No timer is running on record " + record.recordid);
            }
        } else {
            return envelope(ERROR, "BAD_REQUEST", "Unknown operation " + operation);
        }
        Map<String, Object> out = envelope(SUCCESS, "OK", "");
        out.put("dbRecordid", record.dbRecordid);
        return out;
    }

    /** The app's timer text (MM/dd/yyyy HH:mm:ss and a locale's AM/PM marker) read by its first 19 characters, or null. */
    private static Date timerDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
        format.setLenient(false);
        try {
            return text == null || text.length() < 19 ? null : format.parse(text.substring(0, 19));
        } catch (ParseException e) {
            return null;
        }
    }

    /** A RecordListResponse: the app, its key attribute and the records as the user sees them. */
    private Map<String, Object> recordListAnswer(String appCode, List<State.Record> records, String userid) {
        State.AppDef app = state.app(appCode);
        List<Map<String, Object>> list = new ArrayList<>();
        for (State.Record r : records) {
            List<Map<String, Object>> attributes = new ArrayList<>();
            for (JsonElement e : app.listAttributes) {
                JsonObject a = e.getAsJsonObject();
                Map<String, Object> attribute = new LinkedHashMap<>();
                attribute.put("label", Json.str(a, "label"));
                attribute.put("attributeValue", r.values == null ? null : r.values.get(Json.str(a, "attributeName")));
                attribute.put("sequence", a.get("sequence").getAsInt());
                attribute.put("isList", Json.str(a, "isList"));
                attribute.put("dataType", Json.str(a, "dataType"));
                attributes.add(attribute);
            }
            List<String> assigned = new ArrayList<>();
            for (String id : r.assignees == null ? new ArrayList<String>() : r.assignees) {
                State.User u = state.user(id);
                assigned.add(u == null ? id : u.displayName);
            }
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("recordid", r.recordid);
            record.put("isInWorkflow", r.isInWorkflow);
            record.put("assignList", assigned);
            record.put("attributeList", attributes);
            record.put("timerStartDate", state.timerStart(r, userid));
            list.add(record);
        }
        Map<String, Object> out = envelope(SUCCESS, "OK", "");
        out.put("app", appCode);
        out.put("attributeName", app == null ? null : app.attributeName);
        out.put("recordList", list);
        return out;
    }

    private static int intOr(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Where the records' documents are served: FILES + app/recordid/index/docName. */
    static final String FILES = "/Semmaxmobile/files/";

    /** The record's documents of the body's docType (all when absent), each with its download URL. */
    private Map<String, Object> docs(Call call) {
        String app = Json.str(call.body, "app");
        String recordId = Json.str(call.body, "recordId");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<Integer, JsonObject> e : state.docs(app, recordId, Json.str(call.body, "docType")).entrySet()) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("app", app);
            doc.put("docName", Json.str(e.getValue(), "docName"));
            doc.put("docType", Json.str(e.getValue(), "docType"));
            doc.put("url", call.origin + FILES + app + "/" + recordId + "/" + e.getKey() + "/" + Json.str(e.getValue(), "docName"));
            doc.put("changeDate", Json.str(e.getValue(), "changeDate"));
            list.add(doc);
        }
        Map<String, Object> out = envelope(SUCCESS, "OK", "");
        out.put("recordId", recordId);
        out.put("docList", list);
        return out;
    }

    /** Keeps the file under path/fileName until a create, update or save links it by that url. */
    private Map<String, Object> uploadFile(Call call) {
        String path = Json.str(call.body, "path");
        String fileName = Json.str(call.body, "fileName");
        String file = Json.str(call.body, "file");
        if (path == null || fileName == null || file == null) {
            return envelope(ERROR, "BAD_REQUEST", "file and path are required");
        }
        state.upload(call.user.userid, path + "/" + fileName, fileName, Base64.getDecoder().decode(file));
        return envelope(SUCCESS, "OK", "");
    }

    /** The content of the document a FILES path names, or null when it names none. */
    byte[] file(String path) {
        String[] p = path.startsWith(FILES) ? path.substring(FILES.length()).split("/") : new String[0];
        return p.length == 4 && p[2].matches("\\d+") ? state.docContent(p[0], p[1], Integer.parseInt(p[2])) : null;
    }

    /** The common response fields; responseCode is always present. */
    static Map<String, Object> envelope(String code, String message, String explanation) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("responseCode", code);
        out.put("responseMessage", message);
        out.put("responseExplanation", explanation);
        return out;
    }

    /** True when both are dotted numbers and version is lower than minimum. */
    static boolean olderThan(String version, String minimum) {
        if (version == null || version.isEmpty() || minimum == null) {
            return false;
        }
        String[] a = version.split("\\.");
        String[] b = minimum.split("\\.");
        try {
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
                int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
                if (x != y) {
                    return x < y;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    /** Tolerant reading of request bodies: keys match case-insensitively, the string "null" is null. */
    static final class Json {
        private Json() {
        }

        static JsonElement get(JsonObject o, String key) {
            JsonElement e = o.get(key);
            if (e == null) {
                for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(key)) {
                        e = entry.getValue();
                    }
                }
            }
            return e == null || e.isJsonNull() ? null : e;
        }

        static String str(JsonObject o, String key) {
            JsonElement e = get(o, key);
            if (e == null || !e.isJsonPrimitive() || "null".equals(e.getAsString())) {
                return null;
            }
            return e.getAsString();
        }
    }
}
