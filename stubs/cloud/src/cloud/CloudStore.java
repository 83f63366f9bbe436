// Cloud replacement: the in-memory state of the cloud (users, sessions, devices, device reports,
// geofences, message boxes, bulletins, pictures, seed reference data) and the operations on it.
// The HTTP handlers in CloudServer and the test set-up methods both call these operations.
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class CloudStore {

    static final Gson GSON = new Gson();
    static final String BIND_ALERT = "0000001000000000";
    static final String NO_ALERT = "0000000000000000";

    /** A failed operation: the HTTP status and the envelope status.code to answer with. */
    static final class Fail extends RuntimeException {
        final int http;
        final int code;

        Fail(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    static final class User {
        String uid, name, email, pwd, pushToken;
        boolean emailVd, bulletinNotify = true;
        int badge;
        JsonObject about = new JsonObject();
        JsonObject sos = new JsonObject();
        final List<String> services = new ArrayList<>();
        final Set<String> towns = new LinkedHashSet<>();
        final List<JsonObject> staticGeo = new ArrayList<>();
        final List<JsonObject> dynamicGeo = new ArrayList<>();
    }

    static final class Device {
        String gid, mac, sn, type;
        JsonObject profile = new JsonObject();
        /** Bound users' uids; the first one is the owner. */
        final List<String> members = new ArrayList<>();
        final Map<String, String> bindTimes = new HashMap<>();
        /** Uploaded pictures, file name to bytes, in upload order. */
        final LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileTimes = new HashMap<>();
    }

    final String apiKey;
    final String apiSecret;
    long tokenLifetime = 24L * 3600 * 1000;
    String baseUrl = "https://localhost";

    final List<User> users = new ArrayList<>();
    final Map<String, Object[]> sessions = new HashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final List<JsonObject> reports = new ArrayList<>();
    final Map<String, List<JsonObject>> messages = new HashMap<>();
    final Map<String, List<JsonObject>> bulletins = new HashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    final Map<String, String[]> mailCodes = new HashMap<>();
    final List<JsonObject> outbox = new ArrayList<>();
    final Map<String, String> edits = new HashMap<>();
    final List<JsonObject> townships = new ArrayList<>();
    final Map<String, List<JsonObject>> firmware = new LinkedHashMap<>();
    final List<JsonObject> countries = new ArrayList<>();
    final Map<String, List<Integer>> playVersions = new HashMap<>();
    private int seq = 10000;

    CloudStore(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    // ---------------------------------------------------------------------------------------
    // Seed and helpers
    // ---------------------------------------------------------------------------------------

    /** Loads the township directory, firmware catalogue, country tables and app versions. */
    synchronized void loadSeed(Reader reader) {
        JsonObject seed = new JsonParser().parse(reader).getAsJsonObject();
        for (JsonElement c : seed.getAsJsonArray("township")) {
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("areas")) {
                for (JsonElement t : a.getAsJsonObject().getAsJsonArray("towns")) {
                    JsonObject rec = t.getAsJsonObject().getAsJsonObject("chief").deepCopy();
                    rec.addProperty("city", c.getAsJsonObject().get("city").getAsString());
                    rec.addProperty("area", a.getAsJsonObject().get("area").getAsString());
                    rec.addProperty("town", t.getAsJsonObject().get("town").getAsString());
                    townships.add(rec);
                }
            }
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("firmware").entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement f : e.getValue().getAsJsonArray()) {
                list.add(f.getAsJsonObject());
            }
            firmware.put(e.getKey(), list);
        }
        for (JsonElement c : seed.getAsJsonArray("countries")) {
            countries.add(c.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("play").entrySet()) {
            for (JsonElement v : e.getValue().getAsJsonArray()) {
                publishVersion(e.getKey(), v.getAsInt());
            }
        }
    }

    void loadSeed(String path) throws java.io.IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8)) {
            loadSeed(r);
        }
    }

    static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when api_key is the known key and api_token is sha1(secret + time). */
    boolean signatureValid(String key, String token, String time) {
        return apiKey.equals(key) && time != null && token != null
                && token.equalsIgnoreCase(sha1(apiSecret + time));
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }

    /** Epoch ms of an ISO UTC time ("2017-03-01T08:00:00.000Z", fraction and Z optional) or of digits. */
    static long millis(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        if (text.matches("\\d+")) {
            return Long.parseLong(text);
        }
        String s = text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
        long frac = 0;
        int dot = s.indexOf('.');
        if (dot >= 0) {
            frac = Long.parseLong((s.substring(dot + 1) + "000").substring(0, 3));
            s = s.substring(0, dot);
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(s).getTime() + frac;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** An epoch-ms query bound; empty or non-numeric text means unbounded. */
    static long bound(String text, long unbounded) {
        return text != null && text.trim().matches("\\d+") ? Long.parseLong(text.trim()) : unbounded;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonElement e) {
        return e != null && !e.isJsonNull() && e.isJsonPrimitive() && "true".equalsIgnoreCase(e.getAsString());
    }

    /** A JSON value sent either as JSON or as a string holding JSON. */
    static JsonElement json(JsonElement e) {
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            return new JsonParser().parse(e.getAsString());
        }
        return e;
    }

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        }
        return o;
    }

    static String townKey(String city, String area, String town) {
        return city + "|" + area + "|" + town;
    }

    private String next(String prefix) {
        return prefix + (++seq);
    }

    static Fail fail(int code, String message) {
        return new Fail(200, code, message);
    }

    // ---------------------------------------------------------------------------------------
    // Accounts, sessions and mail
    // ---------------------------------------------------------------------------------------

    User findUser(String id) {
        for (User u : users) {
            if (id != null && (id.equalsIgnoreCase(u.name) || id.equalsIgnoreCase(u.email) || id.equals(u.uid))) {
                return u;
            }
        }
        return null;
    }

    synchronized User register(String name, String email, String pwd) {
        if (name == null || name.trim().isEmpty() || email == null || !email.contains("@")
                || pwd == null || pwd.isEmpty()) {
            throw fail(1412, "cannot create user");
        }
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email)) {
                throw fail(1217, "e-mail exists");
            }
            if (u.name.equalsIgnoreCase(name)) {
                throw fail(1218, "user name exists");
            }
        }
        User u = new User();
        u.uid = next("U");
        u.name = name;
        u.email = email.toLowerCase(Locale.ENGLISH);
        u.pwd = pwd;
        users.add(u);
        mail(u, "email_validation");
        return u;
    }

    private void mail(User u, String kind) {
        String code = UUID.randomUUID().toString().replace("-", "");
        mailCodes.put(code, new String[]{kind, u.uid});
        outbox.add(obj("to", u.email, "kind", kind, "code", code,
                "link", baseUrl + "/v1/user/" + kind + "/confirm?code=" + code));
    }

    synchronized void requestEmailValidation(String email) {
        User u = findUser(email);
        if (u == null || !u.email.equalsIgnoreCase(email)) {
            throw fail(1416, "e-mail does not exist");
        }
        if (u.emailVd) {
            throw fail(1239, "e-mail already validated");
        }
        mail(u, "email_validation");
    }

    synchronized void requestPasswordReset(String email) {
        User u = findUser(email);
        if (u == null || !u.email.equalsIgnoreCase(email)) {
            throw fail(1411, "no account");
        }
        mail(u, "reset_password");
    }

    /** Completes a mailed link: validates the e-mail, or sets the new password of a reset. */
    synchronized void confirm(String kind, String code, String newPwd) {
        String[] pending = code == null ? null : mailCodes.get(code);
        if (pending == null || !pending[0].equals(kind)) {
            throw new Fail(404, 1400, "unknown code");
        }
        User u = findUser(pending[1]);
        if (kind.equals("reset_password")) {
            if (newPwd == null || newPwd.isEmpty()) {
                throw new Fail(400, 1400, "pwd missing");
            }
            u.pwd = newPwd;
        } else {
            u.emailVd = true;
        }
        mailCodes.remove(code);
    }

    synchronized JsonObject checkIdentifier(String id) {
        User u = findUser(id);
        if (u == null) {
            throw fail(1411, "no account");
        }
        return obj("uid", u.uid, "email_vd", u.emailVd);
    }

    /** Logs in with the name or e-mail and the SHA-1 hex of the password; returns the reply body. */
    synchronized JsonObject login(String id, String pwdDigest) {
        User u = findUser(id);
        if (u == null) {
            throw fail(1411, "no account");
        }
        if (pwdDigest == null || !pwdDigest.equalsIgnoreCase(sha1(u.pwd))) {
            throw fail(1415, "login failed");
        }
        if (id.contains("@") && !u.emailVd) {
            throw fail(1425, "e-mail not verified");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiration = System.currentTimeMillis() + tokenLifetime;
        sessions.put(token, new Object[]{u.uid, expiration});
        JsonObject info = userInfo(u);
        JsonArray list = new JsonArray();
        for (String s : u.services) {
            list.add(obj("type", s));
        }
        info.add("service_list", list);
        return obj("token", token, "expiration", String.valueOf(expiration), "info", info);
    }

    /** The user document of get_info and login: {doc_type, update_time, account{id, uid, email, about}}. */
    synchronized JsonObject userInfo(User u) {
        JsonObject account = obj("id", u.name, "uid", u.uid, "email", u.email);
        account.add("about", u.about.deepCopy());
        return obj("doc_type", "user", "update_time", iso(System.currentTimeMillis()), "account", account);
    }

    /** The user of a valid session token, or HTTP 401 / 1401. */
    synchronized User session(String token) {
        Object[] s = token == null ? null : sessions.get(token);
        if (s == null || (Long) s[1] < System.currentTimeMillis()) {
            throw new Fail(401, 1401, "invalid or expired token");
        }
        return findUser((String) s[0]);
    }

    synchronized void activateService(User u, String service) {
        if (service == null || service.isEmpty()) {
            throw new Fail(400, 1400, "service missing");
        }
        if (!u.services.contains(service)) {
            u.services.add(service);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Township directory and registrations
    // ---------------------------------------------------------------------------------------

    /** City names when all of city, area, town are null; otherwise the matching town records. */
    synchronized JsonArray township(String city, String area, String town) {
        JsonArray out = new JsonArray();
        Set<String> cities = new LinkedHashSet<>();
        for (JsonObject t : townships) {
            if (city == null && area == null && town == null) {
                cities.add(str(t, "city"));
            } else if ((city == null || city.equals(str(t, "city"))) && (area == null || area.equals(str(t, "area")))
                    && (town == null || town.equals(str(t, "town")))) {
                out.add(t.deepCopy());
            }
        }
        for (String c : cities) {
            out.add(c);
        }
        return out;
    }

    JsonObject townRecord(String city, String area, String town) {
        for (JsonObject t : townships) {
            if (townKey(city, area, town).equals(townKey(str(t, "city"), str(t, "area"), str(t, "town")))) {
                return t;
            }
        }
        return null;
    }

    synchronized void addLocation(User u, String city, String area, String town) {
        if (townRecord(city, area, town) == null) {
            throw fail(1400, "unknown town");
        }
        u.towns.add(townKey(city, area, town));
    }

    synchronized void deleteLocation(User u, String city, String area, String town) {
        if (!u.towns.remove(townKey(city, area, town))) {
            throw new Fail(404, 1400, "user not in this town");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Devices
    // ---------------------------------------------------------------------------------------

    Device deviceById(String id) {
        for (Device d : devices.values()) {
            if (id != null && (id.equalsIgnoreCase(d.gid) || id.equalsIgnoreCase(d.mac))) {
                return d;
            }
        }
        return null;
    }

    /** The device of a gid or MAC that the user is bound to, or 1464. */
    Device memberDevice(User u, String id) {
        Device d = deviceById(id);
        if (d == null || !d.members.contains(u.uid)) {
            throw fail(1464, "device does not exist");
        }
        return d;
    }

    private Device createDevice(String mac, String type) {
        Device d = new Device();
        d.gid = next("G");
        d.mac = mac.toLowerCase(Locale.ENGLISH);
        d.type = type == null ? "" : type;
        d.sn = "SN" + d.mac.toUpperCase(Locale.ENGLISH);
        devices.put(d.gid, d);
        return d;
    }

    private static JsonObject defaultProfile(Device d, String ownerName) {
        String mac = d.mac;
        return obj("device_name", d.type + "_" + mac.substring(Math.max(0, mac.length() - 4)),
                "owner_name", ownerName, "owner_tel", "", "owner_address", "", "avatar", "",
                "notification_status", true, "homesafety_trigger_time", "", "mode", "other",
                "city", "", "area", "", "town", "", "GPS_N", "0", "GPS_E", "0",
                "geofence_N", "0", "geofence_E", "0", "sensitivityValue", "0", "fwVersion", "0");
    }

    /**
     * Binds the device of this MAC (created on first sight) to the user; the first binder is the
     * owner. Records the bind event as a report. 1458 when this user is already bound.
     */
    synchronized String bind(User u, String mac, String model, String sn, String alert, String bindName) {
        if (mac == null || mac.isEmpty()) {
            throw new Fail(400, 1400, "mac missing");
        }
        Device d = deviceById(mac);
        if (d == null) {
            d = createDevice(mac, model);
        }
        if (d.members.contains(u.uid)) {
            throw fail(1458, "device already bound");
        }
        if (d.type.isEmpty() && model != null) {
            d.type = model;
        }
        if (sn != null && !sn.isEmpty()) {
            d.sn = sn;
        }
        if (d.members.isEmpty()) {
            d.profile = defaultProfile(d, u.name);
        }
        long now = System.currentTimeMillis();
        d.members.add(u.uid);
        d.bindTimes.put(u.uid, iso(now));
        JsonObject event = obj("@timestamp", iso(now), "device_type", d.type,
                "ALRT", alert == null || alert.isEmpty() ? BIND_ALERT : alert,
                "bind_name", bindName == null ? u.name : bindName,
                "data", obj("device_id", d.gid, "device_name", str(d.profile, "device_name")));
        storeReport(d, event, false);
        return d.gid;
    }

    /** Unbinds the user from the device of this MAC (or gid); 1464 when not bound. */
    synchronized void unbind(User u, String mac) {
        Device d = memberDevice(u, mac);
        d.members.remove(u.uid);
        d.bindTimes.remove(u.uid);
        if (d.members.isEmpty()) {
            d.profile = new JsonObject();
        }
    }

    synchronized JsonArray deviceList(User u, boolean withProfile) {
        JsonArray out = new JsonArray();
        for (Device d : devices.values()) {
            if (d.members.contains(u.uid)) {
                boolean owner = d.members.get(0).equals(u.uid);
                JsonObject o = obj("gid", d.gid, "mac", d.mac, "level", owner ? 1 : 2,
                        "time", d.bindTimes.get(u.uid), "isOwner", owner, "SN", d.sn, "type", d.type);
                if (withProfile) {
                    o.add("profile", d.profile.deepCopy());
                }
                out.add(o);
            }
        }
        return out;
    }

    /** Merges the given settings into the stored profile. */
    synchronized void editProfile(User u, String gid, JsonObject info) {
        Device d = memberDevice(u, gid);
        for (Map.Entry<String, JsonElement> e : info.entrySet()) {
            d.profile.add(e.getKey(), e.getValue());
        }
    }

    synchronized void resetProfile(User u, String gid) {
        Device d = memberDevice(u, gid);
        User owner = findUser(d.members.get(0));
        d.profile = defaultProfile(d, owner.name);
    }

    synchronized JsonArray userNumbers(JsonArray macs) {
        JsonArray out = new JsonArray();
        for (JsonElement m : macs) {
            Device d = deviceById(m.getAsString());
            out.add(obj("device_mac", m.getAsString(), "user_number", d == null ? 0 : d.members.size()));
        }
        return out;
    }

    synchronized JsonArray owners(JsonArray gids) {
        JsonArray out = new JsonArray();
        for (JsonElement g : gids) {
            Device d = deviceById(g.getAsString());
            User owner = d == null || d.members.isEmpty() ? null : findUser(d.members.get(0));
            out.add(obj("device_id", g.getAsString(), "owner_name", owner == null ? "" : owner.name));
        }
        return out;
    }

    synchronized JsonArray memberList(User u, String gid) {
        Device d = memberDevice(u, gid);
        JsonArray out = new JsonArray();
        for (String uid : d.members) {
            User m = findUser(uid);
            out.add(obj("uid", m.uid, "name", m.name, "isOwner", uid.equals(d.members.get(0))));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Device reports
    // ---------------------------------------------------------------------------------------

    /**
     * Stores an ES-like report document the way the devices' gateway sends it. The device is found
     * by account.gid/mac (or data.gid/mac); an unknown MAC creates an unbound device record. A
     * report whose ALRT has a raised flag goes to the message box of every bound user.
     */
    synchronized JsonObject report(JsonObject source) {
        JsonObject src = source.deepCopy();
        JsonObject account = src.has("account") ? src.getAsJsonObject("account") : new JsonObject();
        JsonObject data = src.has("data") ? src.getAsJsonObject("data") : new JsonObject();
        String id = str(account, "gid") != null ? str(account, "gid") : str(account, "mac") != null
                ? str(account, "mac") : str(data, "gid") != null ? str(data, "gid") : str(data, "mac");
        if (id == null) {
            throw new Fail(400, 1400, "report names no device");
        }
        Device d = deviceById(id);
        if (d == null) {
            d = createDevice(id, str(src, "device_type"));
        }
        src.add("data", data);
        return storeReport(d, src, true);
    }

    private JsonObject storeReport(Device d, JsonObject src, boolean notify) {
        JsonObject account = src.has("account") ? src.getAsJsonObject("account") : new JsonObject();
        account.addProperty("gid", d.gid);
        account.addProperty("mac", d.mac);
        src.add("account", account);
        if (!src.has("@timestamp")) {
            src.addProperty("@timestamp", iso(System.currentTimeMillis()));
        }
        if (!src.has("ALRT")) {
            src.addProperty("ALRT", NO_ALERT);
        }
        if (!src.has("device_type")) {
            src.addProperty("device_type", d.type);
        }
        JsonObject hit = obj("_index", "tracker", "_type", str(src, "device_type"), "_id", next(""));
        hit.add("_source", src);
        reports.add(hit);
        String alert = str(src, "ALRT");
        if (notify && alert.contains("1")) {
            JsonObject data = src.getAsJsonObject("data");
            String text = str(data, "msg") != null ? str(data, "msg") : "ALRT " + alert;
            for (String uid : d.members) {
                pushMessage(uid, d.gid, d.type, str(d.profile, "device_name"), text, alert);
            }
        }
        return hit;
    }

    /** Reports of a device in [from, to] (epoch ms, either may be empty), newest first. */
    synchronized List<JsonObject> query(String mac, String from, String to, boolean abnormalOnly) {
        long lo = bound(from, Long.MIN_VALUE);
        long hi = bound(to, Long.MAX_VALUE);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject hit : reports) {
            JsonObject src = hit.getAsJsonObject("_source");
            long t = millis(str(src, "@timestamp"));
            if (str(src.getAsJsonObject("account"), "mac").equalsIgnoreCase(mac) && t >= lo && t <= hi
                    && (!abnormalOnly || str(src, "ALRT").contains("1"))) {
                out.add(hit);
            }
        }
        sortNewestFirst(out);
        return out;
    }

    private static void sortNewestFirst(List<JsonObject> hits) {
        Collections.sort(hits, (a, b) -> Long.compare(millis(str(b.getAsJsonObject("_source"), "@timestamp")),
                millis(str(a.getAsJsonObject("_source"), "@timestamp"))));
    }

    /** The newest report of a device that is not a bind event, or null. */
    JsonObject latest(Device d) {
        List<JsonObject> hits = query(d.mac, "", "", false);
        for (JsonObject h : hits) {
            if (!BIND_ALERT.equals(str(h.getAsJsonObject("_source"), "ALRT"))) {
                return h;
            }
        }
        return null;
    }

    /** The latest report of each of the user's devices of this type, flattened as DevEventBean. */
    synchronized JsonArray geoInfo(User u, String deviceType) {
        JsonArray out = new JsonArray();
        for (Device d : devices.values()) {
            JsonObject hit = d.members.contains(u.uid) ? latest(d) : null;
            if (hit == null || !(deviceType == null || deviceType.equalsIgnoreCase(d.type)
                    || deviceType.equalsIgnoreCase(str(hit.getAsJsonObject("_source"), "device_type")))) {
                continue;
            }
            JsonObject src = hit.getAsJsonObject("_source");
            JsonObject e = src.getAsJsonObject("data").deepCopy();
            e.addProperty("device_id", d.gid);
            e.addProperty("gid", d.gid);
            e.addProperty("mac", d.mac);
            e.addProperty("device_name", str(d.profile, "device_name"));
            e.addProperty("avatar", str(d.profile, "avatar"));
            e.addProperty("bind_time", d.bindTimes.get(u.uid));
            e.addProperty("@timestamp", str(src, "@timestamp"));
            e.addProperty("ALRT", str(src, "ALRT"));
            out.add(e);
        }
        return out;
    }

    /** Per device of the town and type: {latest_info:{hits:{hits:[latest report]}}}. */
    synchronized JsonArray latestInTown(String city, String area, String town, String deviceType) {
        JsonArray out = new JsonArray();
        for (Device d : devices.values()) {
            JsonObject hit = latest(d);
            if (hit == null || !townKey(city, area, town).equals(townKey(str(d.profile, "city"),
                    str(d.profile, "area"), str(d.profile, "town")))) {
                continue;
            }
            JsonObject copy = hit.deepCopy();
            JsonObject src = copy.getAsJsonObject("_source");
            if (deviceType != null && !deviceType.equalsIgnoreCase(d.type)
                    && !deviceType.equalsIgnoreCase(str(src, "device_type"))) {
                continue;
            }
            JsonObject data = src.getAsJsonObject("data");
            data.addProperty("device_name", str(d.profile, "device_name"));
            data.addProperty("avatar", str(d.profile, "avatar"));
            data.addProperty("bind_time", d.members.isEmpty() ? "" : d.bindTimes.get(d.members.get(0)));
            JsonArray hits = new JsonArray();
            hits.add(copy);
            out.add(obj("latest_info", obj("hits", obj("total", 1, "hits", hits))));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Geofences
    // ---------------------------------------------------------------------------------------

    /**
     * Adds (geoId null) or replaces a static geofence; geo_list arrives as JSON text. A geo_id is the
     * fence's 1-based place in the user's list ("0" is the app's mark for the dynamic fence).
     */
    synchronized void saveStaticGeo(User u, String geoId, JsonObject p) {
        JsonObject g = new JsonObject();
        JsonObject old = null;
        if (geoId != null) {
            for (JsonObject o : u.staticGeo) {
                if (geoId.equals(str(o, "geo_id"))) {
                    old = o;
                }
            }
            if (old == null) {
                throw fail(1400, "unknown geo_id");
            }
        }
        g.addProperty("geo_id", geoId != null ? geoId : String.valueOf(u.staticGeo.size() + 1));
        for (String k : new String[]{"geo_name", "geo_gps_n", "geo_gps_e", "geo_distance", "geo_enable", "geo_mode"}) {
            if (p.has(k)) {
                g.add(k, p.get(k));
            }
        }
        g.addProperty("geo_enable", bool(p.get("geo_enable")));
        g.addProperty("geo_color", old != null ? str(old, "geo_color") : str(p, "geo_color"));
        JsonElement list = json(p.get("geo_list"));
        g.add("geo_list", list != null && list.isJsonObject() ? list.getAsJsonObject().get("geo_list") : new JsonArray());
        if (old != null) {
            u.staticGeo.set(u.staticGeo.indexOf(old), g);
        } else {
            u.staticGeo.add(g);
        }
    }

    synchronized void deleteStaticGeo(User u, String geoId) {
        for (Iterator<JsonObject> it = u.staticGeo.iterator(); it.hasNext(); ) {
            if (str(it.next(), "geo_id").equals(geoId)) {
                it.remove();
                // The fences after it move up one place, and so do their ids.
                for (int i = 0; i < u.staticGeo.size(); i++) {
                    u.staticGeo.get(i).addProperty("geo_id", String.valueOf(i + 1));
                }
                return;
            }
        }
        throw fail(1400, "unknown geo_id");
    }

    private String gidOf(String id) {
        Device d = deviceById(id);
        return d == null ? id : d.gid;
    }

    /** Applies UPDATE/DEL entries; 1400 when a DEL-only batch removes nothing. */
    synchronized void editDynamicGeo(User u, JsonArray list) {
        boolean removed = false;
        boolean onlyDel = true;
        for (JsonElement e : list) {
            JsonObject m = e.getAsJsonObject();
            String gid = gidOf(str(m, "device_id"));
            removed |= removeDynamic(u, gid);
            if ("DEL".equalsIgnoreCase(str(m, "option"))) {
                continue;
            }
            onlyDel = false;
            boolean master = bool(m.get("is_master"));
            u.dynamicGeo.add(obj("device_id", gid, "is_master", master, "is_slave", !master, "option", "UPDATE",
                    "distance", str(m, "distance") == null ? "0" : str(m, "distance"), "notity_status", true));
        }
        if (onlyDel && !removed) {
            throw fail(1400, "nothing to delete");
        }
    }

    private boolean removeDynamic(User u, String gid) {
        boolean removed = false;
        for (Iterator<JsonObject> it = u.dynamicGeo.iterator(); it.hasNext(); ) {
            if (str(it.next(), "device_id").equalsIgnoreCase(gid)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Unbinds a slave tracker from the user (as rm_device) and takes it out of the dynamic fence;
     * with onlySlave the master leaves the fence too (it stays bound).
     */
    synchronized void unbindSlave(User u, String device, String master, boolean onlySlave) {
        unbind(u, device);
        removeDynamic(u, gidOf(device));
        if (onlySlave) {
            removeDynamic(u, gidOf(master));
        }
    }

    /**
     * Unbinds a tracker from the user (as rm_device); a master takes every slave out of the
     * dynamic fence with it.
     */
    synchronized void unbindMaster(User u, String device) {
        unbind(u, device);
        String gid = gidOf(device);
        boolean isMaster = false;
        for (JsonObject m : u.dynamicGeo) {
            isMaster |= str(m, "device_id").equalsIgnoreCase(gid) && bool(m.get("is_master"));
        }
        if (isMaster) {
            u.dynamicGeo.clear();
        } else {
            removeDynamic(u, gid);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Message boxes and bulletins
    // ---------------------------------------------------------------------------------------

    /** Puts a message into the box of ownerUid (an app user or a town chief); returns its id. */
    synchronized String pushMessage(String ownerUid, String source, String deviceType, String deviceName,
                                    String content, String alert) {
        String id = next("M");
        JsonObject hit = obj("_id", id, "_source", obj("@timestamp", iso(System.currentTimeMillis()),
                "message_content", content, "message_owner", ownerUid, "message_source", source,
                "device_type", deviceType, "device_name", deviceName, "status", "unread",
                "ALRT", alert == null ? NO_ALERT : alert));
        List<JsonObject> box = messages.get(ownerUid);
        if (box == null) {
            box = new ArrayList<>();
            messages.put(ownerUid, box);
        }
        box.add(hit);
        User u = findUser(ownerUid);
        if (u != null) {
            u.badge++;
        }
        return id;
    }

    /** Messages of the owner since from (epoch ms), newest first, at most limit. */
    synchronized JsonArray messageBox(String owner, String from, int limit) {
        long lo = bound(from, Long.MIN_VALUE);
        List<JsonObject> list = new ArrayList<>();
        List<JsonObject> box = messages.get(owner);
        for (JsonObject h : box == null ? new ArrayList<JsonObject>() : box) {
            if (millis(str(h.getAsJsonObject("_source"), "@timestamp")) >= lo) {
                list.add(h);
            }
        }
        sortNewestFirst(list);
        JsonArray out = new JsonArray();
        for (int i = 0; i < list.size() && i < limit; i++) {
            out.add(list.get(i).deepCopy());
        }
        return out;
    }

    synchronized void setMessageStatus(User u, String id, String status) {
        List<JsonObject> box = messages.get(u.uid);
        for (JsonObject h : box == null ? new ArrayList<JsonObject>() : box) {
            if (str(h, "_id").equals(id)) {
                h.getAsJsonObject("_source").addProperty("status", status);
                return;
            }
        }
        throw fail(1400, "unknown message");
    }

    /**
     * Publishes a bulletin for a town with the next serial id; users registered in the town whose
     * bulletin notification is on get a message-box entry.
     */
    synchronized int postBulletin(String city, String area, String town, String title, String content) {
        if (townRecord(city, area, town) == null) {
            throw fail(1400, "unknown town");
        }
        String key = townKey(city, area, town);
        List<JsonObject> list = bulletins.get(key);
        if (list == null) {
            list = new ArrayList<>();
            bulletins.put(key, list);
        }
        int serial = list.size() + 1;
        list.add(obj("serial_id", serial, "title", title, "content", content,
                "@timestamp", iso(System.currentTimeMillis()), "city", city, "area", area, "town", town));
        for (User u : users) {
            if (u.towns.contains(key) && u.bulletinNotify) {
                pushMessage(u.uid, "Bulletin_board", "bulletinboard", town, title, NO_ALERT);
            }
        }
        return serial;
    }

    /** Bulletins of a town within [from, to] epoch ms, newest first, as ES hits. */
    synchronized JsonArray searchBulletins(String city, String area, String town, String from, String to) {
        long lo = bound(from, Long.MIN_VALUE);
        long hi = bound(to, Long.MAX_VALUE);
        List<JsonObject> hits = new ArrayList<>();
        List<JsonObject> list = bulletins.get(townKey(city, area, town));
        for (JsonObject b : list == null ? new ArrayList<JsonObject>() : list) {
            long t = millis(str(b, "@timestamp"));
            if (t >= lo && t <= hi) {
                hits.add(obj("_id", "B" + str(b, "serial_id"), "_source", b.deepCopy()));
            }
        }
        sortNewestFirst(hits);
        JsonArray out = new JsonArray();
        for (JsonObject h : hits) {
            out.add(h);
        }
        return out;
    }

    /** Sends the user's SOS message to the town chief chosen in sos_notify_edit, if enabled. */
    synchronized void sendSos(User u) {
        if (!bool(u.sos.get("enable")) || str(u.sos, "notify_user_id") == null) {
            throw fail(1400, "SOS notification is off");
        }
        pushMessage(str(u.sos, "notify_user_id"), u.uid, "sos", u.name, str(u.sos, "message"), NO_ALERT);
    }

    // ---------------------------------------------------------------------------------------
    // Pictures, firmware, countries, app versions
    // ---------------------------------------------------------------------------------------

    /** Stores an uploaded picture of a device under a new file name. */
    synchronized String upload(User u, String gid, byte[] bytes, String clientName) {
        Device d = memberDevice(u, gid);
        String ext = clientName != null && clientName.lastIndexOf('.') > 0
                ? clientName.substring(clientName.lastIndexOf('.')) : ".jpg";
        String name = d.gid + "_" + next("") + ext;
        d.files.put(name, bytes);
        d.fileTimes.put(name, iso(System.currentTimeMillis()));
        return name;
    }

    synchronized JsonArray eventList(User u, String gid) {
        Device d = memberDevice(u, gid);
        JsonArray out = new JsonArray();
        for (Map.Entry<String, byte[]> f : d.files.entrySet()) {
            out.add(obj("file", f.getKey(), "size", f.getValue().length, "time", d.fileTimes.get(f.getKey())));
        }
        return out;
    }

    /** A temporary URL, served by this replacement, for a stored picture. */
    synchronized String temporaryUrl(User u, String gid, String file) {
        Device d = memberDevice(u, gid);
        byte[] bytes = file == null ? null : d.files.get(file);
        if (bytes == null) {
            throw fail(1400, "unknown file");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        blobs.put(id, bytes);
        return baseUrl + "/cam/v1/file/" + id;
    }

    /** Latest firmware of a model: {version, url, size}. */
    synchronized JsonObject firmwareInfo(String model) {
        List<JsonObject> list = model == null ? null : firmware.get(model);
        if (list == null || list.isEmpty()) {
            throw fail(1400, "unknown model");
        }
        JsonObject f = list.get(list.size() - 1);
        return obj("version", str(f, "version"), "size", str(f, "size"),
                "url", baseUrl + "/fw/" + model + "/" + str(f, "version") + ".bin");
    }

    /** Length of the OTA file's header: its JSON text, padded with spaces. */
    static final int FW_HEADER_LEN = 160;

    /**
     * The OTA file of a firmware: a FW_HEADER_LEN-byte JSON header {model_id, fw_ver, fw_size and
     * tran_size in KB, max_retry, tran_timeout and upgrade_timeout in s}, then size bytes of image
     * derived from model and version.
     */
    synchronized byte[] firmwareImage(String model, String version) {
        for (JsonObject f : firmware.containsKey(model) ? firmware.get(model) : new ArrayList<JsonObject>()) {
            if (str(f, "version").equals(version)) {
                int size = Integer.parseInt(str(f, "size"));
                byte[] header = obj("model_id", model, "fw_ver", version, "fw_size", (size + 1023) / 1024,
                        "tran_size", 1, "max_retry", 3, "tran_timeout", 10, "upgrade_timeout", 60)
                        .toString().getBytes(StandardCharsets.US_ASCII);
                byte[] file = new byte[FW_HEADER_LEN + size];
                java.util.Arrays.fill(file, 0, FW_HEADER_LEN, (byte) ' ');
                System.arraycopy(header, 0, file, 0, header.length);
                byte[] seed = sha1(model + version).getBytes(StandardCharsets.US_ASCII);
                for (int i = 0; i < size; i++) {
                    file[FW_HEADER_LEN + i] = seed[i % seed.length];
                }
                return file;
            }
        }
        return null;
    }

    /** Adds a firmware version (the newest from now on) to a model's catalogue. */
    synchronized void publishFirmware(String model, String version, int size) {
        if (!firmware.containsKey(model)) {
            firmware.put(model, new ArrayList<JsonObject>());
        }
        firmware.get(model).add(obj("version", version, "size", size));
    }

    synchronized JsonArray countryList() {
        JsonArray out = new JsonArray();
        for (JsonObject c : countries) {
            out.add(obj("channelinfo", str(c, "channelinfo"), "CountryCode", str(c, "CountryCode")));
        }
        return out;
    }

    synchronized JsonArray areaList(String countryCode) {
        for (JsonObject c : countries) {
            if (str(c, "CountryCode").equalsIgnoreCase(countryCode)) {
                return c.getAsJsonArray("areas").deepCopy();
            }
        }
        throw fail(1400, "unknown country code");
    }

    synchronized void publishVersion(String pkg, int versionCode) {
        List<Integer> list = playVersions.get(pkg);
        if (list == null) {
            list = new ArrayList<>();
            playVersions.put(pkg, list);
        }
        list.add(versionCode);
        Collections.sort(list);
    }
}
