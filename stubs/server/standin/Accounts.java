// Stand-in for the app's backend (see stubs/server/README.md): sign-in (servlet form login at
// j_security_check, SSO pages), sessions, the profile, language maps, device check and SMS
// verification codes, push tokens, and the password endpoints (mechanism, security questions, e-mail/SMS reset,
// token reset, change while signed in).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import static standin.Web.F;
import static standin.Web.fail;

final class Accounts {
    static final String SESSION_COOKIE = "JSESSIONID";
    /** BackendService.login appends this to the staff id. */
    static final String USERSUFFIX = "-000";
    static final long CODE_LIFETIME_MS = 5 * 60 * 1000;
    static final int MIN_PASSWORD_LENGTH = 6;

    private final Store store;

    Accounts(Store store) {
        this.store = store;
    }

    // ---------------------------------------------------------------------------------------
    // Sessions and sign-in
    // ---------------------------------------------------------------------------------------

    Store.Session session(Web.Req r) {
        String id = r.cookie(SESSION_COOKIE);
        return id == null ? null : store.sessions.get(id);
    }

    private String signIn(ObjectNode user) {
        String id = Store.token(16);
        store.sessions.put(id, new Store.Session(id, Store.id(user)));
        // "last logon" shown by the app is the sign-in before this one
        if (user.hasNonNull("currentLogonDate")) {
            user.set("lastLogonDate", user.get("currentLogonDate"));
        }
        user.put("currentLogonDate", Store.now());
        if (!user.hasNonNull("lastLogonDate")) {
            user.set("lastLogonDate", user.get("currentLogonDate")); // first sign-in ever
        }
        System.out.println("[stand-in] " + user.path("staffId").asText() + " signed in");
        return id;
    }

    private static String sessionCookie(String id) {
        return SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly";
    }

    /**
     * Servlet form sign-in: j_username is the staff id plus "-000". Success redirects to
     * blank.html with a new session cookie; failure answers 200 on j_security_check itself.
     */
    MockResponse formLogin(Web.Req r) {
        Map<String, String> form = r.form();
        String username = form.getOrDefault("j_username", "");
        String password = form.getOrDefault("j_password", "");
        ObjectNode user = null;
        if (username.endsWith(USERSUFFIX)) {
            user = store.findUser(username.substring(0, username.length() - USERSUFFIX.length()));
        }
        if (user == null || user.path("exEmployee").asBoolean(false) || !user.path("password").asText().equals(password)) {
            System.out.println("[stand-in] sign-in refused for " + username);
            return Web.html(200, Web.page("Sign-in failed", "<p>Invalid user name or password.</p>"));
        }
        String sid = signIn(user);
        return Web.redirect(r.origin() + "/blank.html").addHeader("Set-Cookie", sessionCookie(sid));
    }

    /**
     * sso/start signs in the default SSO user; sso/start/{code} the user of that auth code, or
     * redirects to sso/error/999 for an unknown code. A sign-in sets an SSO_USER cookie before the
     * session's. sso/success and sso/error/{code} are plain pages.
     */
    MockResponse sso(Web.Req r) {
        if (r.is("sso", "start") || r.is("sso", "start", "*")) {
            String staffId;
            if (r.size() == 3) {
                staffId = store.sso.path("authCodes").path(r.seg(2)).asText(null);
            } else {
                staffId = store.sso.path("defaultStaffId").asText(null);
            }
            ObjectNode user = store.findUser(staffId);
            if (user == null || user.path("exEmployee").asBoolean(false)) {
                System.out.println("[stand-in] SSO refused the auth code " + r.seg(2));
                return Web.redirect(r.origin() + "/sso/error/999");
            }
            String sid = signIn(user);
            return Web.redirect(r.origin() + "/sso/success").addHeader("Set-Cookie", "SSO_USER=" + staffId + "; Path=/")
                    .addHeader("Set-Cookie", sessionCookie(sid));
        }
        if (r.is("sso", "success")) {
            Store.Session s = session(r);
            String who = s == null ? "nobody" : store.user(s.userId).path("displayName").asText();
            return Web.html(200, Web.page("Signed in", "<p>Signed in as " + Web.esc(who) + ".</p>"));
        }
        if (r.is("sso", "error", "*")) {
            return Web.html(200, Web.page("Sign-in error", "<p>Single sign-on failed (error " + Web.esc(r.seg(2)) + ").</p>"));
        }
        throw fail(404, "Not found: " + r.raw.getPath());
    }

    MockResponse logout(Web.Req r) {
        String id = r.cookie(SESSION_COOKIE);
        if (id != null && store.sessions.remove(id) != null) {
            System.out.println("[stand-in] session ended");
        }
        return Web.ok(Web.envelope("You have logged out."));
    }

    MockResponse me(Store.Session s) {
        return Web.ok(Web.envelope(null, store.me(store.user(s.userId))));
    }

    /** The language map as data[0]; with a session and updatepref it also becomes the user's choice. */
    MockResponse langresources(Web.Req r, String locale, Store.Session s) {
        ObjectNode map = store.langMap(locale);
        if (map == null) {
            throw fail(404, "No language resources for " + locale);
        }
        String text = null;
        if (s != null) {
            store.user(s.userId).put("displayLanguage", locale);
            text = "Language preference saved.";
        }
        return Web.ok(Web.envelope(text, map));
    }

    // ---------------------------------------------------------------------------------------
    // Device check and SMS verification
    // ---------------------------------------------------------------------------------------

    /**
     * data[0].result 1 when the device is registered for the user, 0 when it must be verified by
     * SMS first.
     */
    MockResponse checkDevice(Web.Req r, Store.Session s) {
        ObjectNode user = store.user(s.userId);
        JsonNode d = r.data0();
        s.deviceId = d.path("deviceId").isTextual() ? d.path("deviceId").asText() : "";
        boolean known = false;
        for (JsonNode dev : user.path("devices")) {
            if (dev.asText().equals(s.deviceId)) {
                known = true;
            }
        }
        s.deviceVerified = known;
        ObjectNode res = F.objectNode();
        res.put("result", known ? 1 : 0);
        res.put("deviceId", s.deviceId);
        return Web.ok(Web.envelope(null, res));
    }

    MockResponse sendCode(Store.Session s) {
        ObjectNode user = store.user(s.userId);
        String mobile = user.path("mobile").asText("");
        if (mobile.isEmpty()) {
            throw fail(400, "No mobile phone number is registered for you.");
        }
        String code = Store.digits(6);
        store.verificationCodes.put(s.userId, new Store.Code(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        store.lastVerificationCode = code;
        store.send("SMS", user, "Your ePM verification code is " + code + " (valid for 5 minutes).");
        ObjectNode res = F.objectNode();
        res.put("result", "success");
        String tail = mobile.length() > 4 ? mobile.substring(mobile.length() - 4) : mobile;
        return Web.ok(Web.envelope("A verification code has been sent to your mobile phone ending in " + tail + ".", res));
    }

    MockResponse verifyCode(Web.Req r, Store.Session s) {
        String code = r.data0().path("code").asText("").trim();
        Store.Code expected = store.verificationCodes.get(s.userId);
        ObjectNode res = F.objectNode();
        if (expected == null || System.currentTimeMillis() > expected.expiresAt || !expected.code.equals(code)) {
            res.put("result", "fail");
            ObjectNode env = Web.envelope(null, res);
            ((ArrayNode) env.path("messages")).add(Web.message("error", "The verification code is wrong or has expired."));
            env.put("rc", "error");
            return Web.ok(env);
        }
        store.verificationCodes.remove(s.userId);
        ObjectNode user = store.user(s.userId);
        String device = s.deviceId == null ? "" : s.deviceId;
        boolean already = false;
        for (JsonNode d : user.path("devices")) {
            already |= d.asText().equals(device);
        }
        if (!already) {
            ((ArrayNode) user.path("devices")).add(device);
        }
        s.deviceVerified = true;
        System.out.println("[stand-in] device '" + device + "' registered for " + user.path("staffId").asText());
        res.put("result", "success");
        return Web.ok(Web.envelope("Your device has been verified.", res));
    }

    /**
     * api/mydevice/token/save: {deviceId, deviceType, deviceModel, osVersion, token}. Keeps the
     * push token for the user's device (the session's device when deviceId is left out).
     */
    MockResponse saveToken(Web.Req r, Store.Session s) {
        JsonNode d = r.data0();
        String token = d.path("token").asText("").trim();
        if (token.isEmpty()) {
            throw fail(400, "The token is missing.");
        }
        String device = d.path("deviceId").isTextual() ? d.path("deviceId").asText() : (s.deviceId == null ? "" : s.deviceId);
        ObjectNode user = store.user(s.userId);
        user.withObjectProperty("deviceTokens").put(device, token);
        System.out.println("[stand-in] push token of device '" + device + "' saved for " + user.path("staffId").asText());
        ObjectNode res = F.objectNode();
        res.put("result", "success");
        return Web.ok(Web.envelope(null, res));
    }

    // ---------------------------------------------------------------------------------------
    // Passwords
    // ---------------------------------------------------------------------------------------

    private ObjectNode userForReset(Web.Req r) {
        ObjectNode user = store.findUser(r.data0().path("staffId").asText(""));
        if (user == null || user.path("exEmployee").asBoolean(false)) {
            throw fail(404, "No active user has this staff ID.");
        }
        return user;
    }

    /** data[0].result: "0" security questions, "1" e-mail, "2" SMS, null when the user has none set. */
    MockResponse mechanism(Web.Req r) {
        ObjectNode user = userForReset(r);
        ObjectNode res = F.objectNode();
        res.set("result", user.get("resetMechanism"));
        return Web.ok(Web.envelope(null, res));
    }

    /** randoma / randomb hand out a round of questions; validatea / validateb check the answers. */
    MockResponse securityQuestion(Web.Req r, String type) {
        ObjectNode user = userForReset(r);
        int uid = Store.id(user);
        switch (type) {
            case "randoma":
            case "randomb": {
                String round = type.substring(6);
                ArrayNode out = F.arrayNode();
                for (JsonNode q : user.path("securityQuestions")) {
                    if (q.path("round").asText().equals(round)) {
                        ObjectNode o = out.addObject();
                        o.put("id", q.path("id").asInt());
                        o.put("question", q.path("question").asText());
                    }
                }
                if (out.size() == 0) {
                    throw fail(400, "No security questions are registered for this user.");
                }
                return Web.ok(Web.list(out));
            }
            case "validatea":
            case "validateb": {
                String round = type.substring(8);
                if (round.equals("b") && !store.securityRoundPassed.getOrDefault(uid, false)) {
                    return answerFail("Please answer the first questions first.");
                }
                Map<Integer, String> given = new HashMap<>();
                for (JsonNode a : r.data0().path("answers")) {
                    given.put(a.path("id").asInt(), a.path("answer").asText(""));
                }
                boolean right = false;
                for (JsonNode q : user.path("securityQuestions")) {
                    if (!q.path("round").asText().equals(round)) {
                        continue;
                    }
                    String answer = given.get(q.path("id").asInt());
                    right = answer != null && normalize(answer).equals(normalize(q.path("answer").asText()));
                    if (!right) {
                        break;
                    }
                }
                if (!right) {
                    System.out.println("[stand-in] wrong security answers (round " + round + ") for " + user.path("staffId").asText());
                    return answerFail("The answers are not correct.");
                }
                ObjectNode res = F.objectNode();
                res.put("result", "success");
                if (round.equals("a")) {
                    store.securityRoundPassed.put(uid, true);
                } else {
                    store.securityRoundPassed.remove(uid);
                    String token = Store.token(16);
                    store.resetTokens.put(token, uid);
                    res.put("token", token);
                }
                return Web.ok(Web.envelope(null, res));
            }
            default:
                throw fail(404, "Unknown security question call " + type);
        }
    }

    private static MockResponse answerFail(String text) {
        ObjectNode res = F.objectNode();
        res.put("result", "fail");
        ObjectNode env = Web.envelope(null, res);
        env.put("rc", "error");
        ((ArrayNode) env.path("messages")).add(Web.message("error", text));
        return Web.ok(env);
    }

    private static String normalize(String s) {
        return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** public/api/password/email or /sms: sends a reset link or code (printed) and says so. */
    MockResponse resetByType(Web.Req r, String type) {
        ObjectNode user = userForReset(r);
        String token;
        String text;
        if (type.equals("email")) {
            String email = user.path("email").asText("");
            if (email.isEmpty()) {
                throw fail(400, "No e-mail address is registered for this user.");
            }
            token = Store.token(16);
            store.send("e-mail", user, "To reset your ePM password, use this reset token: " + token);
            text = "A password reset link has been sent to " + mask(email) + ".";
        } else if (type.equals("sms")) {
            String mobile = user.path("mobile").asText("");
            if (mobile.isEmpty()) {
                throw fail(400, "No mobile phone number is registered for this user.");
            }
            token = Store.digits(8);
            store.send("SMS", user, "Your ePM password reset code is " + token + ".");
            text = "A password reset code has been sent by SMS to the number ending in " + mobile.substring(Math.max(0, mobile.length() - 4)) + ".";
        } else {
            throw fail(404, "Unknown reset mechanism " + type);
        }
        store.resetTokens.put(token, Store.id(user));
        return Web.ok(Web.envelope(text));
    }

    private static String mask(String email) {
        int at = email.indexOf('@');
        if (at <= 1) {
            return email;
        }
        return email.charAt(0) + "***" + email.substring(at);
    }

    /** public/api/password/reset: {token, newPassword, confirmPassword}. */
    MockResponse resetByToken(Web.Req r) {
        JsonNode d = r.data0();
        Integer uid = store.resetTokens.get(d.path("token").asText(""));
        if (uid == null) {
            throw fail(400, "The reset token is not valid or has been used.");
        }
        ObjectNode user = store.user(uid);
        setPassword(user, d.path("newPassword").asText(""), d.path("confirmPassword").asText(""));
        store.resetTokens.remove(d.path("token").asText(""));
        return Web.ok(Web.envelope("Your password has been reset. Please sign in with the new password."));
    }

    /** api/user/updatepassword: {oldPassword, newPassword, confirmPassword}. */
    MockResponse updatePassword(Web.Req r, Store.Session s) {
        JsonNode d = r.data0();
        ObjectNode user = store.user(s.userId);
        if (!user.path("password").asText().equals(d.path("oldPassword").asText(""))) {
            throw fail(400, "The current password is not correct.");
        }
        if (d.path("newPassword").asText("").equals(d.path("oldPassword").asText(""))) {
            throw fail(400, "The new password must differ from the current one.");
        }
        setPassword(user, d.path("newPassword").asText(""), d.path("confirmPassword").asText(""));
        return Web.ok(Web.envelope("Your password has been changed."));
    }

    private void setPassword(ObjectNode user, String pw, String confirm) {
        if (pw.length() < MIN_PASSWORD_LENGTH) {
            throw fail(400, "The new password must have at least " + MIN_PASSWORD_LENGTH + " characters.");
        }
        if (!pw.equals(confirm)) {
            throw fail(400, "The new password and its confirmation do not match.");
        }
        user.put("password", pw);
        user.put("passwordNewGenerated", false);
        System.out.println("[stand-in] password changed for " + user.path("staffId").asText());
    }
}
