// Stand-in for the app's backend (see stubs/server/README.md): people and files — user search,
// the appraisee list, team (peer) comments, portraits and form attachments (bytes kept in memory).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

import static standin.Web.F;
import static standin.Web.fail;

final class People {
    static final int MAX_UPLOAD = 10 * 1024 * 1024;

    private final Store store;

    People(Store store) {
        this.store = store;
    }

    // ---------------------------------------------------------------------------------------
    // Users and appraisees
    // ---------------------------------------------------------------------------------------

    /** api/user/public?q=filter: user summaries matching the filter's conditions. */
    MockResponse searchUsers(Web.Req r) {
        List<ObjectNode> all = new ArrayList<>();
        for (ObjectNode u : store.users.values()) {
            all.add(store.summary(u));
        }
        return Web.ok(Web.list(Store.filter(all, r.query("q"))));
    }

    /**
     * api/epm/myappraisee: one entry {user, appraisalForm} per employee whose form the user
     * appraises (as manager or next-level manager), with the latest such form, by name.
     */
    MockResponse myAppraisees(Web.Req r, Store.Session s) {
        Map<Integer, ObjectNode> latest = new LinkedHashMap<>();
        for (ObjectNode f : store.forms.values()) {
            String role = Store.role(f, s.userId);
            if (role == null || role.equals("appraisee")) {
                continue;
            }
            int emp = f.path("employeeId").asInt();
            ObjectNode have = latest.get(emp);
            if (have == null || have.path("year").asInt() < f.path("year").asInt()) {
                latest.put(emp, f);
            }
        }
        List<ObjectNode> entries = new ArrayList<>();
        for (ObjectNode f : latest.values()) {
            ObjectNode e = F.objectNode();
            e.set("user", store.summary(store.user(f.path("employeeId").asInt())));
            e.set("appraisalForm", store.formBrief(f));
            entries.add(e);
        }
        String q = r.query("q");
        if (q == null || q.isBlank()) {
            q = "{\"sortField\":\"displayName\",\"sortOrder\":\"asc\"}";
        }
        return Web.ok(Web.list(Store.filter(entries, q)));
    }

    // ---------------------------------------------------------------------------------------
    // Team comments
    // ---------------------------------------------------------------------------------------

    MockResponse saveTeamComment(Web.Req r, Store.Session s) {
        JsonNode d = r.data0();
        String content = d.path("content").asText("").trim();
        if (content.isEmpty()) {
            throw fail(400, "Please write a comment first.");
        }
        ObjectNode receiver = store.findUser(d.path("receiver").path("id").asText(""));
        if (receiver == null || receiver.path("exEmployee").asBoolean(false)) {
            throw fail(400, "Please choose a colleague to comment on.");
        }
        if (Store.id(receiver) == s.userId) {
            throw fail(400, "You cannot give a team comment to yourself.");
        }
        int year = d.path("year").asInt(Calendar.getInstance().get(Calendar.YEAR));
        ObjectNode c = F.objectNode();
        c.put("id", store.newId());
        c.put("content", content);
        c.put("year", year);
        ObjectNode me = store.summary(store.user(s.userId));
        c.set("sender", me);
        c.set("user", me.deepCopy());
        c.set("receiver", store.summary(receiver));
        String now = Store.now();
        c.put("createdDate", now);
        c.put("modifiedDate", now);
        store.teamComments.add(c);
        return Web.ok(Web.envelope("Your comment has been saved.", c.deepCopy()));
    }

    /** Comments the user gave, newest first (the receivers list is built from them). */
    MockResponse teamCommentsFromMe(Web.Req r, Store.Session s) {
        List<ObjectNode> mine = new ArrayList<>();
        for (ObjectNode c : store.teamComments) {
            if (c.path("sender").path("id").asInt() == s.userId) {
                mine.add(c);
            }
        }
        JsonNode filter = F.objectNode();
        String q = r.query("q");
        try {
            if (q != null && !q.isBlank()) {
                filter = Web.JSON.readTree(q);
            }
        } catch (Exception e) {
            filter = F.objectNode();
        }
        ObjectNode f = filter.isObject() ? (ObjectNode) filter.deepCopy() : F.objectNode();
        if (!f.has("sortField")) {
            f.put("sortField", "id");
            f.put("sortOrder", "desc");
        }
        return Web.ok(Web.list(Store.filter(mine, f.toString()).deepCopy()));
    }

    MockResponse teamCommentsFromMeTo(Store.Session s, String receiverKey, int year) {
        ObjectNode receiver = store.findUser(receiverKey);
        ArrayNode out = F.arrayNode();
        if (receiver != null) {
            for (ObjectNode c : store.teamComments) {
                if (c.path("sender").path("id").asInt() == s.userId && c.path("receiver").path("id").asInt() == Store.id(receiver)
                        && c.path("year").asInt() == year) {
                    out.add(c.deepCopy());
                }
            }
        }
        return Web.ok(Web.list(out));
    }

    /** The comments colleagues gave the form's employee in the form's year. */
    MockResponse teamCommentsForForm(Store.Session s, int fid) {
        ObjectNode f = store.form(fid);
        if (f == null) {
            throw fail(404, "There is no appraisal form " + fid + ".");
        }
        if (Store.role(f, s.userId) == null) {
            throw fail(403, "You have no access to this appraisal form.");
        }
        ArrayNode out = F.arrayNode();
        for (ObjectNode c : store.teamComments) {
            if (c.path("receiver").path("id").asInt() == f.path("employeeId").asInt() && c.path("year").asInt() == f.path("year").asInt()) {
                out.add(c.deepCopy());
            }
        }
        return Web.ok(Web.list(out));
    }

    // ---------------------------------------------------------------------------------------
    // Photos
    // ---------------------------------------------------------------------------------------

    MockResponse myPhoto(Store.Session s) {
        return photoOf(s.userId);
    }

    MockResponse photo(String userKey) {
        ObjectNode u = store.findUser(userKey);
        if (u == null) {
            throw fail(404, "There is no user " + userKey + ".");
        }
        return photoOf(Store.id(u));
    }

    private MockResponse photoOf(int userId) {
        byte[] png = store.photos.get(userId);
        if (png == null) {
            throw fail(404, "No photo.");
        }
        return Web.bytes(contentType(png), png);
    }

    MockResponse uploadPhoto(Web.Req r, Store.Session s) {
        Web.Part file = filePart(r.multipart());
        store.photos.put(s.userId, file.content);
        ObjectNode meta = F.objectNode();
        meta.put("filename", file.filename == null ? "photo.png" : file.filename);
        meta.put("guid", UUID.randomUUID().toString());
        meta.put("size", file.content.length);
        meta.put("contentType", contentType(file.content));
        System.out.println("[stand-in] new portrait for " + store.user(s.userId).path("staffId").asText() + " (" + file.content.length + " bytes)");
        return Web.ok(Web.envelope("Your photo has been updated.", meta));
    }

    private static Web.Part filePart(List<Web.Part> parts) {
        for (Web.Part p : parts) {
            if ("file".equals(p.name)) {
                if (p.content.length == 0) {
                    throw fail(400, "The file is empty.");
                }
                if (p.content.length > MAX_UPLOAD) {
                    throw fail(413, "The file is larger than 10 MB.");
                }
                return p;
            }
        }
        throw fail(400, "The upload has no file part.");
    }

    static String contentType(byte[] b) {
        if (b.length > 4 && (b[0] & 255) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 3 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8) {
            return "image/jpeg";
        }
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------------------------------
    // Attachments
    // ---------------------------------------------------------------------------------------

    /** Attachments of module "epm" belong to an appraisal form: its three users may use them. */
    private ObjectNode requireFormAccess(String module, int objId, Store.Session s) {
        if (!module.equals("epm")) {
            throw fail(404, "Unknown attachment module " + module + ".");
        }
        ObjectNode f = store.form(objId);
        if (f == null) {
            throw fail(404, "There is no appraisal form " + objId + ".");
        }
        if (Store.role(f, s.userId) == null) {
            throw fail(403, "You have no access to this appraisal form.");
        }
        return f;
    }

    MockResponse attachments(String module, int objId, Store.Session s) {
        requireFormAccess(module, objId, s);
        ArrayNode out = F.arrayNode();
        for (Store.Blob b : store.attachments.values()) {
            if (b.meta.path("module").asText().equals(module) && b.meta.path("objId").asInt() == objId) {
                out.add(b.meta.deepCopy());
            }
        }
        return Web.ok(Web.list(out));
    }

    MockResponse uploadAttachment(Web.Req r, Store.Session s) {
        List<Web.Part> parts = r.multipart();
        String module = "";
        int objId = -1;
        for (Web.Part p : parts) {
            if ("module".equals(p.name)) {
                module = p.text().trim();
            } else if ("objId".equals(p.name)) {
                try {
                    objId = Integer.parseInt(p.text().trim());
                } catch (NumberFormatException e) {
                    throw fail(400, "objId must be a number.");
                }
            }
        }
        ObjectNode f = requireFormAccess(module, objId, s);
        if (!store.cycle(f.path("year").asInt()).path("appraisalConfig").path("allowAttachment").asBoolean(false)) {
            throw fail(403, "Attachments are not allowed in the appraisal cycle " + f.path("year").asInt() + ".");
        }
        Web.Part file = filePart(parts);
        ObjectNode meta = F.objectNode();
        meta.put("id", store.newId());
        String guid = UUID.randomUUID().toString();
        meta.put("guid", guid);
        meta.put("module", module);
        meta.put("objId", objId);
        meta.put("filename", file.filename == null ? "attachment" : file.filename);
        meta.put("contentType", contentType(file.content));
        meta.put("uploadDate", Store.now());
        store.attachments.put(guid, new Store.Blob(meta, file.content));
        System.out.println("[stand-in] attachment " + meta.path("filename").asText() + " added to form " + objId);
        return Web.ok(Web.envelope("The attachment has been uploaded.", meta.deepCopy()));
    }

    /** Body {"data": [attachment]}: found by guid, else by id. */
    MockResponse removeAttachment(Web.Req r, Store.Session s) {
        JsonNode d = r.data0();
        Store.Blob blob = store.attachments.get(d.path("guid").asText(""));
        if (blob == null) {
            for (Store.Blob b : store.attachments.values()) {
                if (d.path("id").asInt(-1) == Store.id(b.meta)) {
                    blob = b;
                }
            }
        }
        if (blob == null) {
            throw fail(404, "There is no such attachment.");
        }
        requireFormAccess(blob.meta.path("module").asText(), blob.meta.path("objId").asInt(), s);
        for (Iterator<Map.Entry<String, Store.Blob>> it = store.attachments.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue() == blob) {
                it.remove();
            }
        }
        System.out.println("[stand-in] attachment " + blob.meta.path("filename").asText() + " removed");
        return Web.ok(Web.envelope("The attachment has been removed.", blob.meta.deepCopy()));
    }

    MockResponse downloadAttachment(String guid, Store.Session s) {
        Store.Blob blob = store.attachments.get(guid);
        if (blob == null) {
            throw fail(404, "There is no such attachment.");
        }
        requireFormAccess(blob.meta.path("module").asText(), blob.meta.path("objId").asInt(), s);
        return Web.bytes(blob.meta.path("contentType").asText("application/octet-stream"), blob.bytes);
    }
}
