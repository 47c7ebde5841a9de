// Part of the stand-in for the app's backend.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The form, lookup and record-writing endpoints: the create and edit
 * forms of an app and of its related rows, built from the seed's form definitions with the
 * record's values and the seed's hasAffect rules; the value lists of the seed's domains; and
 * save, route, change status and create, which change a record's values, child rows, documents,
 * memo log, status and assignment by the workflow rules kept in the seed's app "workflow".
 * Every handler runs under the State's lock.
 */
final class Forms {

    /** Lookup types ⇒ the section of seed "domains" holding their values. */
    private static final Map<String, String> KINDS = new HashMap<>();
    private static final Set<String> DATES = new HashSet<>(Arrays.asList("DATE", "DATETIME", "TIME"));
    private static final Set<String> NUMBERS = new HashSet<>(Arrays.asList("AMOUNT", "DECIMAL", "FLOAT", "INTEGER", "SMALLINT"));

    static {
        KINDS.put("ALN", "aln");
        KINDS.put("NUMERIC", "numeric");
        KINDS.put("NUMERICRANGE", "numericRange");
        KINDS.put("NUMRANGE", "numericRange");
        KINDS.put("SYNONYM", "synonym");
    }

    private final State state;
    private final State.Seed seed;

    Forms(State state) {
        this.state = state;
        this.seed = state.seed();
    }

    void register(Map<String, Api.Route> routes) {
        put(routes, "app/attributes/create", this::createForm);
        put(routes, "app/attributes/route", this::routeForm);
        put(routes, "app/attributes/update", this::updateForm);
        put(routes, "app/record/rtattributes/create", this::rtCreateForm);
        put(routes, "app/record/rtattributes/route", this::rtRouteForm);
        put(routes, "app/record/rtattributes/update", this::rtUpdateForm);
        put(routes, "app/record/rtrecordlist", this::rtRecordList);
        put(routes, "app/attribute/alnDomains", c -> lookup(c, "alndomainList", "aln"));
        put(routes, "app/attribute/numericDomains", c -> lookup(c, "numericDomainList", "numeric", "numericRange"));
        put(routes, "app/attribute/numericRangeDomains", c -> lookup(c, "numericDomainList", "numericRange", "numeric"));
        put(routes, "app/attribute/synonymDomains", this::synonyms);
        put(routes, "app/attribute/tableDomains", this::tableDomains);
        put(routes, "app/attribute/classstructures", this::classStructures);
        put(routes, "app/record/update/token", this::token);
        put(routes, "app/record/save", this::save);
        put(routes, "app/record/update", this::update);
        put(routes, "app/record/create", this::create);
    }

    private void put(Map<String, Api.Route> routes, String path, Api.Handler handler) {
        routes.put(path, new Api.Route(Api.Access.SESSION, call -> {
            synchronized (state) {
                return handler.answer(call);
            }
        }));
    }

    // ---- forms ----

    /** The app's form with its defaults. */
    private Map<String, Object> createForm(Api.Call call) {
        State.AppDef app = app(call);
        if (app == null) {
            return failed("No app " + str(call.body, "app"));
        }
        return form(app.app, app.mainTbName, app.form, app.dependencies, defaults(app.form), relatedObjects(app));
    }

    /** The app's form with the record's values. */
    private Map<String, Object> routeForm(Api.Call call) {
        State.AppDef app = app(call);
        State.Record r = record(app, str(call.body, "recordid"));
        if (r == null) {
            return failed("No record " + str(call.body, "recordid"));
        }
        return form(app.app, app.mainTbName, app.form, app.dependencies, r.values, relatedObjects(app));
    }

    /** The app's form rebuilt from the sent values after a hasAffect field changed. */
    private Map<String, Object> updateForm(Api.Call call) {
        State.AppDef app = app(call);
        if (app == null) {
            return failed("No app " + str(call.body, "app"));
        }
        return rebuild(call, app.app, app.mainTbName, app.form, app.dependencies, relatedObjects(app));
    }

    /** A new related row's form with its defaults. */
    private Map<String, Object> rtCreateForm(Api.Call call) {
        JsonObject rel = relation(owner(call), str(call.body, "relation"));
        if (rel == null) {
            return failed("No relation " + str(call.body, "relation"));
        }
        return form(str(rel, "app"), str(rel, "childTbName"), array(rel, "form"), array(rel, "dependencies"),
                defaults(array(rel, "form")), new ArrayList<>());
    }

    /** An existing related row's form with its values. */
    private Map<String, Object> rtRouteForm(Api.Call call) {
        State.AppDef app = owner(call);
        JsonObject rel = relation(app, str(call.body, "relation"));
        JsonObject row = row(rows(record(app, str(call.body, "parentRecordId")), str(rel, "relation")),
                str(call.body, "recordId"));
        if (row == null) {
            return failed("No row " + str(call.body, "recordId") + " of " + str(call.body, "relation"));
        }
        return form(str(rel, "app"), str(rel, "childTbName"), array(rel, "form"), array(rel, "dependencies"),
                values(row), new ArrayList<>());
    }

    /** A related row's form rebuilt after a hasAffect field changed. */
    private Map<String, Object> rtUpdateForm(Api.Call call) {
        JsonObject rel = relation(owner(call), str(call.body, "relation"));
        if (rel == null) {
            return failed("No relation " + str(call.body, "relation"));
        }
        return rebuild(call, str(rel, "app"), str(rel, "childTbName"), array(rel, "form"), array(rel, "dependencies"),
                new ArrayList<>());
    }

    /** The rows of a relation under the parent record (none for a record not yet created). */
    private Map<String, Object> rtRecordList(Api.Call call) {
        State.AppDef app = owner(call);
        JsonObject rel = relation(app, str(call.body, "relation"));
        if (rel == null) {
            return failed("No relation " + str(call.body, "relation"));
        }
        List<Object> list = new ArrayList<>();
        for (JsonElement e : rows(record(app, str(call.body, "recordid")), str(rel, "relation"))) {
            JsonObject row = e.getAsJsonObject();
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("recordid", str(row, "recordid"));
            rec.put("isInWorkflow", 0);
            rec.put("assignList", new ArrayList<>());
            rec.put("rtCanUpdate", row.get("rtCanUpdate"));
            rec.put("rtCanDelete", row.get("rtCanDelete"));
            List<Object> attributes = new ArrayList<>();
            for (JsonElement l : array(rel, "listAttributes")) {
                JsonObject a = l.getAsJsonObject().deepCopy();
                a.addProperty("attributeValue", values(row).get(str(a, "attributeName")));
                attributes.add(a);
            }
            rec.put("attributeList", attributes);
            list.add(rec);
        }
        Map<String, Object> out = Api.envelope(Api.SUCCESS, "OK", "");
        out.put("app", str(rel, "app"));
        out.put("attributeName", str(rel, "keyAttributeName"));
        out.put("relation", str(rel, "relation"));
        out.put("recordList", list);
        return out;
    }

    /** A form answer: the definitions with values in the form formats, fields shown or hidden by the rules. */
    private Map<String, Object> form(String app, String table, JsonArray defs, JsonArray rules,
                                     Map<String, String> values, List<Object> related) {
        Map<String, Integer> hidden = new HashMap<>();
        for (JsonElement e : orEmpty(rules)) {
            JsonObject effect = effect(e.getAsJsonObject(), values);
            for (JsonElement s : array(effect, "show")) {
                hidden.put(s.getAsString(), 0);
            }
            for (JsonElement h : array(effect, "hide")) {
                hidden.put(h.getAsString(), 1);
            }
        }
        List<Object> list = new ArrayList<>();
        for (JsonElement e : orEmpty(defs)) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            String name = str(a, "attributeName");
            String value = values == null ? null : values.get(name);
            a.remove("default");
            a.addProperty("app", app);
            a.addProperty("mainTbName", table);
            if ("CLASSSTRUCTURE".equals(str(a, "lookupType"))) {
                JsonObject node = classNode(value);
                a.addProperty("classstructureid", node == null ? null : value);
                a.addProperty("attributeValue", node == null ? null : str(node, "title"));
            } else {
                a.addProperty("attributeValue", toForm(str(a, "dataType"), value));
            }
            if (hidden.containsKey(name)) {
                a.addProperty("isHidden", hidden.get(name));
            }
            list.add(a);
        }
        Map<String, Object> out = Api.envelope(Api.SUCCESS, "OK", "");
        out.put("appName", app);
        out.put("attributeList", list);
        out.put("relatedObjectList", related);
        return out;
    }

    /** The sent values, the changed attribute's rules applied, as a form with clearList and clearRtList. */
    private Map<String, Object> rebuild(Api.Call call, String app, String table, JsonArray defs, JsonArray rules,
                                        List<Object> related) {
        Map<String, String> values = new LinkedHashMap<>();
        for (JsonElement e : array(call.body, "attributeList")) {
            JsonObject a = e.getAsJsonObject();
            String value = str(a, "attributeValue");
            if ("CLASSSTRUCTURE".equals(str(a, "lookupType"))) {
                value = str(a, "classstructureid") != null ? str(a, "classstructureid") : classNode(value) != null ? value : null;
            }
            put(values, str(a, "attributeName"), stored(str(a, "dataType"), value));
        }
        List<String> clear = new ArrayList<>();
        List<String> clearRt = new ArrayList<>();
        applyRules(rules, values, Collections.singleton(str(call.body, "changedAttributeName")),
                Collections.<String>emptySet(), clear, clearRt);
        Map<String, Object> out = form(app, table, defs, rules, values, related);
        out.put("clearList", clear);
        out.put("clearRtList", clearRt);
        return out;
    }

    /**
     * Applies the rules of the trigger attributes: their "clear" attributes are removed and their
     * effect's "set" values written, except for the attributes in keep; cleared names are collected.
     */
    private void applyRules(JsonArray rules, Map<String, String> values, Set<String> triggers, Set<String> keep,
                            List<String> clear, List<String> clearRt) {
        for (JsonElement e : orEmpty(rules)) {
            JsonObject rule = e.getAsJsonObject();
            if (!triggers.contains(str(rule, "when"))) {
                continue;
            }
            for (JsonElement c : array(rule, "clear")) {
                if (!keep.contains(c.getAsString())) {
                    values.remove(c.getAsString());
                    clear.add(c.getAsString());
                }
            }
            for (JsonElement c : array(rule, "clearRt")) {
                clearRt.add(c.getAsString());
            }
            JsonObject effect = effect(rule, values);
            if (effect != null && effect.has("set")) {
                for (Map.Entry<String, JsonElement> s : effect.getAsJsonObject("set").entrySet()) {
                    if (!keep.contains(s.getKey())) {
                        values.put(s.getKey(), s.getValue().getAsString());
                    }
                }
            }
        }
    }

    /** The rule's "ifValue" entry for the current value of its attribute, else its "else" entry (or null). */
    private static JsonObject effect(JsonObject rule, Map<String, String> values) {
        JsonObject ifValue = rule.getAsJsonObject("ifValue");
        String value = values == null ? null : values.get(str(rule, "when"));
        return value != null && ifValue != null && ifValue.has(value)
                ? ifValue.getAsJsonObject(value) : rule.getAsJsonObject("else");
    }

    private List<Object> relatedObjects(State.AppDef app) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : orEmpty(app.relatedObjects)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.remove("form");
            o.remove("listAttributes");
            o.remove("dependencies");
            list.add(o);
        }
        return list;
    }

    private static Map<String, String> defaults(JsonArray defs) {
        Map<String, String> values = new LinkedHashMap<>();
        for (JsonElement e : orEmpty(defs)) {
            put(values, str(e.getAsJsonObject(), "attributeName"), str(e.getAsJsonObject(), "default"));
        }
        return values;
    }

    // ---- lookups ----

    /**
     * The values of the domain named by domainid, of the first kind; any other domainid is
     * the text typed in a search field, answered with the kinds' values that start with it.
     */
    private Map<String, Object> lookup(Api.Call call, String key, String... kinds) {
        String id = str(call.body, "domainid");
        List<JsonObject> list = domain(kinds[0], id);
        if (list == null) {
            list = new ArrayList<>();
            for (String kind : kinds) {
                JsonObject all = seed.domains.getAsJsonObject(kind);
                for (String d : id == null || all == null ? Collections.<String>emptySet() : all.keySet()) {
                    for (JsonObject o : domain(kind, d)) {
                        if (o.get("value").getAsString().toUpperCase(Locale.ROOT).startsWith(id.toUpperCase(Locale.ROOT))) {
                            list.add(o);
                        }
                    }
                }
            }
        }
        Map<String, Object> out = Api.envelope(Api.SUCCESS, "OK", "");
        out.put(key, list);
        return out;
    }

    /** As lookup; for a record (change status) only the statuses its current status may move to. */
    private Map<String, Object> synonyms(Api.Call call) {
        Map<String, Object> out = lookup(call, "synonymDomainList", "synonym");
        State.AppDef app = app(call);
        State.Record r = record(app, str(call.body, "recordId"));
        JsonArray allowed = r == null ? null : transitions(str(call.body, "domainid"), r.values.get(statusAttribute(app)));
        if (allowed != null) {
            @SuppressWarnings("unchecked")
            List<JsonObject> list = (List<JsonObject>) out.get("synonymDomainList");
            list.removeIf(o -> !allowed.contains(o.get("value")));
        }
        return out;
    }

    /** The entries of a domain of a kind (aln, numeric, numericRange expanded, synonym), or null when there is none. */
    private List<JsonObject> domain(String kind, String id) {
        JsonObject all = seed.domains.getAsJsonObject(kind);
        JsonElement d = id == null || all == null ? null : all.get(id);
        if (d == null) {
            return null;
        }
        List<JsonObject> list = new ArrayList<>();
        if ("numericRange".equals(kind)) {
            for (JsonElement e : d.getAsJsonArray()) {
                JsonObject range = e.getAsJsonObject();
                for (int v = range.get("start").getAsInt(); v <= range.get("end").getAsInt(); v += range.get("step").getAsInt()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("domainid", id);
                    o.addProperty("value", v);
                    o.addProperty("numericdomainid", v);
                    o.addProperty("description", String.valueOf(v));
                    list.add(o);
                }
            }
            return list;
        }
        for (JsonElement e : "synonym".equals(kind) ? d.getAsJsonObject().getAsJsonArray("values") : d.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("domainid", id);
            list.add(o);
        }
        return list;
    }

    /** The statuses a synonym domain lets a status move to, or null when it names none. */
    private JsonArray transitions(String domainId, String from) {
        JsonObject all = seed.domains.getAsJsonObject("synonym");
        JsonObject d = domainId == null || !all.has(domainId) ? null : all.getAsJsonObject(domainId);
        return d == null || from == null || !d.has("transitions") ? null : d.getAsJsonObject("transitions").getAsJsonArray(from);
    }

    /**
     * A table domain's rows that match the chosen filter values; on a filter step the distinct
     * values of that column, else the rows as lookupFields (by sequence), narrowed by searchString.
     */
    private Map<String, Object> tableDomains(Api.Call call) {
        JsonObject all = seed.domains.getAsJsonObject("table");
        String id = str(call.body, "domainid");
        JsonObject table = id == null || !all.has(id) ? null : all.getAsJsonObject(id);
        List<String> columns = new ArrayList<>();
        for (JsonElement c : array(table, "columns")) {
            columns.add(c.getAsString().toUpperCase(Locale.ROOT));
        }
        List<JsonObject> fields = new ArrayList<>();
        for (JsonElement f : array(call.body, "lookupFields")) {
            fields.add(f.getAsJsonObject());
        }
        fields.sort(Comparator.comparingInt(f -> f.get("sequence").getAsInt()));
        String column = str(call.body, "filterAttributename");
        String search = str(call.body, "searchString");
        Set<Object> list = new LinkedHashSet<>();
        rows:
        for (JsonElement e : array(table, "rows")) {
            JsonArray row = e.getAsJsonArray();
            for (JsonElement f : array(call.body, "filterValues")) {
                int i = columns.indexOf(String.valueOf(str(f.getAsJsonObject(), "columnName")).toUpperCase(Locale.ROOT));
                if (i >= 0 && !row.get(i).getAsString().equals(str(f.getAsJsonObject(), "value"))) {
                    continue rows;
                }
            }
            if (column != null) {
                int i = columns.indexOf(column.toUpperCase(Locale.ROOT));
                if (i >= 0) {
                    list.add(row.get(i).getAsString());
                }
                continue;
            }
            List<String> cells = new ArrayList<>();
            boolean found = search == null;
            for (JsonObject f : fields) {
                int i = columns.indexOf(String.valueOf(str(f, "columnName")).toUpperCase(Locale.ROOT));
                String cell = i < 0 ? "" : row.get(i).getAsString();
                cells.add(cell);
                found |= search != null && "true".equals(str(f, "searchable"))
                        && cell.toUpperCase(Locale.ROOT).contains(search.toUpperCase(Locale.ROOT));
            }
            if (found) {
                list.add(cells);
            }
        }
        Map<String, Object> out = Api.envelope(Api.SUCCESS, "OK", "");
        out.put("tableDomainList", new ArrayList<>(list));
        return out;
    }

    /** The children of parentClassstructureId (the roots when absent). */
    private Map<String, Object> classStructures(Api.Call call) {
        String parent = str(call.body, "parentClassstructureId");
        List<Object> items = new ArrayList<>();
        for (JsonElement e : seed.domains.getAsJsonArray("classStructures")) {
            JsonObject n = e.getAsJsonObject();
            if (Objects.equals(str(n, "parentId"), parent)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("classstructureid", str(n, "classstructureid"));
                item.put("title", str(n, "title"));
                item.put("description", str(n, "description"));
                boolean children = false;
                for (JsonElement c : seed.domains.getAsJsonArray("classStructures")) {
                    children |= str(n, "classstructureid").equals(str(c.getAsJsonObject(), "parentId"));
                }
                item.put("haschildren", children);
                items.add(item);
            }
        }
        Map<String, Object> out = Api.envelope(Api.SUCCESS, "OK", "");
        out.put("parentClassstructureId", parent);
        out.put("attributeList", array(call.body, "attributeList"));
        out.put("classItemList", items);
        return out;
    }

    private JsonObject classNode(String id) {
        for (JsonElement e : seed.domains.getAsJsonArray("classStructures")) {
            if (str(e.getAsJsonObject(), "classstructureid").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- record writes ----

    /** A fresh update token. */
    private Map<String, Object> token(Api.Call call) {
        Map<String, Object> out = Api.envelope(Api.SUCCESS, "OK", "");
        out.put("updateToken", UUID.randomUUID().toString());
        return out;
    }

    /** Writes the record's values, rows and documents; no workflow movement. */
    private Map<String, Object> save(Api.Call call) {
        State.AppDef app = app(call);
        State.Record r = record(app, str(call.body, "recordid"));
        String error = r == null ? "No record " + str(call.body, "recordid") : locked(app, r, "changed");
        if (error == null) {
            error = write(call, app, r);
        }
        return error != null ? answer(Api.ERROR, "SAVE-FAILED", r, error, null) : answer(Api.SUCCESS, "SAVE-FINISHED", r, "", null);
    }

    /** A workflow action, a status change, or a route (initiate or next step) with a memo. */
    private Map<String, Object> update(Api.Call call) {
        State.AppDef app = app(call);
        State.Record r = record(app, str(call.body, "recordid"));
        boolean change = "1".equals(str(call.body, "isChangeStatus"));
        String failed = change ? "CHANGESTATUS-FAILED" : "ROUTE-FAILED";
        if (r != null && str(call.body, "actionid") != null) {
            return act(call, app, r);
        }
        String error = r == null ? "No record " + str(call.body, "recordid") : null;
        if (error == null && change && !sends(call, statusAttribute(app))) {
            error = "Choose the new status";
        } else if (error == null && !change) {
            error = locked(app, r, "routed");
            if (error == null && r.isInWorkflow == 1 && !has(r.assignees, call.user.userid)) {
                error = "Record " + r.recordid + " is not assigned to you";
            }
        }
        if (error == null) {
            error = write(call, app, r);
        }
        if (error != null) {
            return answer(Api.ERROR, failed, r, error, null);
        }
        String memo = str(call.body, "memo");
        if (memo != null && !memo.isEmpty()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("by", call.user.userid);
            entry.addProperty("at", now("yyyy-MM-dd HH:mm:ss"));
            entry.addProperty("memo", memo);
            if (r.worklog == null) {
                r.worklog = new JsonArray();
            }
            r.worklog.add(entry);
            put(r.values, str(app.workflow, "memoAttribute"), memo);
        }
        if (change) {
            return answer(Api.SUCCESS, "CHANGESTATUS-FINISHED", r, "", null);
        }
        if (r.isInWorkflow != 1) {
            r.wfNode = str(app.workflow, "startNode");
        }
        return answer(Api.SUCCESS, r.isInWorkflow == 1 ? "ROUTE-INPUT" : "INITIATE-INPUT", r, "", transaction(app, r.wfNode));
    }

    /**
     * A workflow action on the created record, or a create: a new record with the next id,
     * requested by the user (a re-submit naming the user's record writes that one instead), then
     * the first "onCreate" rule of the workflow matching its values asks for a step's input, else CREATED.
     */
    private Map<String, Object> create(Api.Call call) {
        State.AppDef app = app(call);
        if (app == null) {
            return answer(Api.ERROR, "CREATE-FAILED", null, "No app " + str(call.body, "app"), null);
        }
        State.Record r = record(app, str(call.body, "recordid"));
        if (r != null && str(call.body, "actionid") != null) {
            return act(call, app, r);
        }
        String error;
        if (r != null && r.createdBy.equalsIgnoreCase(call.user.userid)) {
            error = write(call, app, r);
        } else {
            r = new State.Record();
            r.app = app.app;
            long id = 0;
            for (State.Record o : seed.records) {
                id = Math.max(id, o.app.equals(app.app) ? o.number() : 0);
                r.dbRecordid = Math.max(r.dbRecordid, o.dbRecordid + 1);
            }
            r.recordid = String.valueOf(id + 1);
            r.createdBy = call.user.userid;
            r.createdAt = now("yyyy-MM-dd HH:mm:ss");
            r.assignees = new ArrayList<>();
            r.values = defaults(app.form);
            put(r.values, app.attributeName, r.recordid);
            put(r.values, str(app.workflow, "reportDateAttribute"), now("yyyy-MM-dd HH:mm:ss.SSS"));
            seed.records.add(r);
            error = write(call, app, r);
            if (error != null) {
                seed.records.remove(r);
            }
        }
        if (error != null) {
            return answer(Api.ERROR, "CREATE-FAILED", null, error, null);
        }
        for (JsonElement e : array(app.workflow, "onCreate")) {
            JsonObject rule = e.getAsJsonObject();
            boolean match = true;
            for (Map.Entry<String, JsonElement> w : rule.getAsJsonObject("when").entrySet()) {
                match &= w.getValue().getAsString().equals(r.values.get(w.getKey()));
            }
            if (match) {
                r.wfNode = str(rule, "node");
                return answer(Api.SUCCESS, str(rule, "answer") + "-INPUT", r, "", transaction(app, r.wfNode));
            }
        }
        return answer(Api.SUCCESS, "CREATED", r, "", null);
    }

    /**
     * A chosen workflow input (wfTransid = the pending node, actionid = its input): the record moves
     * to the input's node, with that node's status and group; a terminal node ends the workflow.
     */
    private Map<String, Object> act(Api.Call call, State.AppDef app, State.Record r) {
        JsonObject input = null;
        if (Objects.equals(str(call.body, "wfTransid"), r.wfNode)) {
            for (JsonElement e : array(node(app, r.wfNode), "inputs")) {
                if (str(e.getAsJsonObject(), "actionId").equals(str(call.body, "actionid"))) {
                    input = e.getAsJsonObject();
                }
            }
        }
        if (input == null) {
            return answer(Api.ERROR, "ROUTE-FAILED", r, "Step " + str(call.body, "wfTransid") + " is not pending for record " + r.recordid, null);
        }
        if (r.isInWorkflow == 1 && !has(r.assignees, call.user.userid)) {
            return answer(Api.ERROR, "ROUTE-FAILED", r, "Record " + r.recordid + " is not assigned to you", null);
        }
        String to = str(input, "toNode");
        boolean end = node(app, to).has("terminal");
        if (!end && assignees(app, str(node(app, to), "assignGroup")).isEmpty()) {
            return answer(Api.SUCCESS, "ROUTE-NOASSIGN", r, "Nobody can take step " + to, null);
        }
        boolean initiate = r.isInWorkflow != 1;
        enter(app, r, to);
        return answer(Api.SUCCESS, end ? "CLOSED" : initiate ? "INITIATE-FINISHED" : "ROUTE-FINISHED", r, "", null);
    }

    /**
     * Writes the body's attributes (with the rules they trigger), then its related-row changes and
     * documents into r; a changed status must be one the status domain allows, and moves the record
     * to the workflow node of that status. Returns why nothing was written, or null.
     */
    private String write(Api.Call call, State.AppDef app, State.Record r) {
        Map<String, String> values = new LinkedHashMap<>(r.values);
        Set<String> sent = new HashSet<>();
        for (JsonElement e : array(call.body, "attributeList")) {
            JsonObject a = e.getAsJsonObject();
            put(values, str(a, "attributeName"), stored(str(a, "dataType"), str(a, "attributeValue")));
            sent.add(str(a, "attributeName"));
        }
        applyRules(app.dependencies, values, sent, sent, new ArrayList<>(), new ArrayList<>());
        String status = statusAttribute(app);
        String from = r.values.get(status);
        String to = values.get(status);
        if (from != null && !from.equals(to)) {
            JsonArray allowed = transitions(app.changeStatusDomainId, from);
            if (to == null || allowed == null || !allowed.contains(new JsonPrimitive(to))) {
                return "Status " + from + " cannot change to " + to;
            }
        }
        for (JsonElement e : orEmpty(app.form)) {
            JsonObject a = e.getAsJsonObject();
            String value = values.get(str(a, "attributeName"));
            String label = str(a, "attributeLabel");
            List<JsonObject> domain = domain(String.valueOf(KINDS.get(str(a, "lookupType"))), str(a, "lookupDomainId"));
            if (value == null && "1".equals(str(a, "isRequired"))) {
                return label + " is required";
            } else if (value != null && domain != null && domain.stream().noneMatch(o -> o.get("value").getAsString().equals(value))) {
                return value + " is not a value of " + label;
            } else if (value != null && str(a, "lookupType") == null && NUMBERS.contains(str(a, "dataType"))
                    && !value.matches("-?\\d+(\\.\\d+)?")) {
                return label + " must be a number";
            }
        }
        r.values = values;
        if (from != null && !from.equals(to)) {
            for (Map.Entry<String, JsonElement> n : app.workflow.getAsJsonObject("nodes").entrySet()) {
                if (to.equals(str(n.getValue().getAsJsonObject(), "status"))) {
                    enter(app, r, n.getKey());
                    break;
                }
            }
        }
        if (str(call.body, "actionid") == null) {
            writeRows(app, r, array(call.body, "relatedObjectList"));
            state.linkDocs(app.app, r.recordid, array(call.body, "docList"));
        }
        return null;
    }

    /**
     * Applies related-row changes (one entry per attribute): INSERT entries sharing relation and
     * insertSequence make one new row (next id, the child form's defaults), UPDATE entries set
     * values of row recordid, DELETE removes it.
     */
    private void writeRows(State.AppDef app, State.Record r, JsonArray changes) {
        Map<String, JsonObject> inserted = new HashMap<>();
        for (JsonElement e : changes) {
            JsonObject c = e.getAsJsonObject();
            JsonObject rel = relation(app, str(c, "relation"));
            if (rel == null) {
                continue;
            }
            if (r.children == null) {
                r.children = new JsonObject();
            }
            if (!r.children.has(str(rel, "relation"))) {
                r.children.add(str(rel, "relation"), new JsonArray());
            }
            JsonArray rows = r.children.getAsJsonArray(str(rel, "relation"));
            String op = str(c, "operationType");
            JsonObject row = "INSERT".equals(op) ? inserted.get(str(rel, "relation") + "#" + str(c, "insertSequence"))
                    : row(rows, str(c, "recordid"));
            if ("INSERT".equals(op) && row == null) {
                long id = 0;
                for (JsonElement o : rows) {
                    id = Math.max(id, Long.parseLong(str(o.getAsJsonObject(), "recordid")));
                }
                row = new JsonObject();
                row.addProperty("recordid", String.valueOf(id + 1));
                row.addProperty("rtCanUpdate", 1);
                row.addProperty("rtCanDelete", 1);
                row.add("values", new JsonObject());
                for (Map.Entry<String, String> d : defaults(array(rel, "form")).entrySet()) {
                    row.getAsJsonObject("values").addProperty(d.getKey(), d.getValue());
                }
                if (str(rel, "keyAttributeName") != null) {
                    row.getAsJsonObject("values").addProperty(str(rel, "keyAttributeName"), String.valueOf(id + 1));
                }
                rows.add(row);
                inserted.put(str(rel, "relation") + "#" + str(c, "insertSequence"), row);
            }
            if (row != null && "DELETE".equals(op)) {
                rows.remove(row);
            } else if (row != null && str(c, "attributeName") != null) {
                row.getAsJsonObject("values").addProperty(str(c, "attributeName"), stored(str(c, "dataType"), str(c, "attributeValue")));
            }
        }
    }

    /** Moves r to a workflow node: the node's status, its group as assignees; a terminal node ends the workflow. */
    private void enter(State.AppDef app, State.Record r, String name) {
        JsonObject node = node(app, name);
        boolean end = node.has("terminal");
        r.wfNode = name;
        r.isInWorkflow = end ? 0 : 1;
        r.assignees = end ? new ArrayList<>() : assignees(app, str(node, "assignGroup"));
        r.values.put(statusAttribute(app), str(node, "status"));
    }

    /** The INPUT transaction of a node: its inputs, with the node's name as wfTransactionId. */
    private Map<String, Object> transaction(State.AppDef app, String name) {
        JsonObject node = node(app, name);
        List<Object> inputs = new ArrayList<>();
        for (JsonElement e : array(node, "inputs")) {
            JsonObject input = e.getAsJsonObject().deepCopy();
            input.remove("toNode");
            inputs.add(input);
        }
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("type", "INPUT");
        t.put("wfTransactionId", name);
        t.put("title", str(node, "title"));
        t.put("message", str(node, "message"));
        t.put("inputsList", inputs);
        return t;
    }

    /** Active users of the app in a workflow group. */
    private List<String> assignees(State.AppDef app, String group) {
        List<String> list = new ArrayList<>();
        for (State.User u : seed.users) {
            if (u.isActive() && u.groups != null && u.groups.contains(group) && u.apps.contains(app.app)) {
                list.add(u.userid);
            }
        }
        return list;
    }

    /** Why a record in one of the workflow's "lockedStatuses" cannot be changed or routed, or null. */
    private String locked(State.AppDef app, State.Record r, String what) {
        String status = r.values.get(statusAttribute(app));
        return array(app.workflow, "lockedStatuses").contains(new JsonPrimitive(String.valueOf(status)))
                ? "Record " + r.recordid + " is " + status + " and can no longer be " + what : null;
    }

    private Map<String, Object> answer(String code, String status, State.Record r, String explanation, Object transaction) {
        Map<String, Object> out = Api.envelope(code, status, explanation);
        out.put("updateStatus", status);
        out.put("createStatus", status);
        if (r != null) {
            out.put("recordid", r.recordid);
            out.put("dbRecordid", r.dbRecordid);
        }
        if (transaction != null) {
            out.put("transactionsList", Collections.singletonList(transaction));
        }
        return out;
    }

    // ---- values ----

    /** A form value (M/d/yyyy h:mm:ss a or epoch ms dates, hours, switch text) in the stored list format. */
    static String stored(String type, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        } else if ("YORN".equals(type)) {
            return "1".equals(value) || "true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value) ? "1" : "0";
        } else if (!DATES.contains(type)) {
            return value;
        }
        Date d = value.matches("\\d+") ? new Date(Long.parseLong(value)) : date(value);
        return d == null ? value : new SimpleDateFormat("DATE".equals(type) ? "yyyy-MM-dd 00:00:00.0"
                : "TIME".equals(type) ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(d);
    }

    /** A stored value in the form format: dates as epoch ms, durations as fractions of a day. */
    static String toForm(String type, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        } else if ("DURATION".equals(type)) {
            // A thousandth of a minute over, as the app truncates the minutes it computes back.
            return String.valueOf((Math.round(Double.parseDouble(value) * 60) + 0.001) / 1440);
        }
        Date d = DATES.contains(type) ? date(value) : null;
        return d == null ? value : String.valueOf(d.getTime());
    }

    private static Date date(String value) {
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "M/d/yyyy h:mm:ss a", "HH:mm:ss"}) {
            Date d = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value, new ParsePosition(0));
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    // ---- lookups in the seed and the body ----

    /** The body's app among those the caller sees, or null. */
    private State.AppDef app(Api.Call call) {
        for (State.AppDef a : state.appsOf(call.user)) {
            if (a.app.equals(str(call.body, "app"))) {
                return a;
            }
        }
        return null;
    }

    /** The app (among those the caller sees) that has the body's relation, or null. */
    private State.AppDef owner(Api.Call call) {
        for (State.AppDef a : state.appsOf(call.user)) {
            if (relation(a, str(call.body, "relation")) != null) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject relation(State.AppDef app, String name) {
        for (JsonElement e : app == null ? new JsonArray() : orEmpty(app.relatedObjects)) {
            if (str(e.getAsJsonObject(), "relation").equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private State.Record record(State.AppDef app, String recordid) {
        for (State.Record r : seed.records) {
            if (app != null && r.app.equals(app.app) && r.recordid.equals(recordid)) {
                return r;
            }
        }
        return null;
    }

    private static JsonArray rows(State.Record parent, String relation) {
        return parent == null || parent.children == null ? new JsonArray() : array(parent.children, relation);
    }

    private static JsonObject row(JsonArray rows, String recordid) {
        for (JsonElement e : rows) {
            if (str(e.getAsJsonObject(), "recordid").equals(recordid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, String> values(JsonObject row) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> v : row.getAsJsonObject("values").entrySet()) {
            values.put(v.getKey(), v.getValue().getAsString());
        }
        return values;
    }

    private static JsonObject node(State.AppDef app, String name) {
        JsonObject nodes = app.workflow.getAsJsonObject("nodes");
        return name == null || !nodes.has(name) ? null : nodes.getAsJsonObject(name);
    }

    private static String statusAttribute(State.AppDef app) {
        return app == null || app.changeStatusAttributeName == null ? "STATUS" : app.changeStatusAttributeName;
    }

    /** True when the body's attributeList holds a value for the attribute. */
    private static boolean sends(Api.Call call, String name) {
        for (JsonElement e : array(call.body, "attributeList")) {
            if (name.equals(str(e.getAsJsonObject(), "attributeName")) && str(e.getAsJsonObject(), "attributeValue") != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean has(List<String> list, String userid) {
        return list != null && list.stream().anyMatch(userid::equalsIgnoreCase);
    }

    /** A failed form answer, with the empty lists the app's readers iterate. */
    private static Map<String, Object> failed(String explanation) {
        Map<String, Object> out = Api.envelope(Api.ERROR, "FAILED", explanation);
        out.put("attributeList", new ArrayList<>());
        out.put("recordList", new ArrayList<>());
        return out;
    }

    private static void put(Map<String, String> values, String name, String value) {
        if (name != null && value == null) {
            values.remove(name);
        } else if (name != null) {
            values.put(name, value);
        }
    }

    private static String str(JsonObject o, String key) {
        return o == null ? null : Api.Json.str(o, key);
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : Api.Json.get(o, key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonArray orEmpty(JsonArray a) {
        return a == null ? new JsonArray() : a;
    }
}
