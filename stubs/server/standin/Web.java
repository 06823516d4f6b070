// Stand-in for the app's backend (see stubs/server/README.md): HTTP plumbing for the stand-in
// server — the parsed request, the replies it builds, the JSON envelope and a multipart reader.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Wraps each MockWebServer recorded request in a Req that uppercases the method (GET when absent),
 * keeps only non-empty path segments, and copies the body from a clone of the recorded buffer so
 * the buffer itself is left unread. Handlers can match paths with is(), read headers, query
 * values, cookies and url-encoded forms, and get the JSON body, which json() parses on first use
 * and caches; an empty body gives a MissingNode and bad JSON throws Fail with status 400.
 * multipart() takes the boundary from Content-Type and passes the raw bytes to Part.parse, which
 * searches for each "--boundary" delimiter and stops at the closing one. Each part's header block
 * ends at the first blank line, and the part's name and filename come from its Content-Disposition
 * header. The reply helpers build MockResponses, most with Cache-Control no-store; the JSON bodies
 * use the rc/data/messages envelope, and list() also adds a total count.
 */
final class Web {
    static final ObjectMapper JSON = new ObjectMapper();
    static final JsonNodeFactory F = JsonNodeFactory.instance;

    private Web() {
    }

    /** An HTTP failure that the dispatcher turns into the JSON error envelope. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;

        Fail(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    static Fail fail(int status, String text) {
        return new Fail(status, text);
    }

    /** One request: method, decoded path segments, query, headers, body. */
    static final class Req {
        final RecordedRequest raw;
        final String method;
        final List<String> segs = new ArrayList<>();
        final HttpUrl url;
        final byte[] body;
        private JsonNode json;

        Req(RecordedRequest raw) {
            this.raw = raw;
            this.method = raw.getMethod() == null ? "GET" : raw.getMethod().toUpperCase(Locale.ROOT);
            this.url = raw.getRequestUrl();
            if (url != null) {
                for (String s : url.pathSegments()) {
                    if (!s.isEmpty()) {
                        segs.add(s);
                    }
                }
            }
            Buffer b = raw.getBody();
            this.body = b == null ? new byte[0] : b.clone().readByteArray();
        }

        boolean get() {
            return method.equals("GET") || method.equals("HEAD");
        }

        boolean post() {
            return method.equals("POST") || method.equals("PUT");
        }

        int size() {
            return segs.size();
        }

        String seg(int i) {
            return i < segs.size() ? segs.get(i) : "";
        }

        /**
         * Matches the path against a pattern of segments: a literal, "*" for any one segment,
         * or "#" for a segment made of digits.
         */
        boolean is(String... pattern) {
            if (pattern.length != segs.size()) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                String p = pattern[i];
                String s = segs.get(i);
                if (p.equals("*")) {
                    continue;
                }
                if (p.equals("#")) {
                    if (!s.matches("-?\\d+")) {
                        return false;
                    }
                    continue;
                }
                if (!p.equals(s)) {
                    return false;
                }
            }
            return true;
        }

        String header(String name) {
            return raw.getHeader(name);
        }

        String query(String name) {
            return url == null ? null : url.queryParameter(name);
        }

        String cookie(String name) {
            String all = raw.getHeaders().values("Cookie").isEmpty() ? null : String.join(";", raw.getHeaders().values("Cookie"));
            if (all == null) {
                return null;
            }
            for (String part : all.split(";")) {
                String p = part.trim();
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).trim().equals(name)) {
                    return p.substring(eq + 1).trim();
                }
            }
            return null;
        }

        /** "http://host:port" as the client addressed the server. */
        String origin() {
            String host = header("Host");
            if (host == null && url != null) {
                host = url.host() + ":" + url.port();
            }
            return "http://" + host;
        }

        JsonNode json() {
            if (json == null) {
                try {
                    json = body.length == 0 ? MissingNode.getInstance() : JSON.readTree(body);
                } catch (Exception e) {
                    throw fail(400, "The request body is not valid JSON.");
                }
                if (json == null) {
                    json = MissingNode.getInstance();
                }
            }
            return json;
        }

        /** data[0] of the {"data": [...]} request envelope, or the body itself without one. */
        JsonNode data0() {
            JsonNode j = json();
            if (j.path("data").isArray()) {
                return j.path("data").path(0);
            }
            return j;
        }

        Map<String, String> form() {
            Map<String, String> m = new HashMap<>();
            String s = new String(body, StandardCharsets.UTF_8);
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return m;
        }

        List<Part> multipart() {
            String ct = header("Content-Type");
            String boundary = null;
            if (ct != null) {
                for (String p : ct.split(";")) {
                    p = p.trim();
                    if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                        boundary = p.substring(9).replace("\"", "");
                    }
                }
            }
            if (boundary == null) {
                throw fail(400, "A multipart/form-data body is expected.");
            }
            return Part.parse(body, boundary);
        }

        @Override
        public String toString() {
            return method + " " + raw.getPath();
        }
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] content;

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }

        static List<Part> parse(byte[] body, String boundary) {
            List<Part> parts = new ArrayList<>();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break; // closing delimiter
                }
                start = skipCrlf(body, start);
                int next = indexOf(body, delim, start);
                if (next < 0) {
                    break;
                }
                int end = next;
                if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                    end -= 2;
                }
                byte[] chunk = Arrays.copyOfRange(body, start, end);
                int headEnd = indexOf(chunk, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
                if (headEnd >= 0) {
                    Part part = new Part();
                    String head = new String(chunk, 0, headEnd, StandardCharsets.UTF_8);
                    for (String line : head.split("\r\n")) {
                        int colon = line.indexOf(':');
                        if (colon < 0) {
                            continue;
                        }
                        String hn = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                        String hv = line.substring(colon + 1).trim();
                        if (hn.equals("content-type")) {
                            part.contentType = hv;
                        } else if (hn.equals("content-disposition")) {
                            for (String attr : hv.split(";")) {
                                attr = attr.trim();
                                if (attr.startsWith("name=")) {
                                    part.name = unquote(attr.substring(5));
                                } else if (attr.startsWith("filename=")) {
                                    part.filename = unquote(attr.substring(9));
                                }
                            }
                        }
                    }
                    part.content = Arrays.copyOfRange(chunk, headEnd + 4, chunk.length);
                    parts.add(part);
                }
                pos = next;
            }
            return parts;
        }

        private static String unquote(String s) {
            s = s.trim();
            if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
                s = s.substring(1, s.length() - 1);
            }
            return s;
        }

        private static int skipCrlf(byte[] b, int i) {
            if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') {
                return i + 2;
            }
            return i;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Replies
    // ---------------------------------------------------------------------------------------

    static ObjectNode message(String severity, String text) {
        ObjectNode m = F.objectNode();
        m.put("severity", severity);
        m.put("text", text);
        return m;
    }

    /** {"rc": "success", "data": [items...], "messages": [optional success message]}. */
    static ObjectNode envelope(String successText, JsonNode... items) {
        ObjectNode env = F.objectNode();
        env.put("rc", "success");
        ArrayNode data = env.putArray("data");
        for (JsonNode item : items) {
            data.add(item);
        }
        ArrayNode msgs = env.putArray("messages");
        if (successText != null) {
            msgs.add(message("success", successText));
        }
        return env;
    }

    static ObjectNode list(ArrayNode items) {
        ObjectNode env = F.objectNode();
        env.put("rc", "success");
        env.set("data", items);
        env.put("total", items.size());
        env.putArray("messages");
        return env;
    }

    static ObjectNode errorEnvelope(String text) {
        ObjectNode env = F.objectNode();
        env.put("rc", "error");
        env.putArray("data");
        env.putArray("messages").add(message("error", text));
        return env;
    }

    static MockResponse json(int status, JsonNode body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setHeader("Cache-Control", "no-store")
                .setBody(body.toString());
    }

    static MockResponse ok(JsonNode body) {
        return json(200, body);
    }

    static MockResponse html(int status, String html) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .setHeader("Cache-Control", "no-store")
                .setBody(html);
    }

    static MockResponse bytes(String contentType, byte[] content) {
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", contentType)
                .setHeader("Cache-Control", "no-store")
                .setBody(new Buffer().write(content));
    }

    static MockResponse redirect(String location) {
        return new MockResponse().setResponseCode(302)
                .setHeader("Location", location)
                .setHeader("Content-Length", "0");
    }

    static String page(String title, String bodyHtml) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body>" + bodyHtml + "</body></html>";
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
