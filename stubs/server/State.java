// Part of the stand-in for the app's backend.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Everything the server holds, in memory: the seed (users, apps, records, domains) loaded from
 * seed.json, plus the sessions and push subscriptions made while it runs. Methods that read or
 * change mutable state are synchronized on this object.
 */
public class State {

    private final Seed seed;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** userid ⇒ (deviceId ⇒ subscription), most recently subscribed device last. */
    private final Map<String, LinkedHashMap<String, Subscription>> subscriptions = new HashMap<>();
    /** Worked time logged by stopped timers, oldest first. */
    private final List<TimeEntry> timeEntries = new ArrayList<>();
    /** Uploaded files no record links yet: upload url (path/fileName) ⇒ document. */
    private final Map<String, JsonObject> uploads = new HashMap<>();

    public State(String seedPath) {
        try (Reader in = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read seed " + seedPath, e);
        }
        if (seed == null || seed.users == null || seed.apps == null || seed.records == null) {
            throw new IllegalArgumentException("seed " + seedPath + " needs users, apps and records");
        }
        if (seed.config == null) {
            seed.config = new Config();
        }
        for (User u : seed.users) {
            if (users.put(key(u.userid), u) != null) {
                throw new IllegalArgumentException("duplicate user " + u.userid);
            }
        }
        addRoutineChecks();
    }

    /** SR 1007-1030: field work assigned to jdoe, so that My assignments holds more than a page of 20. */
    private void addRoutineChecks() {
        for (int n = 1007; n <= 1030; n++) {
            Record r = new Record();
            r.app = "SR";
            r.recordid = String.valueOf(n);
            r.dbRecordid = 50000 + n;
            r.createdBy = "asmith";
            r.createdAt = String.format("2024-03-%02d 08:00:00", n - 999);
            r.isInWorkflow = 1;
            r.wfNode = "FIELD";
            r.assignees = new ArrayList<>(Collections.singletonList("jdoe"));
            r.values = new HashMap<>();
            r.values.put("TICKETID", r.recordid);
            r.values.put("DESCRIPTION", "Routine check " + n);
            r.values.put("STATUS", "INPRG");
            r.values.put("CATEGORY", "HVAC");
            r.values.put("PRIORITY", "3");
            r.values.put("LOCATION", "BR100");
            r.values.put("REPORTDATE", r.createdAt + ".000");
            r.values.put("URGENT", "0");
            seed.records.add(r);
        }
    }

    public Config config() {
        return seed.config;
    }

    /** The seed itself, which the form and record-writing endpoints (Forms) read and change under this object's lock. */
    Seed seed() {
        return seed;
    }

    /** Case-insensitive user lookup; null when unknown. */
    public User user(String userid) {
        return userid == null ? null : users.get(key(userid));
    }

    /** The seed's apps this user may see, in seed order. */
    public List<AppDef> appsOf(User user) {
        List<AppDef> list = new ArrayList<>();
        for (AppDef a : seed.apps) {
            if (user.apps != null && user.apps.contains(a.app)) {
                list.add(a);
            }
        }
        return list;
    }

    /** MY_ASSIGNMENTS: records of the app in workflow and assigned to the user, highest id first. */
    public synchronized List<Record> assignedRecords(String userid, String app) {
        List<Record> list = new ArrayList<>();
        for (Record r : seed.records) {
            if (r.app.equals(app) && r.isInWorkflow == 1 && containsIgnoreCase(r.assignees, userid)) {
                list.add(r);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(b.number(), a.number()));
        return list;
    }

    /** The seed's app with this code, or null. */
    public AppDef app(String code) {
        for (AppDef a : seed.apps) {
            if (a.app.equals(code)) {
                return a;
            }
        }
        return null;
    }

    /** The record of the app with this recordid, or null. */
    public synchronized Record record(String app, String recordid) {
        for (Record r : seed.records) {
            if (r.app.equals(app) && r.recordid.equals(recordid)) {
                return r;
            }
        }
        return null;
    }

    /** Records of the app that pass the test, highest id first. */
    public synchronized List<Record> records(String app, Predicate<Record> test) {
        List<Record> list = new ArrayList<>();
        for (Record r : seed.records) {
            if (r.app.equals(app) && test.test(r)) {
                list.add(r);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(b.number(), a.number()));
        return list;
    }

    /** MY_REQUESTS: records of the app the user created, highest id first. */
    public List<Record> requestedRecords(String userid, String app) {
        return records(app, r -> userid.equalsIgnoreCase(r.createdBy));
    }

    /** The user's running timer start on the record (yyyy-MM-dd HH:mm:ss), or null. */
    public synchronized String timerStart(Record r, String userid) {
        return r.timerStart == null ? null : r.timerStart.get(userid);
    }

    /** Starts the user's timer on the record at the server's clock; false when one runs already. */
    public synchronized boolean startTimer(Record r, String userid) {
        if (r.timerStart == null) {
            r.timerStart = new HashMap<>();
        }
        if (r.timerStart.containsKey(userid)) {
            return false;
        }
        r.timerStart.put(userid, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        return true;
    }

    /** Clears the user's timer on the record and logs start to end as worked time; false when none runs. */
    public synchronized boolean stopTimer(Record r, String userid, Date start, Date end) {
        if (r.timerStart == null || r.timerStart.remove(userid) == null) {
            return false;
        }
        double hours = Math.round((end.getTime() - start.getTime()) / 36_000.0) / 100.0;
        timeEntries.add(new TimeEntry(r.app, r.recordid, userid, start, end, hours));
        return true;
    }

    /** The worked time logged so far. */
    public synchronized List<TimeEntry> timeEntries() {
        return new ArrayList<>(timeEntries);
    }

    public synchronized Session openSession(User user, JsonObject device) {
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), user.userid, device);
        sessions.put(s.id, s);
        return s;
    }

    /** The live session with this id (its idle time restarts), or null when unknown or expired. */
    public synchronized Session session(String sessionId) {
        Session s = sessionId == null ? null : sessions.get(sessionId);
        long now = System.currentTimeMillis();
        if (s != null && now - s.lastUsed > seed.config.sessionTimeoutMinutes * 60_000L) {
            sessions.remove(sessionId);
            return null;
        }
        if (s != null) {
            s.lastUsed = now;
        }
        return s;
    }

    /** The userid a live session belongs to, or null. */
    public String sessionUser(String sessionId) {
        Session s = session(sessionId);
        return s == null ? null : s.userid;
    }

    /** Adds or replaces the subscription of (userid, deviceId). */
    public synchronized void subscribe(String userid, String deviceId, String token, boolean ios, String username) {
        LinkedHashMap<String, Subscription> devices = subscriptions.get(key(userid));
        if (devices == null) {
            devices = new LinkedHashMap<>();
            subscriptions.put(key(userid), devices);
        }
        devices.remove(deviceId);
        devices.put(deviceId, new Subscription(token, ios, username));
    }

    /** Removes the user's subscription for deviceId, or all of them when deviceId is null; returns how many. */
    public synchronized int unsubscribe(String userid, String deviceId) {
        LinkedHashMap<String, Subscription> devices = subscriptions.get(key(userid));
        if (devices == null) {
            return 0;
        }
        int before = devices.size();
        if (deviceId == null) {
            devices.clear();
        } else {
            devices.remove(deviceId);
        }
        return before - devices.size();
    }

    /** The push token most recently subscribed by the user, or null when none is kept. */
    public synchronized String subscribedToken(String userid) {
        LinkedHashMap<String, Subscription> devices = subscriptions.get(key(userid));
        String token = null;
        if (devices != null) {
            for (Subscription s : devices.values()) {
                token = s.token;
            }
        }
        return token;
    }

    /** Keeps an uploaded file under its url until linkDocs links it to a record. */
    public synchronized void upload(String userid, String url, String fileName, byte[] content) {
        JsonObject doc = new JsonObject();
        doc.addProperty("docName", fileName);
        doc.addProperty("changeDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        doc.addProperty("uploadedBy", userid);
        doc.addProperty("contentBase64", Base64.getEncoder().encodeToString(content));
        uploads.put(url, doc);
    }

    /**
     * Links the uploads that a create, update or save docList names by url to the record, as
     * documents of the entry's docType; returns how many were linked.
     */
    public synchronized int linkDocs(String app, String recordid, JsonArray docList) {
        Record record = record(app, recordid);
        int linked = 0;
        for (int i = 0; record != null && docList != null && i < docList.size(); i++) {
            JsonObject entry = docList.get(i).getAsJsonObject();
            JsonObject doc = entry.has("url") ? uploads.remove(entry.get("url").getAsString()) : null;
            if (doc != null) {
                doc.add("docType", entry.get("docType"));
                if (record.docs == null) {
                    record.docs = new JsonArray();
                }
                record.docs.add(doc);
                linked++;
            }
        }
        return linked;
    }

    /** The record's documents of docType (all when null) by their index; empty for an unknown record. */
    public synchronized Map<Integer, JsonObject> docs(String app, String recordid, String docType) {
        Map<Integer, JsonObject> docs = new LinkedHashMap<>();
        Record record = record(app, recordid);
        for (int i = 0; record != null && record.docs != null && i < record.docs.size(); i++) {
            JsonObject doc = record.docs.get(i).getAsJsonObject();
            if (docType == null || docType.equals(doc.get("docType").getAsString())) {
                docs.put(i, doc.deepCopy());
            }
        }
        return docs;
    }

    /** The content of the record's document at index, or null when there is none. */
    public synchronized byte[] docContent(String app, String recordid, int index) {
        Record record = record(app, recordid);
        if (record == null || record.docs == null || index >= record.docs.size()) {
            return null;
        }
        return Base64.getDecoder().decode(record.docs.get(index).getAsJsonObject().get("contentBase64").getAsString());
    }

    private static String key(String userid) {
        return userid.toLowerCase(Locale.ROOT);
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        if (list != null) {
            for (String s : list) {
                if (s.equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Shape of seed.json. Sections only later endpoints use stay raw JSON. */
    static class Seed {
        Config config;
        List<User> users;
        List<AppDef> apps;
        List<Record> records;
        /** aln, numeric, numericRange, synonym (values + transitions), table, classStructures. */
        JsonObject domains;
    }

    /** Server settings. */
    public static class Config {
        public String version = "1";
        /** Logins with a lower appVersion get 4050; null for no minimum. */
        public String minAppVersion;
        public int sessionTimeoutMinutes = 480;
    }

    /** An account. */
    public static class User {
        public String userid;
        public String password;
        /** ACTIVE, or LOCKED / INACTIVE. */
        public String status;
        public String displayName;
        public String title;
        public List<Variable> globalVariables;
        /** Workflow groups the user belongs to (assignment of workflow nodes). */
        public List<String> groups;
        /** App codes the user sees. */
        public List<String> apps;

        public boolean isActive() {
            return "ACTIVE".equalsIgnoreCase(status);
        }
    }

    /** A global variable of a user, as the app's User.Variable. */
    public static class Variable {
        public String variable;
        public String value;
    }

    /** One app (module): the fields of the app's model/App.java plus what later endpoints need. */
    public static class AppDef {
        public String app;
        public String description;
        public String mainTbName;
        /** Key attribute of the app's records, e.g. TICKETID. */
        public String attributeName;
        public Boolean canCreate;
        public Boolean canRoute;
        public Boolean canSave;
        public Boolean changeStatusBased;
        public String changeStatusDomainId;
        public String changeStatusAttributeName;
        /** Members of these groups route the app's records through the workflow instead of changing their status. */
        public List<String> routeGroups;
        public Boolean hasTimer;
        public List<Doc> docs;
        public List<SearchAttribute> searchAttributeList;
        /** Record list/detail columns: attributeName, label, sequence, isList, dataType. */
        public JsonArray listAttributes;
        /** Form attribute definitions (create and edit forms). */
        public JsonArray form;
        /** hasAffect rules: changed attribute ⇒ values to set, fields to show/hide, attributes to clear. */
        public JsonArray dependencies;
        public JsonArray relatedObjects;
        public JsonObject workflow;
    }

    /** A document slot of an app (model/Doc). */
    public static class Doc {
        public String app;
        public String docName;
        public String docType;
        public String url;
        public String changeDate;
    }

    /** A search attribute of an app (model/AttributeListModel). */
    public static class SearchAttribute {
        public String attributeName;
        public String label;
        public String maxType;
        public String searchType;
        public String sequence;
        public String value1;
        public String value2;
    }

    /** A record of an app. */
    public static class Record {
        public String app;
        public String recordid;
        public int dbRecordid;
        public String createdBy;
        public String createdAt;
        public int isInWorkflow;
        /** Current workflow node (see AppDef.workflow), null when not in workflow. */
        public String wfNode;
        public List<String> assignees;
        /** attributeName ⇒ value, in the list and detail formats. */
        public Map<String, String> values;
        /** userid ⇒ running timer start, yyyy-MM-dd HH:mm:ss. */
        public Map<String, String> timerStart;
        /** relation ⇒ child rows {recordid, rtCanUpdate, rtCanDelete, values}. */
        public JsonObject children;
        /** Linked documents {docType, docName, changeDate, contentBase64}. */
        public JsonArray docs;
        public JsonArray worklog;

        /** The digits of recordid as a number, the order the app sorts by. */
        long number() {
            String digits = recordid == null ? "" : recordid.replaceAll("\\D", "");
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        }
    }

    /** A login session. */
    public static class Session {
        public final String id;
        public final String userid;
        public final long created = System.currentTimeMillis();
        public final JsonObject device;
        long lastUsed = created;

        Session(String id, String userid, JsonObject device) {
            this.id = id;
            this.userid = userid;
            this.device = device;
        }
    }

    /** Worked time on a record, logged when its timer stops. */
    public static class TimeEntry {
        public final String app;
        public final String recordid;
        public final String userid;
        public final Date start;
        public final Date end;
        public final double hours;

        TimeEntry(String app, String recordid, String userid, Date start, Date end, double hours) {
            this.app = app;
            this.recordid = recordid;
            this.userid = userid;
            this.start = start;
            this.end = end;
            this.hours = hours;
        }
    }

    /** A push subscription of one device. */
    public static class Subscription {
        public final String token;
        public final boolean ios;
        public final String username;

        Subscription(String token, boolean ios, String username) {
            this.token = token;
            this.ios = ios;
            this.username = username;
        }
    }
}
