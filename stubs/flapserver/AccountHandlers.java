package flapserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the local stand-in for the Flap web API (see FlapServer): accounts and user state.
 * Sign-up (flipboard/connect), login (password and magic link), userInfo, account and profile
 * edits, user state get/put with its revision, user follows and blocks, push registrations,
 * signing out of another service (removeService), and the check of a Mastodon or Pixelfed
 * instance host before its login.
 * Logins through other services' tokens answer as a service that can't be reached.
 */
final class AccountHandlers {
    private AccountHandlers() {
    }

    /** Error codes the client reads: 1102 = an account with that email already exists. */
    static final int ERR_EXISTS = 1102;
    static final int ERR_LOGIN = 1100;
    static final int ERR_NO_USER = 1101;
    static final int ERR_REVISION = 1106;

    static void register(Map<String, FlapServer.Route> routes) {
        routes.put("flipboard/connect", AccountHandlers::signUp);
        routes.put("flipboard/login", AccountHandlers::login);
        // Email sign-in; with createAccount=true it signs the email up instead.
        routes.put("flipboard/loginWithEmail", r -> {
            if (r.boolParam("createAccount")) {
                signUp(r);
            } else {
                login(r);
            }
        });
        routes.put("flipboard/userInfo", r -> {
            FlapStore.User u = r.user();
            r.json(u == null ? Req.error(ERR_NO_USER, "No such user") : Views.userInfo(r.store, u));
        });
        routes.put("flipboard/logout", r -> r.json(Req.ok()));
        routes.put("flipboard/removeService", r -> {
            FlapStore.User u = r.user();
            if (u == null || u.services.remove(r.param("service")) == null) {
                r.json(Req.error(ERR_NO_USER, "No such account"));
                return;
            }
            r.json(Req.ok());
        });
        routes.put("flipboard/updateAccount", AccountHandlers::updateAccount);
        routes.put("flipboard/updateAccountProfile", AccountHandlers::updateProfile);
        routes.put("flipboard/updateEmail", AccountHandlers::updateEmail);
        routes.put("flipboard/changePassword", AccountHandlers::changePassword);
        routes.put("flipboard/checkUsername", r -> {
            String name = r.param("username");
            boolean free = name != null && !name.isEmpty() && r.store.findByLogin(name) == null;
            JsonObject o = Req.ok();
            o.addProperty("username", name);
            o.addProperty("available", free);
            r.json(o);
        });
        routes.put("flipboard/checkEmail", r -> {
            String email = r.param("email");
            boolean free = email != null && email.contains("@") && r.store.findByLogin(email) == null;
            JsonObject o = free ? Req.ok() : Req.error(ERR_EXISTS, "An account with that email exists");
            o.addProperty("email", email);
            o.addProperty("available", free);
            r.json(o);
        });
        routes.put("flipboard/resendLastEmailConfirmation", r -> {
            FlapStore.User u = r.user();
            r.json(u == null || u.email == null ? Req.error(ERR_NO_USER, "No email to confirm") : Req.ok());
        });
        routes.put("flipboard/requestMagicLink", r -> {
            String email = r.param("email");
            FlapStore.User u = r.store.findByLogin(email);
            if (u == null) {
                r.json(Req.error(ERR_NO_USER, "No account with that email"));
                return;
            }
            // The link would be mailed; here the token waits for loginWithMagicLink.
            r.store.magicTokens.put(email.toLowerCase(), UUID.randomUUID().toString());
            r.json(Req.ok());
        });
        routes.put("flipboard/loginWithMagicLink", r -> {
            String email = r.param("email");
            String token = email == null ? null : r.store.magicTokens.get(email.toLowerCase());
            FlapStore.User u = r.store.findByLogin(email);
            if (token == null || u == null || !token.equals(r.param("token"))) {
                r.json(Req.error(ERR_LOGIN, "This sign-in link is not valid"));
                return;
            }
            r.store.magicTokens.remove(email.toLowerCase());
            r.json(Views.userInfo(r.store, u));
        });
        FlapServer.Route unreachable = r -> r.json(Req.error(503, "Sign-in with this service is not available"));
        routes.put("flipboard/loginWithToken", unreachable);
        routes.put("flipboard/loginWithSSOWithToken", unreachable);
        routes.put("flipboard/connectWithSSOWithToken", unreachable);
        routes.put("users/xauthLogin", unreachable);
        routes.put("social/getState", AccountHandlers::getState);
        routes.put("social/putState", AccountHandlers::putState);
        routes.put("social/follow", r -> follow(r, true));
        routes.put("social/unfollow", r -> follow(r, false));
        routes.put("social/followers", AccountHandlers::followers);
        routes.put("social/block", r -> block(r, true));
        routes.put("social/unblock", r -> block(r, false));
        routes.put("social/blocks", r -> {
            FlapStore.User u = r.user();
            JsonObject o = Req.ok();
            JsonArray items = new JsonArray();
            if (u != null) {
                for (String id : u.blocked) {
                    FlapStore.User b = r.store.users.get(id);
                    // BlockedUsersResponse.items are FeedSectionLinks: the blocked user's profile link.
                    items.add(b != null ? Views.profileLink(b) : userRef(id));
                }
            }
            o.add("items", items);
            r.json(o);
        });
        routes.put("social/verifyMastodonHost", AccountHandlers::verifyHost);
        routes.put("social/verifyPixelfedHost", AccountHandlers::verifyHost);
        routes.put("social/registerNotification", r -> {
            FlapStore.User u = r.user();
            if (u != null && r.param("registrationId") != null) {
                u.registrations.add(r.param("registrationId"));
            }
            r.json(u == null ? Req.error(ERR_NO_USER, "No such user") : Req.ok());
        });
        routes.put("social/unregisterNotification", r -> {
            FlapStore.User u = r.user();
            if (u != null) {
                u.registrations.remove(r.param("registrationId"));
            }
            r.json(Req.ok());
        });
    }

    private static JsonObject userRef(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("service", "flipboard");
        o.addProperty("userid", id);
        o.addProperty("userID", id);
        return o;
    }

    /**
     * Sign-up with email, name and password. The device's anonymous user (the uid in the path)
     * becomes the account and keeps its state; without one a new user is made.
     */
    private static void signUp(Req r) throws java.io.IOException {
        String email = r.param("email");
        String password = r.param("password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            r.json(Req.error(1103, "An email and a password are needed"));
            return;
        }
        if (r.store.findByLogin(email) != null) {
            r.json(Req.error(ERR_EXISTS, "An account with that email already exists"));
            return;
        }
        FlapStore.User u = r.user();
        if (u == null || !u.isAnonymous()) {
            u = r.store.newUser();
        }
        u.email = email;
        u.password = password;
        u.realName = r.param("realName");
        u.imageURL = r.param("image");
        u.username = freeUsername(r.store, email.substring(0, email.indexOf('@')));
        r.json(Views.userInfo(r.store, u));
    }

    static String freeUsername(FlapStore store, String base) {
        String clean = base.replaceAll("[^A-Za-z0-9_]", "");
        if (clean.isEmpty()) {
            clean = "user";
        }
        String name = clean;
        for (int i = 1; store.findByLogin(name) != null; i++) {
            name = clean + i;
        }
        return name;
    }

    private static void login(Req r) throws java.io.IOException {
        String name = r.param("username") != null ? r.param("username") : r.param("email");
        FlapStore.User u = r.store.findByLogin(name);
        if (u == null || u.password == null || !u.password.equals(r.param("password"))) {
            r.json(Req.error(ERR_LOGIN, "The username or password is not right"));
            return;
        }
        r.json(Views.userInfo(r.store, u));
    }

    private static void updateAccount(Req r) throws java.io.IOException {
        FlapStore.User u = r.user();
        if (u == null || u.isAnonymous()) {
            r.json(Req.error(ERR_NO_USER, "No such account"));
            return;
        }
        if (u.password == null || !u.password.equals(r.param("password"))) {
            r.json(Req.error(ERR_LOGIN, "The password is not right"));
            return;
        }
        String email = r.param("email");
        if (email != null) {
            FlapStore.User other = r.store.findByLogin(email);
            if (other != null && other != u) {
                r.json(Req.error(ERR_EXISTS, "An account with that email already exists"));
                return;
            }
            u.email = email;
            u.confirmedEmail = false;
        }
        r.json(Views.userInfo(r.store, u));
    }

    private static void updateProfile(Req r) throws java.io.IOException {
        FlapStore.User u = r.user();
        if (u == null) {
            r.json(Req.error(ERR_NO_USER, "No such user"));
            return;
        }
        if (r.param("privateProfile") != null) {
            u.privateProfile = r.boolParam("privateProfile");
        }
        if (r.param("realName") != null) {
            u.realName = r.param("realName");
        }
        if (r.param("image") != null) {
            u.imageURL = r.param("image");
        }
        if (r.param("description") != null) {
            u.description = r.param("description");
        }
        String username = r.param("username");
        if (r.boolParam("generateUsername") && u.email != null) {
            u.username = freeUsername(r.store, u.email.substring(0, u.email.indexOf('@')));
        } else if (username != null && !username.equals(u.username)) {
            if (r.store.findByLogin(username) != null) {
                r.json(Req.error(ERR_EXISTS, "That username is taken"));
                return;
            }
            u.username = username;
        }
        r.json(Views.userInfo(r.store, u));
    }

    private static void updateEmail(Req r) throws java.io.IOException {
        FlapStore.User u = r.user();
        String email = r.param("email");
        if (u == null || u.isAnonymous() || email == null || !email.contains("@")) {
            r.json(Req.error(ERR_NO_USER, "The email can't be changed"));
            return;
        }
        FlapStore.User other = r.store.findByLogin(email);
        if (other != null && other != u) {
            r.json(Req.error(ERR_EXISTS, "An account with that email already exists"));
            return;
        }
        u.email = email;
        u.confirmedEmail = false;
        JsonObject o = Req.ok();
        o.addProperty("result", email);
        r.json(o);
    }

    private static void changePassword(Req r) throws java.io.IOException {
        FlapStore.User u = r.user();
        if (u == null || u.password == null || !u.password.equals(r.param("password"))) {
            r.json(Req.error(ERR_LOGIN, "The current password is not right"));
            return;
        }
        String next = r.param("newPassword");
        if (next == null || next.isEmpty()) {
            r.json(Req.error(1103, "A new password is needed"));
            return;
        }
        u.password = next;
        r.json(Req.ok());
    }

    /** UserState: {success, userid, revision, state: {type, revision, data}}. */
    static JsonObject state(FlapStore.User u) {
        JsonObject o = Req.ok();
        o.addProperty("userid", Long.parseLong(u.uid));
        o.addProperty("revision", u.stateRevision);
        if (u.stateData != null) {
            JsonObject state = new JsonObject();
            state.addProperty("type", "user");
            state.addProperty("revision", u.stateRevision);
            state.add("data", u.stateData.deepCopy());
            o.add("state", state);
        }
        return o;
    }

    /** Answers the stored state; a user that never put one gets an answer without state. */
    private static void getState(Req r) throws java.io.IOException {
        FlapStore.User u = r.user();
        if (u == null) {
            r.json(Req.error(ERR_NO_USER, "No such user"));
            return;
        }
        r.json(state(u));
    }

    /**
     * Stores the state sent (a deflated body: "data=<json>" form, or the JSON itself, either
     * the whole UserState or its data). The revision sent must be the one held (or none/-1 for
     * a user with no state yet); the answer carries the next revision. A stale revision is
     * refused with the one held.
     */
    private static void putState(Req r) throws java.io.IOException {
        FlapStore.User u = r.user();
        if (u == null) {
            r.json(Req.error(ERR_NO_USER, "No such user"));
            return;
        }
        int sent = r.intParam("revision", -1);
        if (u.stateRevision > 0 && sent != u.stateRevision) {
            JsonObject err = Req.error(ERR_REVISION, "State revision " + sent + " is not the latest");
            err.addProperty("revision", u.stateRevision);
            r.json(err);
            return;
        }
        JsonObject data = parseState(r);
        if (data == null) {
            r.json(Req.error(400, "No state data"));
            return;
        }
        u.stateData = data;
        u.stateRevision++;
        r.json(state(u));
    }

    private static JsonObject parseState(Req r) {
        String text = r.bodyText().trim();
        List<String> fromForm = Req.parsePairs(text).get("data");
        if (!text.startsWith("{") && fromForm != null && !fromForm.isEmpty()) {
            text = fromForm.get(0);
        }
        JsonElement e;
        try {
            e = JsonParser.parseString(text);
        } catch (RuntimeException ex) {
            return null;
        }
        if (!e.isJsonObject()) {
            return null;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.has("state") && o.get("state").isJsonObject()) {
            o = o.getAsJsonObject("state");
        }
        if (o.has("data") && o.get("data").isJsonObject()) {
            o = o.getAsJsonObject("data");
        }
        return o;
    }

    private static void follow(Req r, boolean follow) throws java.io.IOException {
        FlapStore.User u = r.user();
        if (u == null) {
            r.json(Req.error(ERR_NO_USER, "No such user"));
            return;
        }
        List<String> ids = r.params("serviceUserid");
        String usernames = r.param("username");
        if (usernames != null) {
            for (String name : usernames.split(",")) {
                FlapStore.User other = r.store.findByLogin(name.trim());
                if (other != null) {
                    ids.add(other.uid);
                }
            }
        }
        for (String id : ids) {
            if (follow && !id.equals(u.uid)) {
                u.following.add(id);
            } else {
                u.following.remove(id);
            }
        }
        r.json(Req.ok());
    }

    /** UserListResult: the users following serviceUserid (or the caller). */
    private static void followers(Req r) throws java.io.IOException {
        String of = r.param("serviceUserid");
        if (of == null) {
            of = r.uid();
        }
        JsonArray items = new JsonArray();
        for (FlapStore.User other : r.store.users.values()) {
            if (other.following.contains(of)) {
                JsonObject item = Views.userService(other);
                item.add("sectionLinks", one(Views.profileLink(other)));
                // UserListResult.items are FeedSectionLinks: the profile link's fields as well.
                for (Map.Entry<String, JsonElement> e : Views.profileLink(other).entrySet()) {
                    if (!item.has(e.getKey())) {
                        item.add(e.getKey(), e.getValue());
                    }
                }
                item.addProperty("imageURL", other.imageURL);
                items.add(item);
            }
        }
        JsonObject o = Req.ok();
        o.add("items", items);
        r.json(o);
    }

    private static void block(Req r, boolean block) throws java.io.IOException {
        FlapStore.User u = r.user();
        if (u == null) {
            r.json(Req.error(ERR_NO_USER, "No such user"));
            return;
        }
        for (String id : r.params("serviceUserid")) {
            if (block) {
                u.blocked.add(id);
                u.following.remove(id);
            } else {
                u.blocked.remove(id);
            }
        }
        r.json(Req.ok());
    }

    /** A host name: dot-separated labels of letters, digits and inner hyphens, ending in a letters-only label. */
    private static final java.util.regex.Pattern HOST = java.util.regex.Pattern.compile(
            "(?i)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}");

    /**
     * Checks the instance host a user gives before a Mastodon or Pixelfed login: a well-formed
     * host name (no scheme, path or port) is taken; anything else is answered as no such
     * instance (code 404). The instance itself can't be reached from here.
     */
    private static void verifyHost(Req r) throws java.io.IOException {
        String host = r.param("host");
        if (host == null || host.length() > 253 || !HOST.matcher(host).matches()) {
            JsonObject err = Req.error(404, "No instance at " + host);
            err.addProperty("code", 404);
            r.json(err);
            return;
        }
        JsonObject o = Req.ok();
        o.addProperty("host", host.toLowerCase());
        r.json(o);
    }

    static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }
}
