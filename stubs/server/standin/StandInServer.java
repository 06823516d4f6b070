// Stand-in for the app's backend (see stubs/server/README.md). A small working replacement of the
// server the app talks to, built on okhttp's MockWebServer with a Dispatcher, listening on
// localhost:8080 by default. Its state lives in memory, loaded fresh from stubs/server/data.json on
// each start, and changes with each call. What the real server would send by SMS or e-mail is
// printed to System.out.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static standin.Web.fail;

/**
 * Start it from a test with {@code StandInServer server = StandInServer.start(8080);} and stop it
 * with {@code server.shutdown()}; or run {@link #main} to keep it serving on 8080.
 */
public final class StandInServer {
    /** The data file, relative to the working directory (the project root under Maven). */
    public static final String DATA_FILE = "stubs/server/data.json";
    public static final int DEFAULT_PORT = 8080;
    /** Kept so the level set on it holds: MockWebServer logs every request at INFO otherwise. */
    private static final Logger MWS_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Store store;
    private final Accounts accounts;
    private final Forms forms;
    private final People people;
    private final Chat chat = new Chat();
    private boolean stopped;

    private StandInServer(Store store) {
        this.store = store;
        this.accounts = new Accounts(store);
        this.forms = new Forms(store);
        this.people = new People(store);
    }

    /** Starts on localhost:port with the state of data.json; returns the running server. */
    public static StandInServer start(int port) {
        return start(port, dataFile());
    }

    /** As {@link #start(int)}, with another data file. */
    public static StandInServer start(int port, Path dataFile) {
        MWS_LOG.setLevel(Level.WARNING);
        StandInServer s = new StandInServer(Store.load(dataFile));
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.handle(request);
            }
        });
        try {
            s.server.start(InetAddress.getByName("localhost"), port);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on localhost:" + port, e);
        }
        System.out.println("[stand-in] backend listening on " + s.url() + " (data " + dataFile + ")");
        return s;
    }

    private static Path dataFile() {
        String override = System.getProperty("standin.data");
        return Paths.get(override != null ? override : DATA_FILE);
    }

    /** Stops serving and closes open connections and chat sockets. */
    public synchronized void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        chat.closeAll();
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("[stand-in] backend on port " + port() + " stopped");
    }

    public int port() {
        return server.getPort();
    }

    /** "http://localhost:PORT/", the value of the app's server_url. */
    public String url() {
        return "http://localhost:" + port() + "/";
    }

    /** The last SMS verification code made by api/verificationcode/send (also printed). */
    public String lastVerificationCode() {
        synchronized (store) {
            return store.lastVerificationCode;
        }
    }

    /** Everything the server would have sent by SMS or e-mail so far, as printed. */
    public List<String> outbox() {
        synchronized (store) {
            return new ArrayList<>(store.outbox);
        }
    }

    /** The push tokens saved by api/mydevice/token/save for a user, by device id. */
    public Map<String, String> deviceTokens(String staffId) {
        synchronized (store) {
            Map<String, String> tokens = new HashMap<>();
            store.findUser(staffId).path("deviceTokens").fields().forEachRemaining(e -> tokens.put(e.getKey(), e.getValue().asText()));
            return tokens;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer s = start(port);
        CountDownLatch stop = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s.shutdown();
            stop.countDown();
        }));
        System.out.println("[stand-in] users and passwords are listed in " + DATA_FILE + "; Ctrl-C stops the server");
        stop.await();
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch
    // ---------------------------------------------------------------------------------------

    private MockResponse handle(RecordedRequest raw) {
        drainRecordedRequests();
        Web.Req req;
        try {
            req = new Web.Req(raw);
        } catch (RuntimeException e) {
            return Web.json(400, Web.errorEnvelope("Bad request"));
        }
        if (req.is("chat")) {
            String upgrade = req.header("Upgrade");
            if (upgrade == null || !upgrade.toLowerCase(Locale.ROOT).contains("websocket")) {
                return Web.json(400, Web.errorEnvelope("/chat is a WebSocket endpoint"));
            }
            return new MockResponse().withWebSocketUpgrade(chat.newClient());
        }
        try {
            synchronized (store) {
                return route(req);
            }
        } catch (Web.Fail f) {
            return Web.json(f.status, Web.errorEnvelope(f.getMessage()));
        } catch (NumberFormatException e) {
            return Web.json(404, Web.errorEnvelope("Not found: " + raw.getPath()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Web.json(500, Web.errorEnvelope("Internal error: " + e));
        }
    }

    /** MockWebServer keeps every request for takeRequest(); nobody takes them here. */
    private void drainRecordedRequests() {
        try {
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                // dropped
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private MockResponse route(Web.Req r) {
        // pages and sign-in, no session needed
        if (r.is("blank.html")) {
            return Web.html(200, Web.page("ePM", "<p>ePM</p>"));
        }
        if (r.is("j_security_check") && r.post()) {
            return accounts.formLogin(r);
        }
        if (r.size() >= 2 && r.seg(0).equals("sso")) {
            return accounts.sso(r);
        }
        if (r.size() >= 2 && r.seg(0).equals("public") && r.seg(1).equals("api")) {
            return publicApi(r);
        }
        if (r.seg(0).equals("api")) {
            return api(r);
        }
        throw fail(404, "Not found: " + r.raw.getPath());
    }

    private MockResponse publicApi(Web.Req r) {
        if (!r.post()) {
            throw fail(405, "Use POST");
        }
        if (r.is("public", "api", "password", "mechanism")) {
            return accounts.mechanism(r);
        }
        if (r.is("public", "api", "securityquestion", "*")) {
            return accounts.securityQuestion(r, r.seg(3));
        }
        if (r.is("public", "api", "password", "reset")) {
            return accounts.resetByToken(r);
        }
        if (r.is("public", "api", "password", "*")) {
            return accounts.resetByType(r, r.seg(3));
        }
        throw fail(404, "Not found: " + r.raw.getPath());
    }

    private MockResponse api(Web.Req r) {
        if (r.is("api", "logout")) {
            return accounts.logout(r);
        }
        if (r.is("api", "langresources", "*") && r.get()) {
            return accounts.langresources(r, r.seg(2), null);
        }
        Store.Session s = accounts.session(r);
        if (s == null) {
            throw fail(401, "Please sign in.");
        }
        // calls allowed before the device is verified
        if (r.is("api", "me")) {
            return accounts.me(s);
        }
        if (r.is("api", "langresources", "*", "updatepref")) {
            return accounts.langresources(r, r.seg(2), s);
        }
        if (r.is("api", "mydevice", "check") && r.post()) {
            return accounts.checkDevice(r, s);
        }
        if (r.is("api", "verificationcode", "send")) {
            return accounts.sendCode(s);
        }
        if (r.is("api", "verificationcode", "verify") && r.post()) {
            return accounts.verifyCode(r, s);
        }
        if (r.is("api", "user", "updatepassword") && r.post()) {
            return accounts.updatePassword(r, s);
        }
        if (!s.deviceVerified) {
            throw fail(403, "This device is not verified yet.");
        }
        if (r.is("api", "mydevice", "token", "save") && r.post()) {
            return accounts.saveToken(r, s);
        }

        // people, photos, attachments
        if (r.is("api", "user", "public")) {
            return people.searchUsers(r);
        }
        if (r.is("api", "myphoto")) {
            return people.myPhoto(s);
        }
        if (r.is("api", "myphoto", "upload") && r.post()) {
            return people.uploadPhoto(r, s);
        }
        if (r.is("api", "photo", "*")) {
            return people.photo(r.seg(2));
        }
        if (r.is("api", "attachment", "upload") && r.post()) {
            return people.uploadAttachment(r, s);
        }
        if (r.is("api", "attachment", "remove") && r.post()) {
            return people.removeAttachment(r, s);
        }
        if (r.is("api", "attachment", "download", "*")) {
            return people.downloadAttachment(r.seg(3), s);
        }
        if (r.is("api", "attachment", "*", "#")) {
            return people.attachments(r.seg(2), Integer.parseInt(r.seg(3)), s);
        }

        // appraisal
        if (r.size() >= 2 && r.seg(1).equals("epm")) {
            return epm(r, s);
        }
        throw fail(404, "Not found: " + r.raw.getPath());
    }

    private MockResponse epm(Web.Req r, Store.Session s) {
        if (r.is("api", "epm", "myform", "#")) {
            return forms.myForm(s, Integer.parseInt(r.seg(3)));
        }
        if (r.is("api", "epm", "myappraisee")) {
            return people.myAppraisees(r, s);
        }
        if (r.is("api", "epm", "language", "available")) {
            return forms.languages();
        }
        if (r.is("api", "epm", "team-comment") && r.post()) {
            return people.saveTeamComment(r, s);
        }
        if (r.is("api", "epm", "team-comment", "my")) {
            return people.teamCommentsFromMe(r, s);
        }
        if (r.is("api", "epm", "team-comment", "my", "*", "#")) {
            return people.teamCommentsFromMeTo(s, r.seg(4), Integer.parseInt(r.seg(5)));
        }
        if (r.is("api", "epm", "team-comment", "form", "#")) {
            return people.teamCommentsForForm(s, Integer.parseInt(r.seg(4)));
        }
        if (r.is("api", "epm", "form-comment", "#", "*", "*")) {
            if (r.post()) {
                return forms.saveComment(r, s, Integer.parseInt(r.seg(3)), r.seg(4), r.seg(5));
            }
            return forms.comments(s, Integer.parseInt(r.seg(3)), r.seg(4), r.seg(5));
        }
        if (r.is("api", "epm", "form-comment", "#", "*", "*", "new")) {
            return forms.newComment(s, Integer.parseInt(r.seg(3)), r.seg(4), r.seg(5));
        }
        if (r.is("api", "epm", "form", "save") && r.post()) {
            return forms.save(r, s, null);
        }
        if (r.is("api", "epm", "form", "*") && r.post()) {
            return forms.save(r, s, r.seg(3));
        }
        if (r.is("api", "epm", "form", "#") && r.get()) {
            return forms.formById(s, Integer.parseInt(r.seg(3)));
        }
        if (r.is("api", "epm", "form", "#", "lock") || r.is("api", "epm", "form", "#", "unlock")) {
            return forms.lock(s, Integer.parseInt(r.seg(3)), r.seg(4).equals("lock"));
        }
        if (r.is("api", "epm", "form", "#", "editlog")) {
            return forms.editLog(r, s, Integer.parseInt(r.seg(3)));
        }
        if (r.is("api", "epm", "form", "#", "removelock") && r.post()) {
            return forms.removeLock(r, s, Integer.parseInt(r.seg(3)));
        }
        if ((r.is("api", "epm", "form", "#", "notify-appraiser") || r.is("api", "epm", "form", "#", "notify-appraisee")) && r.post()) {
            return forms.notify(r, s, Integer.parseInt(r.seg(3)), r.seg(4).equals("notify-appraiser"));
        }
        if (r.is("api", "epm", "form", "*", "#") && r.get()) {
            return forms.formOfUser(s, r.seg(3), Integer.parseInt(r.seg(4)));
        }
        if (r.is("api", "epm", "form", "#", "*", "radar-chart.html")) {
            return forms.radarChart(s, Integer.parseInt(r.seg(3)), r.seg(4));
        }
        if (r.is("api", "epm", "*", "new")) {
            return forms.newItem(r.seg(2));
        }
        throw fail(404, "Not found: " + r.raw.getPath());
    }
}
