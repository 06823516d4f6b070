// Stand-in for the app's backend (see stubs/server/README.md): appraisal forms — reading by year,
// user or id, save with the state rules (confirm, send back), locks and the edit log, item
// comments, notifications to the appraiser or appraisee, blank item templates, the list of
// languages and the radar chart page drawn from the form's capability ratings.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import static standin.Web.F;
import static standin.Web.fail;

final class Forms {
    static final List<String> CLOSED_STATES = Arrays.asList("APPRAISER_CONF", "DEACTIVATED", "CLOSED");

    private final Store store;

    Forms(Store store) {
        this.store = store;
    }

    private ObjectNode formOr404(int fid) {
        ObjectNode f = store.form(fid);
        if (f == null) {
            throw fail(404, "There is no appraisal form " + fid + ".");
        }
        return f;
    }

    private String requireRole(ObjectNode f, Store.Session s) {
        String role = Store.role(f, s.userId);
        if (role == null) {
            throw fail(403, "You have no access to this appraisal form.");
        }
        return role;
    }

    /** The same rule as the app's BasePageFragment.formEditable. */
    static boolean editable(ObjectNode f, String role) {
        String state = f.path("state").asText();
        if (CLOSED_STATES.contains(state)) {
            return false;
        }
        if (state.equals("UNDER_REVIEW")) {
            return role != null;
        }
        return state.equals("SECOND_APPRAISER_REV") && "nextLevelManager".equals(role);
    }

    private String name(int userId) {
        ObjectNode u = store.user(userId);
        return u == null ? "someone" : u.path("displayName").asText();
    }

    // ---------------------------------------------------------------------------------------
    // Reading
    // ---------------------------------------------------------------------------------------

    MockResponse myForm(Store.Session s, int year) {
        ObjectNode f = store.formOf(s.userId, year);
        return f == null ? Web.ok(Web.list(F.arrayNode())) : Web.ok(Web.envelope(null, store.assemble(f)));
    }

    MockResponse formOfUser(Store.Session s, String userKey, int year) {
        ObjectNode target = store.findUser(userKey);
        if (target == null) {
            throw fail(404, "There is no user " + userKey + ".");
        }
        ObjectNode f = store.formOf(Store.id(target), year);
        if (f == null) {
            return Web.ok(Web.list(F.arrayNode()));
        }
        requireRole(f, s);
        return Web.ok(Web.envelope(null, store.assemble(f)));
    }

    MockResponse formById(Store.Session s, int fid) {
        ObjectNode f = formOr404(fid);
        requireRole(f, s);
        return Web.ok(Web.envelope(null, store.assemble(f)));
    }

    MockResponse languages() {
        return Web.ok(Web.list(store.languagesAvailable.deepCopy()));
    }

    MockResponse newItem(String objClass) {
        JsonNode t = store.templates.path(objClass);
        if (!t.isObject()) {
            throw fail(404, "There is no template for " + objClass + ".");
        }
        return Web.ok(Web.envelope(null, t.deepCopy()));
    }

    // ---------------------------------------------------------------------------------------
    // Locks and the edit log
    // ---------------------------------------------------------------------------------------

    private ObjectNode newLogEntry(ObjectNode f, int userId, boolean open) {
        ObjectNode e = F.objectNode();
        e.put("id", store.newId());
        e.put("formId", Store.id(f));
        e.set("user", store.summary(store.user(userId)));
        String now = Store.now();
        e.put("startTime", now);
        if (open) {
            e.putNull("endTime");
        } else {
            e.put("endTime", now);
        }
        store.editLog.add(e);
        return e;
    }

    private ObjectNode logEntry(int entryId) {
        for (ObjectNode e : store.editLog) {
            if (Store.id(e) == entryId) {
                return e;
            }
        }
        return null;
    }

    private void closeEntry(ObjectNode f) {
        ObjectNode e = logEntry(f.path("lockLogId").asInt());
        if (e != null && e.path("endTime").isNull()) {
            e.put("endTime", Store.now());
        }
        f.put("lockedBy", -1);
        f.put("lockLogId", -1);
    }

    private void refuseIfLockedByOther(ObjectNode f, Store.Session s) {
        int lockedBy = f.path("lockedBy").asInt(-1);
        if (lockedBy != -1 && lockedBy != s.userId) {
            ObjectNode e = logEntry(f.path("lockLogId").asInt());
            throw fail(409, "The form is being edited by " + name(lockedBy)
                    + (e == null ? "" : " since " + e.path("startTime").asText()) + ".");
        }
    }

    MockResponse lock(Store.Session s, int fid, boolean lock) {
        ObjectNode f = formOr404(fid);
        String role = requireRole(f, s);
        String text;
        if (lock) {
            if (!editable(f, role)) {
                throw fail(403, "The form (" + f.path("state").asText() + ") cannot be edited by you.");
            }
            refuseIfLockedByOther(f, s);
            if (f.path("lockedBy").asInt() == s.userId) {
                text = "You are already editing this form.";
            } else {
                ObjectNode e = newLogEntry(f, s.userId, true);
                f.put("lockedBy", s.userId);
                f.put("lockLogId", Store.id(e));
                text = "The form is locked for your changes.";
            }
        } else {
            refuseIfLockedByOther(f, s);
            if (f.path("lockedBy").asInt() == s.userId) {
                closeEntry(f);
                text = "The form is unlocked.";
            } else {
                text = "The form was not locked.";
            }
        }
        return Web.ok(Web.envelope(text, store.assemble(f)));
    }

    MockResponse editLog(Web.Req r, Store.Session s, int fid) {
        ObjectNode f = formOr404(fid);
        requireRole(f, s);
        List<ObjectNode> entries = new ArrayList<>();
        for (ObjectNode e : store.editLog) {
            if (e.path("formId").asInt() == fid) {
                entries.add(e);
            }
        }
        String q = r.query("q");
        if (q == null || q.isBlank()) {
            q = "{\"sortField\":\"id\",\"sortOrder\":\"desc\"}";
        }
        return Web.ok(Web.list(Store.filter(entries, q).deepCopy()));
    }

    MockResponse removeLock(Web.Req r, Store.Session s, int fid) {
        ObjectNode f = formOr404(fid);
        requireRole(f, s);
        ObjectNode e = logEntry(r.data0().path("id").asInt());
        if (e == null || e.path("formId").asInt() != fid) {
            throw fail(404, "There is no such entry in the change history of this form.");
        }
        String text = "The entry was not locked.";
        if (e.path("endTime").isNull()) {
            e.put("endTime", Store.now());
            text = "The lock held by " + e.path("user").path("displayName").asText() + " has been removed.";
        }
        if (f.path("lockLogId").asInt() == Store.id(e)) {
            f.put("lockedBy", -1);
            f.put("lockLogId", -1);
        }
        System.out.println("[stand-in] " + name(s.userId) + ": " + text);
        return Web.ok(Web.envelope(text, e.deepCopy()));
    }

    // ---------------------------------------------------------------------------------------
    // Save, confirm, send back
    // ---------------------------------------------------------------------------------------

    /** action null or "save" saves; "confirm" and "submit" (send back) also move the state. */
    MockResponse save(Web.Req r, Store.Session s, String action) {
        if (action == null) {
            action = "save";
        }
        if (!Arrays.asList("save", "confirm", "submit").contains(action)) {
            throw fail(404, "Unknown form action " + action + ".");
        }
        JsonNode posted = r.data0();
        ObjectNode f = formOr404(posted.path("id").asInt());
        String role = requireRole(f, s);
        if (!editable(f, role)) {
            throw fail(403, "The form (" + f.path("state").asText() + ") cannot be changed by you.");
        }
        refuseIfLockedByOther(f, s);
        String state = f.path("state").asText();
        boolean hasNext = f.path("nextLevelManagerId").asInt(-1) != -1;
        String newState = null;
        String text;
        switch (action) {
            case "confirm":
                if (state.equals("UNDER_REVIEW") && role.equals("manager")) {
                    newState = hasNext ? "SECOND_APPRAISER_REV" : "APPRAISER_CONF";
                } else if (state.equals("SECOND_APPRAISER_REV") && role.equals("nextLevelManager")) {
                    newState = "APPRAISER_CONF";
                } else {
                    throw fail(403, "Only the appraiser can confirm the form now.");
                }
                text = newState.equals("APPRAISER_CONF") ? "The appraisal has been confirmed."
                        : "The appraisal has been confirmed and passed to " + name(f.path("nextLevelManagerId").asInt()) + ".";
                break;
            case "submit":
                if (!(state.equals("SECOND_APPRAISER_REV") && role.equals("nextLevelManager"))) {
                    throw fail(403, "Only the next-level appraiser can send the form back now.");
                }
                newState = "UNDER_REVIEW";
                text = "The appraisal has been sent back to " + name(f.path("managerId").asInt()) + ".";
                break;
            default:
                text = "The appraisal form has been saved.";
        }
        ObjectNode work = f.deepCopy();
        merge(work, posted, role, store.user(s.userId));
        f.setAll(work);
        if (f.path("lockedBy").asInt() == s.userId) {
            closeEntry(f);
        } else {
            newLogEntry(f, s.userId, false);
        }
        if (newState != null) {
            f.put("state", newState);
            ObjectNode emp = store.user(f.path("employeeId").asInt());
            store.send("e-mail", emp, "The state of your appraisal " + f.path("year").asInt() + " is now " + newState
                    + " (" + action + " by " + name(s.userId) + ").");
        }
        f.put("modifiedDate", Store.now());
        System.out.println("[stand-in] form " + Store.id(f) + " " + action + " by " + name(s.userId) + " -> " + f.path("state").asText());
        return Web.ok(Web.envelope(text, store.assemble(f)));
    }

    private static String text(JsonNode n, String old) {
        if (n.isMissingNode()) {
            return old;
        }
        return n.isNull() ? "" : n.asText();
    }

    private static Map<Integer, JsonNode> byId(JsonNode list) {
        Map<Integer, JsonNode> m = new HashMap<>();
        for (JsonNode n : list) {
            m.put(n.path("id").asInt(), n);
        }
        return m;
    }

    /** Takes what the role may change from the posted form into the stored record. */
    private void merge(ObjectNode f, JsonNode p, String role, ObjectNode user) {
        boolean appraisee = role.equals("appraisee");
        boolean manager = role.equals("manager");
        boolean next = role.equals("nextLevelManager");
        boolean content = appraisee || manager;

        // objectives: both may add and edit; only the manager removes; each rates in their own column
        JsonNode objectives = p.path("objective").path("itemList");
        if (content && objectives.isArray()) {
            Map<Integer, JsonNode> old = byId(f.path("objectives"));
            ArrayNode out = F.arrayNode();
            List<Integer> kept = new ArrayList<>();
            for (JsonNode item : objectives) {
                if (!item.isObject()) {
                    continue;
                }
                ObjectNode n = store.normalizeObjective(item);
                JsonNode prev = old.get(n.path("id").asInt());
                if (prev == null && item.path("id").asInt(-1) > 0) {
                    n.put("id", store.newId()); // an id we never gave out
                }
                if (!appraisee) {
                    n.set("endYearEmployeeRating", prev == null ? Store.rating(null) : prev.path("endYearEmployeeRating").deepCopy());
                }
                if (!manager) {
                    n.set("endYearManagerRating", prev == null ? Store.rating(null) : prev.path("endYearManagerRating").deepCopy());
                    ((ObjectNode) n.path("endYearAgreededRating")).set("rating",
                            prev == null ? F.textNode("") : prev.path("endYearAgreededRating").path("rating"));
                }
                kept.add(n.path("id").asInt());
                out.add(n);
            }
            if (!manager) {
                for (JsonNode prev : f.path("objectives")) {
                    if (!kept.contains(prev.path("id").asInt())) {
                        out.add(prev.deepCopy());
                    }
                }
            }
            f.set("objectives", out);
        }

        // capabilities: ratings by their owners, focus next year by both
        JsonNode pageItems = p.path("dynamicPageList").path(0).path("pageItemList");
        if (content && pageItems.isArray()) {
            Map<Integer, JsonNode> posted = byId(pageItems);
            for (JsonNode stored : f.path("capabilities")) {
                JsonNode in = posted.get(stored.path("id").asInt());
                if (in == null) {
                    continue;
                }
                ObjectNode item = (ObjectNode) stored;
                if (in.has("focusNextYear")) {
                    item.put("focusNextYear", in.path("focusNextYear").asBoolean());
                }
                if (appraisee && in.has("endYearEmployeeRating")) {
                    item.set("endYearEmployeeRating", Store.rating(in.path("endYearEmployeeRating").path("rating")));
                }
                if (manager && in.has("endYearManagerRating")) {
                    item.set("endYearManagerRating", Store.rating(in.path("endYearManagerRating").path("rating")));
                }
                if (manager && in.has("endYearAgreedRating")) {
                    item.set("endYearAgreedRating", Store.rating(in.path("endYearAgreedRating").path("rating")));
                }
            }
        }

        // review and development items, within the counts the app allows
        JsonNode reviews = p.path("appraisalReview").path("itemList");
        if (content && reviews.isArray()) {
            Map<Integer, JsonNode> old = byId(f.path("reviewItems"));
            ArrayNode out = F.arrayNode();
            int self = 0;
            int team = 0;
            for (JsonNode in : reviews) {
                if (!in.isObject()) {
                    continue;
                }
                ObjectNode item = F.objectNode();
                int rid = in.path("id").asInt(-1);
                item.put("id", rid > 0 && old.containsKey(rid) ? rid : store.newId());
                String type = in.path("type").asText("SELF").equals("TEAM") ? "TEAM" : "SELF";
                if (type.equals("TEAM")) {
                    team++;
                } else {
                    self++;
                }
                item.put("type", type);
                int crit = in.path("appraisalCriterion").path("id").asInt(0);
                item.put("criterionId", store.criteria.containsKey(crit) ? crit : 0);
                item.put("reason", text(in.path("reason"), ""));
                item.put("activites", text(in.path("activites"), ""));
                ObjectNode agreed = Store.rating(in.path("endYearAgreedRating").path("rating"));
                agreed.put("review", text(in.path("endYearAgreedRating").path("review"), ""));
                item.set("endYearAgreedRating", agreed);
                out.add(item);
            }
            if (self > 2) {
                throw fail(400, store.msg(user, "epm2.review.error.maxItemCount.SELF", "Too many self focus items."));
            }
            if (team > 1) {
                throw fail(400, store.msg(user, "epm2.review.error.maxItemCount.TEAM", "Too many team focus items."));
            }
            if (self < 1) {
                throw fail(400, store.msg(user, "epm2.review.error.minItemCount.SELF", "A self focus item is required."));
            }
            f.set("reviewItems", out);
        }

        // mobility: one rating, keyed by itself
        JsonNode mobility = p.path("mobility");
        if (content && mobility.isObject()) {
            String rating = null;
            for (Iterator<Map.Entry<String, JsonNode>> it = mobility.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                String v = e.getValue().path("rating").asText("");
                rating = v.isEmpty() || e.getValue().path("rating").isNull() ? e.getKey() : v;
            }
            if (rating == null || rating.isEmpty()) {
                f.putNull("mobility");
            } else {
                f.put("mobility", rating);
            }
        }

        // languages: name -> rating
        JsonNode language = p.path("language");
        if (content && language.isObject()) {
            ObjectNode langs = F.objectNode();
            for (Iterator<Map.Entry<String, JsonNode>> it = language.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (e.getKey().isBlank()) {
                    continue;
                }
                langs.put(e.getKey(), e.getValue().path("rating").asText(""));
            }
            f.set("languages", langs);
        }

        // applause
        JsonNode applause = p.path("applause");
        if (content && applause.isObject()) {
            ObjectNode a = (ObjectNode) f.path("applause");
            for (String k : new String[]{"teamAchievement", "selfAchievement", "appreciation"}) {
                a.put(k, text(applause.path(k), a.path(k).asText("")));
            }
        }

        // overall rating and the three comments, each by its own role
        if (manager) {
            if (p.has("overallRating")) {
                f.put("overallRating", p.path("overallRating").asText(""));
            }
            if (p.has("tooNewToRate")) {
                f.put("tooNewToRate", p.path("tooNewToRate").asBoolean());
            }
            f.put("overallMgrComment", text(p.path("overallMgrComment"), f.path("overallMgrComment").asText()));
        }
        if (appraisee) {
            f.put("overallEmpComment", text(p.path("overallEmpComment"), f.path("overallEmpComment").asText()));
        }
        if (next) {
            f.put("overallSecondMgrComment", text(p.path("overallSecondMgrComment"), f.path("overallSecondMgrComment").asText()));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Notifications and comments
    // ---------------------------------------------------------------------------------------

    MockResponse notify(Web.Req r, Store.Session s, int fid, boolean toAppraiser) {
        ObjectNode f = formOr404(fid);
        String role = requireRole(f, s);
        ObjectNode to;
        if (toAppraiser) {
            if (!role.equals("appraisee")) {
                throw fail(403, "Only the appraisee can notify the appraiser.");
            }
            to = store.user(f.path("managerId").asInt());
            if (to == null) {
                throw fail(400, "This form has no appraiser.");
            }
        } else {
            if (role.equals("appraisee")) {
                throw fail(403, "Only an appraiser can notify the appraisee.");
            }
            to = store.user(f.path("employeeId").asInt());
        }
        String msg = r.data0().path("msg").asText("").trim();
        ObjectNode emp = store.user(f.path("employeeId").asInt());
        store.send("e-mail", to, name(s.userId) + " about the appraisal " + f.path("year").asInt() + " of "
                + emp.path("displayName").asText() + ": " + (msg.isEmpty() ? "(no message)" : msg));
        return Web.ok(Web.envelope("Your message has been sent to " + to.path("displayName").asText() + "."));
    }

    MockResponse comments(Store.Session s, int fid, String objClass, String itemId) {
        requireRole(formOr404(fid), s);
        ArrayNode out = F.arrayNode();
        for (ObjectNode c : store.formComments) {
            if (c.path("formId").asInt() == fid && c.path("objClass").asText().equals(objClass)
                    && c.path("itemId").asText().equals(itemId)) {
                out.add(c.deepCopy());
            }
        }
        return Web.ok(Web.list(out));
    }

    MockResponse newComment(Store.Session s, int fid, String objClass, String itemId) {
        requireRole(formOr404(fid), s);
        ObjectNode c = F.objectNode();
        c.put("id", -1);
        c.put("formId", fid);
        c.put("objClass", objClass);
        c.put("itemId", itemId);
        c.put("content", "");
        return Web.ok(Web.envelope(null, c));
    }

    MockResponse saveComment(Web.Req r, Store.Session s, int fid, String objClass, String itemId) {
        requireRole(formOr404(fid), s);
        String content = r.data0().path("content").asText("").trim();
        if (content.isEmpty()) {
            throw fail(400, "Please write a comment first.");
        }
        ObjectNode c = F.objectNode();
        c.put("id", store.newId());
        c.put("formId", fid);
        c.put("objClass", objClass);
        c.put("itemId", itemId);
        c.put("content", content);
        c.set("user", store.summary(store.user(s.userId)));
        String now = Store.now();
        c.put("createdDate", now);
        c.put("modifiedDate", now);
        store.formComments.add(c);
        return Web.ok(Web.envelope("Your comment has been added.", c.deepCopy()));
    }

    // ---------------------------------------------------------------------------------------
    // Radar chart
    // ---------------------------------------------------------------------------------------

    MockResponse radarChart(Store.Session s, int fid, String pageId) {
        ObjectNode f = formOr404(fid);
        requireRole(f, s);
        if (!pageId.equals(String.valueOf(fid * 10 + 2))) {
            throw fail(404, "The form has no page " + pageId + ".");
        }
        JsonNode items = f.path("capabilities");
        int n = items.size();
        double cx = 170;
        double cy = 165;
        double radius = 110;
        StringBuilder svg = new StringBuilder();
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 340 360\" width=\"100%\" font-family=\"sans-serif\" font-size=\"10\">");
        for (int level = 1; level <= 6; level++) {
            svg.append("<polygon fill=\"none\" stroke=\"#ddd\" points=\"").append(points(n, cx, cy, radius * level / 6.0, null, 0)).append("\"/>");
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double a = angle(i, n);
            double x = cx + radius * Math.cos(a);
            double y = cy + radius * Math.sin(a);
            svg.append(String.format(Locale.ROOT, "<line x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\" stroke=\"#ccc\"/>", cx, cy, x, y));
            String label = store.criteria.get(items.path(i).path("criterionId").asInt()).path("name").asText();
            names.add(label);
            double lx = cx + (radius + 14) * Math.cos(a);
            double ly = cy + (radius + 14) * Math.sin(a) + 3;
            String anchor = Math.abs(Math.cos(a)) < 0.2 ? "middle" : (Math.cos(a) > 0 ? "start" : "end");
            svg.append(String.format(Locale.ROOT, "<text x=\"%.1f\" y=\"%.1f\" text-anchor=\"%s\">%s</text>", lx, ly, anchor, Web.esc(label)));
        }
        String[][] series = {
                {"endYearEmployeeRating", "#1f77b4", "Appraisee"},
                {"endYearManagerRating", "#ff7f0e", "Appraiser"},
                {"endYearAgreedRating", "#2ca02c", "Agreed"}};
        int legendY = 330;
        int legendX = 40;
        for (String[] serie : series) {
            svg.append("<polygon class=\"rating ").append(serie[0]).append("\" fill=\"").append(serie[1])
                    .append("\" fill-opacity=\"0.15\" stroke=\"").append(serie[1]).append("\" stroke-width=\"2\" points=\"")
                    .append(points(n, cx, cy, radius / 6.0, items, series(serie[0])))
                    .append("\" data-ratings=\"").append(ratings(items, serie[0])).append("\"/>");
            svg.append("<rect x=\"").append(legendX).append("\" y=\"").append(legendY).append("\" width=\"10\" height=\"10\" fill=\"")
                    .append(serie[1]).append("\"/><text x=\"").append(legendX + 14).append("\" y=\"").append(legendY + 9).append("\">")
                    .append(serie[2]).append("</text>");
            legendX += 95;
        }
        svg.append("</svg>");
        ObjectNode emp = store.user(f.path("employeeId").asInt());
        String title = emp.path("displayName").asText() + " " + f.path("year").asInt();
        String body = "<h3 style=\"font-family:sans-serif;font-size:14px;margin:4px\">" + Web.esc(title) + "</h3>" + svg
                + "<table style=\"display:none\" id=\"ratings\">" + table(items, names) + "</table>";
        return Web.html(200, Web.page("Radar chart - " + title, body));
    }

    private static int series(String field) {
        switch (field) {
            case "endYearEmployeeRating":
                return 1;
            case "endYearManagerRating":
                return 2;
            default:
                return 3;
        }
    }

    private static final String[] SERIES_FIELDS = {null, "endYearEmployeeRating", "endYearManagerRating", "endYearAgreedRating"};

    private static double angle(int i, int n) {
        return -Math.PI / 2 + 2 * Math.PI * i / Math.max(n, 1);
    }

    private static int value(JsonNode rating) {
        String v = rating.path("rating").asText("");
        return v.matches("[1-6]") ? Integer.parseInt(v) : 0;
    }

    /** Grid ring (items null) or the polygon of one rating series (scaled by step per point). */
    private static String points(int n, double cx, double cy, double r, JsonNode items, int serie) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            double len = items == null ? r : r * (serie == 0 ? 0 : value(items.path(i).path(SERIES_FIELDS[serie])));
            double a = angle(i, n);
            sb.append(String.format(Locale.ROOT, "%.1f,%.1f ", cx + len * Math.cos(a), cy + len * Math.sin(a)));
        }
        return sb.toString().trim();
    }

    private static String ratings(JsonNode items, String field) {
        StringBuilder sb = new StringBuilder();
        for (JsonNode item : items) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value(item.path(field)));
        }
        return sb.toString();
    }

    private static String table(JsonNode items, List<String> names) {
        StringBuilder sb = new StringBuilder("<tr><th>Capability</th><th>Appraisee</th><th>Appraiser</th><th>Agreed</th></tr>");
        for (int i = 0; i < items.size(); i++) {
            JsonNode it = items.path(i);
            sb.append("<tr><td>").append(Web.esc(names.get(i))).append("</td><td>").append(value(it.path("endYearEmployeeRating")))
                    .append("</td><td>").append(value(it.path("endYearManagerRating"))).append("</td><td>")
                    .append(value(it.path("endYearAgreedRating"))).append("</td></tr>");
        }
        return sb.toString();
    }
}
