// Stand-in for the app's backend (see stubs/server/README.md): the in-memory state, loaded fresh
// from data.json on each start, and the JSON shapes the app reads (profile, user summaries, the
// assembled appraisal form). Every answer of the server is computed from this state.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.Web.F;

final class Store {
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final SecureRandom RANDOM = new SecureRandom();

    /** A signed-in browser or app session, named by its JSESSIONID cookie. */
    static final class Session {
        final String id;
        final int userId;
        String deviceId;
        boolean deviceVerified;

        Session(String id, int userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    /** Something uploaded: an attachment or a portrait. */
    static final class Blob {
        final ObjectNode meta;
        final byte[] bytes;

        Blob(ObjectNode meta, byte[] bytes) {
            this.meta = meta;
            this.bytes = bytes;
        }
    }

    static final class Code {
        final String code;
        final long expiresAt;

        Code(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    final Map<Integer, ObjectNode> users = new LinkedHashMap<>();
    final Map<Integer, ObjectNode> forms = new LinkedHashMap<>();
    final Map<Integer, ObjectNode> cycles = new HashMap<>();
    final Map<Integer, ObjectNode> criteria = new LinkedHashMap<>();
    final ObjectNode schemes;
    final ArrayNode languagesAvailable;
    final ObjectNode langresources;
    final ObjectNode sso;
    final ObjectNode templates;
    final List<ObjectNode> formComments = new ArrayList<>();
    final List<ObjectNode> teamComments = new ArrayList<>();
    final List<ObjectNode> editLog = new ArrayList<>();
    final Map<String, Blob> attachments = new LinkedHashMap<>();
    final Map<Integer, byte[]> photos = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, Code> verificationCodes = new HashMap<>();
    final Map<Integer, Boolean> securityRoundPassed = new HashMap<>();
    final Map<String, Integer> resetTokens = new HashMap<>();
    final List<String> outbox = new ArrayList<>();
    String lastVerificationCode;
    private int nextId = 100000;

    Store(JsonNode data) {
        scanIds(data); // ids made while loading must not meet any id written in the data
        schemes = (ObjectNode) data.path("ratingSchemes").deepCopy();
        languagesAvailable = (ArrayNode) data.path("languagesAvailable").deepCopy();
        langresources = (ObjectNode) data.path("langresources").deepCopy();
        sso = data.path("sso").isObject() ? (ObjectNode) data.path("sso").deepCopy() : F.objectNode();
        templates = (ObjectNode) data.path("templates").deepCopy();
        for (JsonNode u : data.path("users")) {
            ObjectNode user = (ObjectNode) u.deepCopy();
            if (!user.path("devices").isArray()) {
                user.putArray("devices");
            }
            users.put(user.path("id").asInt(), user);
            seeId(user.path("id").asInt());
            if (user.path("photoColor").isTextual()) {
                photos.put(user.path("id").asInt(), Png.portrait(user.path("photoColor").asText(), 96));
            }
        }
        for (JsonNode c : data.path("criteria")) {
            criteria.put(c.path("id").asInt(), (ObjectNode) c.deepCopy());
        }
        for (JsonNode c : data.path("cycles")) {
            cycles.put(c.path("year").asInt(), (ObjectNode) c.deepCopy());
        }
        for (JsonNode f : data.path("forms")) {
            ObjectNode form = loadForm(f);
            forms.put(form.path("id").asInt(), form);
        }
        for (JsonNode c : data.path("formComments")) {
            ObjectNode comment = (ObjectNode) c.deepCopy();
            seeId(comment.path("id").asInt());
            formComments.add(comment);
        }
        for (JsonNode c : data.path("teamComments")) {
            ObjectNode comment = (ObjectNode) c.deepCopy();
            seeId(comment.path("id").asInt());
            teamComments.add(comment);
        }
        for (JsonNode e : data.path("editLog")) {
            ObjectNode entry = (ObjectNode) e.deepCopy();
            seeId(entry.path("id").asInt());
            editLog.add(entry);
        }
        for (JsonNode a : data.path("attachments")) {
            ObjectNode meta = (ObjectNode) a.deepCopy();
            seeId(meta.path("id").asInt());
            byte[] bytes = Png.document(meta.path("color").asText("#999999"), 140, 200);
            meta.remove("color");
            meta.put("contentType", "image/png");
            attachments.put(meta.path("guid").asText(), new Blob(meta, bytes));
        }
    }

    static Store load(Path dataFile) {
        try {
            JsonNode data;
            if (dataFile != null && Files.isRegularFile(dataFile)) {
                data = Web.JSON.readTree(dataFile.toFile());
            } else {
                try (InputStream in = Store.class.getResourceAsStream("/data.json")) {
                    if (in == null) {
                        throw new IllegalStateException("data.json not found at " + dataFile + " nor on the class path");
                    }
                    data = Web.JSON.readTree(in);
                }
            }
            return new Store(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Ids, time, codes
    // ---------------------------------------------------------------------------------------

    private void scanIds(JsonNode n) {
        if (n.isObject()) {
            if (n.path("id").isIntegralNumber()) {
                seeId(n.path("id").asInt());
            }
            n.elements().forEachRemaining(this::scanIds);
        } else if (n.isArray()) {
            n.elements().forEachRemaining(this::scanIds);
        }
    }

    private void seeId(int id) {
        if (id >= nextId) {
            nextId = id + 1;
        }
    }

    int newId() {
        return nextId++;
    }

    static String now() {
        return ISO.format(Instant.now());
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    void send(String channel, ObjectNode user, String text) {
        String address = channel.equals("SMS") ? user.path("mobile").asText() : user.path("email").asText();
        String line = "[stand-in " + channel + " to " + user.path("displayName").asText() + " <" + address + ">] " + text;
        outbox.add(line);
        System.out.println(line);
    }

    // ---------------------------------------------------------------------------------------
    // Users
    // ---------------------------------------------------------------------------------------

    ObjectNode user(int id) {
        return users.get(id);
    }

    /** By numeric id or by staff id (case-insensitive). */
    ObjectNode findUser(String idOrStaffId) {
        if (idOrStaffId == null) {
            return null;
        }
        String s = idOrStaffId.trim();
        if (s.matches("\\d+")) {
            ObjectNode u = users.get(Integer.parseInt(s));
            if (u != null) {
                return u;
            }
        }
        for (ObjectNode u : users.values()) {
            if (u.path("staffId").asText().equalsIgnoreCase(s)) {
                return u;
            }
        }
        return null;
    }

    static int id(JsonNode n) {
        return n.path("id").asInt();
    }

    /** What the app shows of another person: forms, comments, search results, appraisee list. */
    ObjectNode summary(ObjectNode u) {
        if (u == null) {
            return null;
        }
        ObjectNode s = F.objectNode();
        s.put("id", id(u));
        s.put("staffId", u.path("staffId").asText());
        s.put("displayName", u.path("displayName").asText());
        s.put("fullName", u.path("fullName").asText(u.path("displayName").asText()));
        s.put("positionDesc", u.path("position").asText());
        s.putObject("position").put("name", u.path("position").asText());
        s.put("grade_1", u.path("grade_1").asText());
        s.put("email", u.path("email").asText());
        s.put("exEmployee", u.path("exEmployee").asBoolean(false));
        return s;
    }

    /** data[0] of api/me. */
    ObjectNode me(ObjectNode u) {
        ObjectNode me = summary(u);
        me.put("displayLanguage", u.path("displayLanguage").asText("en"));
        me.set("lastLogonDate", u.path("lastLogonDate").isTextual() ? u.path("lastLogonDate") : F.nullNode());
        me.put("passwordNewGenerated", u.path("passwordNewGenerated").asBoolean(false));
        me.put("mobile", u.path("mobile").asText());
        ObjectNode mgr = user(u.path("managerId").asInt(-1));
        me.set("manager", mgr == null ? F.nullNode() : summary(mgr));
        return me;
    }

    // ---------------------------------------------------------------------------------------
    // Language maps
    // ---------------------------------------------------------------------------------------

    /** The map for a locale: every key of "en", overlaid with the locale's own texts. */
    ObjectNode langMap(String locale) {
        if (!langresources.has(locale)) {
            return null;
        }
        ObjectNode map = F.objectNode();
        map.setAll((ObjectNode) langresources.path("en"));
        map.setAll((ObjectNode) langresources.path(locale));
        return map;
    }

    String msg(ObjectNode user, String key, String fallback) {
        ObjectNode map = langMap(user == null ? "en" : user.path("displayLanguage").asText("en"));
        if (map == null) {
            map = langMap("en");
        }
        return map.path(key).asText(fallback);
    }

    // ---------------------------------------------------------------------------------------
    // Forms: stored record -> the form JSON the app reads
    // ---------------------------------------------------------------------------------------

    private ObjectNode loadForm(JsonNode f) {
        ObjectNode form = F.objectNode();
        int fid = id(f);
        seeId(fid);
        form.put("id", fid);
        form.put("year", f.path("year").asInt());
        form.put("employeeId", f.path("employeeId").asInt());
        ObjectNode emp = user(f.path("employeeId").asInt());
        int managerId = f.has("managerId") ? f.path("managerId").asInt() : emp.path("managerId").asInt(-1);
        ObjectNode mgr = user(managerId);
        int nextId = f.has("nextLevelManagerId") ? f.path("nextLevelManagerId").asInt(-1)
                : (mgr == null ? -1 : mgr.path("managerId").asInt(-1));
        form.put("managerId", mgr == null ? -1 : managerId);
        form.put("nextLevelManagerId", user(nextId) == null ? -1 : nextId);
        form.put("state", f.path("state").asText("UNDER_REVIEW"));
        form.put("epmType", f.path("epmType").asText("2"));
        ArrayNode objectives = form.putArray("objectives");
        for (JsonNode o : f.path("objectives")) {
            ObjectNode item = normalizeObjective(o);
            seeId(id(item));
            objectives.add(item);
        }
        // one capability item per criterion, in criterion order
        Map<Integer, JsonNode> given = new HashMap<>();
        for (JsonNode c : f.path("capabilities")) {
            given.put(c.path("criterionId").asInt(), c);
        }
        ArrayNode caps = form.putArray("capabilities");
        for (int critId : criteria.keySet()) {
            JsonNode c = given.getOrDefault(critId, F.objectNode());
            ObjectNode item = F.objectNode();
            item.put("id", fid * 100 + critId);
            seeId(fid * 100 + critId);
            item.put("criterionId", critId);
            item.put("focusNextYear", c.path("focusNextYear").asBoolean(false));
            item.set("endYearEmployeeRating", rating(c.path("employee")));
            item.set("endYearManagerRating", rating(c.path("manager")));
            item.set("endYearAgreedRating", rating(c.path("agreed")));
            caps.add(item);
        }
        ArrayNode reviews = form.putArray("reviewItems");
        for (JsonNode r : f.path("reviewItems")) {
            ObjectNode item = F.objectNode();
            item.put("id", r.has("id") ? id(r) : newId());
            seeId(id(item));
            item.put("type", r.path("type").asText("SELF"));
            item.put("criterionId", r.path("criterionId").asInt(0));
            item.put("reason", r.path("reason").asText(""));
            item.put("activites", r.path("activites").asText(""));
            ObjectNode agreed = rating(r.path("rating"));
            agreed.put("review", r.path("difference").asText(""));
            item.set("endYearAgreedRating", agreed);
            reviews.add(item);
        }
        if (reviews.size() == 0) {
            ObjectNode item = F.objectNode();
            item.put("id", newId());
            item.put("type", "SELF");
            item.put("criterionId", 0);
            item.put("reason", "");
            item.put("activites", "");
            ObjectNode agreed = rating(F.nullNode());
            agreed.put("review", "");
            item.set("endYearAgreedRating", agreed);
            reviews.add(item);
        }
        form.set("mobility", f.path("mobility").isTextual() ? f.path("mobility") : F.nullNode());
        form.set("languages", f.path("languages").isObject() ? f.path("languages").deepCopy() : F.objectNode());
        ObjectNode applause = form.putObject("applause");
        applause.put("teamAchievement", f.path("applause").path("teamAchievement").asText(""));
        applause.put("selfAchievement", f.path("applause").path("selfAchievement").asText(""));
        applause.put("appreciation", f.path("applause").path("appreciation").asText(""));
        form.set("overallRating", f.path("overallRating").isTextual() ? f.path("overallRating") : F.textNode(""));
        form.put("tooNewToRate", f.path("tooNewToRate").asBoolean(false));
        form.put("overallEmpComment", f.path("overallEmpComment").asText(""));
        form.put("overallMgrComment", f.path("overallMgrComment").asText(""));
        form.put("overallSecondMgrComment", f.path("overallSecondMgrComment").asText(""));
        form.put("lockedBy", -1);
        form.put("lockLogId", -1);
        form.put("modifiedDate", f.path("modifiedDate").asText(now()));
        return form;
    }

    static ObjectNode rating(JsonNode value) {
        ObjectNode r = F.objectNode();
        r.put("rating", value != null && (value.isTextual() || value.isNumber()) ? value.asText() : "");
        return r;
    }

    /** An objective item with exactly the fields the app edits; a fresh id if it has none. */
    ObjectNode normalizeObjective(JsonNode o) {
        ObjectNode item = F.objectNode();
        int oid = o.path("id").asInt(-1);
        item.put("id", oid > 0 ? oid : newId());
        item.put("subject", o.path("subject").asText(""));
        item.put("description", o.path("description").asText(""));
        item.put("agreedAction", o.path("agreedAction").asText(""));
        item.set("endYearEmployeeRating", rating(o.path("endYearEmployeeRating").path("rating")));
        item.set("endYearManagerRating", rating(o.path("endYearManagerRating").path("rating")));
        ObjectNode agreed = rating(o.path("endYearAgreededRating").path("rating"));
        agreed.put("review", o.path("endYearAgreededRating").path("review").asText(""));
        item.set("endYearAgreededRating", agreed);
        return item;
    }

    ObjectNode form(int id) {
        return forms.get(id);
    }

    ObjectNode formOf(int employeeId, int year) {
        for (ObjectNode f : forms.values()) {
            if (f.path("employeeId").asInt() == employeeId && f.path("year").asInt() == year) {
                return f;
            }
        }
        return null;
    }

    /** The user's role on the form, or null when the user has none. */
    static String role(ObjectNode form, int userId) {
        if (form.path("employeeId").asInt() == userId) {
            return "appraisee";
        }
        if (form.path("managerId").asInt() == userId) {
            return "manager";
        }
        if (form.path("nextLevelManagerId").asInt() == userId) {
            return "nextLevelManager";
        }
        return null;
    }

    ObjectNode cycle(int year) {
        ObjectNode c = cycles.get(year);
        if (c == null) {
            c = F.objectNode();
            c.put("id", year);
            c.put("year", year);
            c.put("name", "Appraisal " + year);
            c.putObject("appraisalConfig");
        }
        return c;
    }

    ObjectNode scheme(String name) {
        return (ObjectNode) schemes.path(name).deepCopy();
    }

    ObjectNode criterionNode(int critId) {
        ObjectNode c = criteria.get(critId);
        return c == null ? null : c.deepCopy();
    }

    /** The full form JSON as the app reads it. */
    ObjectNode assemble(ObjectNode f) {
        int fid = id(f);
        int year = f.path("year").asInt();
        ObjectNode out = F.objectNode();
        out.put("id", fid);
        out.put("year", year);
        out.put("state", f.path("state").asText());
        out.put("epmType", f.path("epmType").asText());
        out.set("employee", summary(user(f.path("employeeId").asInt())));
        ObjectNode mgr = user(f.path("managerId").asInt());
        out.set("manager", mgr == null ? F.nullNode() : summary(mgr));
        ObjectNode next = user(f.path("nextLevelManagerId").asInt());
        out.set("nextLevelManager", next == null ? F.nullNode() : summary(next));
        ObjectNode cyc = cycle(year).deepCopy();
        out.set("appraisalCycle", cyc);

        ObjectNode objective = out.putObject("objective");
        objective.put("id", fid * 10 + 1);
        objective.set("itemList", f.path("objectives").deepCopy());
        objective.set("ratingScheme", scheme("star"));

        ArrayNode pages = out.putArray("dynamicPageList");
        ObjectNode page = pages.addObject();
        page.put("id", fid * 10 + 2);
        page.put("name", "Core capabilities");
        ObjectNode pagedef = page.putObject("pagedef");
        pagedef.put("id", cyc.path("id").asInt() * 10 + 2);
        pagedef.put("name", "Core capabilities");
        ArrayNode crit = pagedef.putArray("criteria");
        for (ObjectNode c : criteria.values()) {
            crit.add(c.deepCopy());
        }
        pagedef.set("appraisalRatingScheme", scheme("star"));
        ArrayNode pageItems = page.putArray("pageItemList");
        for (JsonNode c : f.path("capabilities")) {
            ObjectNode item = (ObjectNode) c.deepCopy();
            item.set("appraisalCriterion", criterionNode(c.path("criterionId").asInt()));
            item.remove("criterionId");
            pageItems.add(item);
        }

        ObjectNode review = out.putObject("appraisalReview");
        review.put("id", fid * 10 + 3);
        ArrayNode reviewItems = review.putArray("itemList");
        for (JsonNode r : f.path("reviewItems")) {
            ObjectNode item = (ObjectNode) r.deepCopy();
            ObjectNode c = criterionNode(r.path("criterionId").asInt());
            item.set("appraisalCriterion", c == null ? F.nullNode() : c);
            item.remove("criterionId");
            reviewItems.add(item);
        }

        ObjectNode mobility = out.putObject("mobility");
        if (f.path("mobility").isTextual()) {
            ObjectNode m = mobility.putObject(f.path("mobility").asText());
            m.put("id", fid * 10 + 4);
            m.put("rating", f.path("mobility").asText());
        }
        out.set("mobilityRatingScheme", scheme("mobility"));
        ObjectNode language = out.putObject("language");
        int n = 0;
        for (Iterator<Map.Entry<String, JsonNode>> it = f.path("languages").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            ObjectNode l = language.putObject(e.getKey());
            l.put("id", fid * 100 + 50 + (n++));
            l.set("rating", e.getValue().isTextual() ? e.getValue() : F.textNode(""));
        }
        out.set("languageRatingScheme", scheme("language"));

        ObjectNode applause = (ObjectNode) f.path("applause").deepCopy();
        applause.put("id", fid * 10 + 5);
        out.set("applause", applause);

        out.set("overallRating", f.path("overallRating"));
        out.set("overallRatingScheme", scheme("star"));
        out.put("tooNewToRate", f.path("tooNewToRate").asBoolean());
        out.put("overallEmpComment", f.path("overallEmpComment").asText());
        out.put("overallMgrComment", f.path("overallMgrComment").asText());
        out.put("overallSecondMgrComment", f.path("overallSecondMgrComment").asText());
        ObjectNode locker = user(f.path("lockedBy").asInt());
        out.set("lockedBy", locker == null ? F.nullNode() : summary(locker));
        out.put("modifiedDate", f.path("modifiedDate").asText());
        return out;
    }

    /** The short form shown in the appraisee list. */
    ObjectNode formBrief(ObjectNode f) {
        ObjectNode b = F.objectNode();
        b.put("id", id(f));
        b.put("year", f.path("year").asInt());
        b.put("epmType", f.path("epmType").asText());
        b.put("state", f.path("state").asText());
        b.set("employee", summary(user(f.path("employeeId").asInt())));
        b.set("overallRating", f.path("overallRating"));
        b.set("overallRatingScheme", scheme("star"));
        return b;
    }

    // ---------------------------------------------------------------------------------------
    // Filters sent as q (GeneralUtils.generateEncodedFilter)
    // ---------------------------------------------------------------------------------------

    /**
     * Applies {"conditions": {field: {option, value}}, "pageSize", "page", "sortField",
     * "sortOrder"} to the items. LK is a case-insensitive "contains" (on fullName it also looks at
     * displayName), EQ a case-insensitive equality; a field is looked up on the item, then under
     * "user".
     */
    static ArrayNode filter(List<? extends JsonNode> items, String q) {
        JsonNode filter = F.objectNode();
        if (q != null && !q.isBlank()) {
            try {
                filter = Web.JSON.readTree(q);
            } catch (IOException e) {
                throw Web.fail(400, "The filter q is not valid JSON.");
            }
        }
        List<JsonNode> kept = new ArrayList<>();
        for (JsonNode item : items) {
            boolean ok = true;
            for (Iterator<Map.Entry<String, JsonNode>> it = filter.path("conditions").fields(); it.hasNext() && ok; ) {
                Map.Entry<String, JsonNode> c = it.next();
                JsonNode cond = c.getValue();
                String option = cond.isObject() ? cond.path("option").asText("EQ") : "EQ";
                String value = (cond.isObject() ? cond.path("value").asText("") : cond.asText("")).toLowerCase(Locale.ROOT);
                List<String> fieldValues = new ArrayList<>();
                fieldValues.add(field(item, c.getKey()));
                if (c.getKey().equals("fullName")) {
                    fieldValues.add(field(item, "displayName"));
                }
                boolean any = false;
                for (String fv : fieldValues) {
                    fv = fv.toLowerCase(Locale.ROOT);
                    switch (option.toUpperCase(Locale.ROOT)) {
                        case "LK":
                            any |= fv.contains(value.replace("%", ""));
                            break;
                        case "NE":
                            any |= !fv.equals(value);
                            break;
                        default:
                            any |= fv.equals(value);
                    }
                }
                ok = any;
            }
            if (ok) {
                kept.add(item);
            }
        }
        String sortField = filter.path("sortField").asText("");
        if (!sortField.isEmpty()) {
            boolean desc = filter.path("sortOrder").asText("asc").equalsIgnoreCase("desc");
            kept.sort((a, b) -> {
                String va = field(a, sortField);
                String vb = field(b, sortField);
                int cmp;
                if (va.matches("-?\\d+") && vb.matches("-?\\d+")) {
                    cmp = Long.compare(Long.parseLong(va), Long.parseLong(vb));
                } else {
                    cmp = va.compareToIgnoreCase(vb);
                }
                return desc ? -cmp : cmp;
            });
        }
        int pageSize = filter.path("pageSize").asInt(0);
        int page = Math.max(1, filter.path("page").asInt(1));
        ArrayNode out = F.arrayNode();
        int from = pageSize > 0 ? (page - 1) * pageSize : 0;
        int to = pageSize > 0 ? Math.min(kept.size(), from + pageSize) : kept.size();
        for (int i = from; i < to; i++) {
            out.add(kept.get(i));
        }
        return out;
    }

    private static String field(JsonNode item, String name) {
        JsonNode v = item.path(name);
        if (v.isMissingNode()) {
            v = item.path("user").path(name);
        }
        if (v.isObject()) {
            v = v.has("name") ? v.path("name") : v.path("id");
        }
        return v.isMissingNode() || v.isNull() ? "" : v.asText();
    }
}
