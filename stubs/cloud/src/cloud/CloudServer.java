// Cloud replacement: an HTTPS server on localhost that answers the app's cloud API (account,
// tracker, cam and gateway paths, plus the Google Play Developer API v2 calls of the version check)
// from the in-memory state in CloudStore. It checks the api_key/api_token signature and the session
// token the way the real cloud does. Run it in-process with new CloudServer().start(port), or from a
// shell with: java -cp <classes>:gson-2.8.5.jar cloud.CloudServer [port]
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static cloud.CloudStore.obj;
import static cloud.CloudStore.str;

public class CloudServer {

    public static final String API_KEY = "YOUR_API_KEY";
    public static final String API_SECRET = "YOUR_API_SECRET";
    public static final String PACKAGE = "com.quaronex.smarttown";

    /** The route needs a valid api_key/api_token/time signature. */
    private static final int SIG = 1;
    /** The route needs a valid session token. */
    private static final int TOKEN = 2;

    private static final Pattern PLAY_EDITS = Pattern.compile("/androidpublisher/v2/applications/([^/]+)/edits");
    private static final Pattern PLAY_APKS = Pattern.compile("/androidpublisher/v2/applications/([^/]+)/edits/([^/]+)/apks");

    /** One parsed request: query, form, JSON and multipart fields merged into p. */
    static final class Req {
        final JsonObject p = new JsonObject();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String path;
        CloudStore.User user;

        String s(String key) {
            return str(p, key);
        }

        boolean b(String key) {
            return CloudStore.bool(p.get(key));
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        /** A list parameter sent as a JSON array or as JSON text. */
        JsonArray array(String key) {
            JsonElement e = CloudStore.json(p.get(key));
            if (e == null || !e.isJsonArray()) {
                throw new CloudStore.Fail(400, 1400, key + " must be a JSON array");
            }
            return e.getAsJsonArray();
        }
    }

    /** An answer: a JSON envelope, or raw bytes. */
    static final class Reply {
        int http = 200;
        JsonObject json;
        byte[] bytes;
        String type = "application/json; charset=utf-8";

        Reply put(String key, Object value) {
            json.add(key, value instanceof JsonElement ? (JsonElement) value : CloudStore.GSON.toJsonTree(value));
            return this;
        }
    }

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    private final CloudStore store;
    private final Map<String, Object[]> routes = new HashMap<>();
    private HttpsServer server;
    private ExecutorService executor;

    /** A replacement loaded with the seed named by system property cloud.seed (default stubs/cloud/seed.json). */
    public CloudServer() {
        this(System.getProperty("cloud.seed", "stubs/cloud/seed.json"));
    }

    public CloudServer(String seedPath) {
        store = new CloudStore(API_KEY, API_SECRET);
        try {
            store.loadSeed(seedPath);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read seed " + seedPath, e);
        }
        routes();
    }

    public static void main(String[] args) throws Exception {
        CloudServer s = new CloudServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("cloud replacement listening on " + s.baseUrl());
    }

    // ---------------------------------------------------------------------------------------
    // Life cycle
    // ---------------------------------------------------------------------------------------

    /** Serves on the HTTPS default port 443, where the app's https://localhost/... calls go. */
    public CloudServer start() throws Exception {
        return start(443);
    }

    /**
     * Serves HTTPS on 127.0.0.1:port (0 picks a free port) with the key pair of the JKS keystore
     * named by system properties cloud.keystore (default target/cloud.jks) and
     * cloud.keystore.password (default changeit).
     */
    public CloudServer start(int port) throws Exception {
        char[] pwd = System.getProperty("cloud.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("cloud.keystore", "target/cloud.jks"))) {
            ks.load(in, pwd);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pwd);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        int actual = server.getAddress().getPort();
        store.baseUrl = "https://localhost" + (actual == 443 ? "" : ":" + actual);
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** https://localhost[:port], the prefix of the URLs this replacement hands out. */
    public String baseUrl() {
        return store.baseUrl;
    }

    // ---------------------------------------------------------------------------------------
    // Set-up and inspection for tests; each does what the matching request path does
    // ---------------------------------------------------------------------------------------

    /** Registers an account (as /v1/user/register) and, if asked, confirms its e-mail link; returns the uid. */
    public String createUser(String name, String email, String pwd, boolean emailVerified) {
        CloudStore.User u = store.register(name, email, pwd);
        if (emailVerified) {
            confirmEmail(email);
        }
        return u.uid;
    }

    /** Follows the newest e-mail validation link sent to this address. */
    public void confirmEmail(String email) {
        store.confirm("email_validation", mailCode(email, "email_validation"), null);
    }

    /** Follows the newest password-reset link sent to this address with a new password. */
    public void resetPassword(String email, String newPwd) {
        store.confirm("reset_password", mailCode(email, "reset_password"), newPwd);
    }

    /** The mails sent so far: {to, kind, code, link}. */
    public List<JsonObject> outbox() {
        synchronized (store) {
            return new ArrayList<>(store.outbox);
        }
    }

    /** Logs in (as /v1/user/login) and returns the reply body {token, expiration, info}. */
    public JsonObject login(String id, String pwd) {
        return store.login(id, CloudStore.sha1(pwd));
    }

    /** Activates a service (as /v1/user/get_service_info), e.g. "HA". */
    public void activateService(String user, String service) {
        store.activateService(user(user), service);
    }

    /** Binds a device to a user (as /v1/user/add_device); returns the gid. */
    public String bindDevice(String user, String mac, String model) {
        CloudStore.User u = user(user);
        return store.bind(u, mac, model, "", CloudStore.BIND_ALERT, u.name);
    }

    /**
     * Merges settings into a bound device's profile (as /tracker/v1/edit_device), e.g. the
     * {"city":..,"area":..,"town":..} that puts a PM2.5 or flood sensor in a town.
     */
    public void editDevice(String user, String gid, String deviceInfoJson) {
        store.editProfile(user(user), gid, new JsonParser().parse(deviceInfoJson).getAsJsonObject());
    }

    /** Registers a user in a town (as POST /tracker/v1/add_user_location_info). */
    public void addUserLocation(String user, String city, String area, String town) {
        store.addLocation(user(user), city, area, town);
    }

    /** Replaces the user's profile document (as PUT /v1/user/edit_info), e.g. {"city":..,"area":..,"town":..}. */
    public void editUserInfo(String user, String aboutJson) {
        synchronized (store) {
            user(user).about = new JsonParser().parse(aboutJson).getAsJsonObject();
        }
    }

    /** Stores a device report (the _source document) as the gateway endpoint does; returns the hit. */
    public JsonObject report(String sourceJson) {
        return store.report(new JsonParser().parse(sourceJson).getAsJsonObject());
    }

    /** Publishes a bulletin for a town; returns its serial id. */
    public int postBulletin(String city, String area, String town, String title, String content) {
        return store.postBulletin(city, area, town, title, content);
    }

    /** Puts a message into a user's (or chief's) message box; returns its id. */
    public String pushMessage(String ownerUid, String source, String deviceType, String deviceName,
                              String content, String alert) {
        return store.pushMessage(ownerUid, source, deviceType, deviceName, content, alert);
    }

    /** Uploads a picture of a device (as /cam/v1/event) and makes it the device's avatar (as edit_device); returns the file name. */
    public String setDevicePicture(String user, String gid, byte[] data) {
        synchronized (store) {
            CloudStore.User u = user(user);
            String name = store.upload(u, gid, data, "avatar.png");
            store.editProfile(u, gid, obj("avatar", name));
            return name;
        }
    }

    /**
     * Adds a static geofence (as POST /tracker/v1/static_geo_list), on, with these devices alarmed;
     * returns its geo_id.
     */
    public String addStaticGeofence(String user, String name, double lat, double lng, int radius,
                                    String color, String... gids) {
        synchronized (store) {
            CloudStore.User u = user(user);
            JsonArray members = new JsonArray();
            for (String gid : gids) {
                members.add(obj("device_id", gid, "device_name", str(store.deviceById(gid).profile, "device_name"),
                        "device_enable", true));
            }
            store.saveStaticGeo(u, null, obj("geo_name", name, "geo_gps_n", lat, "geo_gps_e", lng,
                    "geo_distance", radius, "geo_enable", true, "geo_mode", "1", "geo_color", color,
                    "geo_list", obj("geo_list", members).toString()));
            return str(u.staticGeo.get(u.staticGeo.size() - 1), "geo_id");
        }
    }

    /**
     * Sets the user's dynamic geofence around a master device (as POST /tracker/v1/dynamic_geo_list,
     * then its name and colour into the profile as PUT /v1/user/edit_info), notification off.
     */
    public void setDynamicGeofence(String user, String name, String color, int distance, String masterGid,
                                   String... slaveGids) {
        synchronized (store) {
            CloudStore.User u = user(user);
            JsonArray list = new JsonArray();
            list.add(obj("device_id", masterGid, "is_master", true, "distance", String.valueOf(distance), "option", "UPDATE"));
            for (String gid : slaveGids) {
                list.add(obj("device_id", gid, "is_master", false, "distance", String.valueOf(distance), "option", "UPDATE"));
            }
            store.editDynamicGeo(u, list);
            u.about.addProperty("dynamic_geo_name", name);
            u.about.addProperty("dynamic_geo_color", color);
            u.about.addProperty("dynamic_notification_status", false);
        }
    }

    /** Publishes an app version to the Play listing the version check reads. */
    public void publishVersion(String pkg, int versionCode) {
        store.publishVersion(pkg, versionCode);
    }

    /**
     * Publishes a firmware version of a model (size bytes, a multiple of 1024), which firmware_info
     * then offers as the newest.
     */
    public void publishFirmware(String model, String version, int size) {
        store.publishFirmware(model, version, size);
    }

    /** The OTA file served for a firmware version (header and image), or null. */
    public byte[] firmwareFile(String model, String version) {
        return store.firmwareImage(model, version);
    }

    /** Lifetime of new session tokens, in ms. */
    public void setTokenLifetime(long millis) {
        store.tokenLifetime = millis;
    }

    /** A snapshot of a user: the get_info document plus services, towns, sos, push token, badge, geofences. */
    public JsonObject userSnapshot(String nameOrEmail) {
        synchronized (store) {
            CloudStore.User u = user(nameOrEmail);
            JsonObject o = store.userInfo(u);
            o.add("service_list", CloudStore.GSON.toJsonTree(u.services));
            o.add("towns", CloudStore.GSON.toJsonTree(u.towns));
            o.add("sos", u.sos.deepCopy());
            o.addProperty("email_vd", u.emailVd);
            o.addProperty("bulletin_notify", u.bulletinNotify);
            o.addProperty("push_token", u.pushToken);
            o.addProperty("badge", u.badge);
            o.add("static_geo_list", CloudStore.GSON.toJsonTree(u.staticGeo));
            o.add("dynamic_fencing_list", CloudStore.GSON.toJsonTree(u.dynamicGeo));
            return o;
        }
    }

    /** A snapshot of a device by gid or MAC: {gid, mac, SN, type, members, profile, files}. */
    public JsonObject deviceSnapshot(String id) {
        synchronized (store) {
            CloudStore.Device d = store.deviceById(id);
            if (d == null) {
                return null;
            }
            return obj("gid", d.gid, "mac", d.mac, "SN", d.sn, "type", d.type, "members", d.members,
                    "profile", d.profile, "files", new ArrayList<>(d.files.keySet()));
        }
    }

    private CloudStore.User user(String nameOrEmail) {
        CloudStore.User u = store.findUser(nameOrEmail);
        if (u == null) {
            throw new IllegalArgumentException("no user " + nameOrEmail);
        }
        return u;
    }

    private String mailCode(String email, String kind) {
        synchronized (store) {
            for (int i = store.outbox.size() - 1; i >= 0; i--) {
                JsonObject m = store.outbox.get(i);
                if (str(m, "to").equalsIgnoreCase(email) && kind.equals(str(m, "kind"))) {
                    return str(m, "code");
                }
            }
        }
        throw new IllegalArgumentException("no " + kind + " mail to " + email);
    }

    // ---------------------------------------------------------------------------------------
    // Routes
    // ---------------------------------------------------------------------------------------

    private void on(String method, String path, int flags, Handler h) {
        routes.put(method + " " + path, new Object[]{flags, h});
    }

    static Reply ok(int code) {
        Reply r = new Reply();
        r.json = obj("status", obj("code", code));
        return r;
    }

    private static Reply bytes(byte[] data, String type) {
        Reply r = new Reply();
        r.bytes = data;
        r.type = type;
        return r;
    }

    /** A device_info / edit_format style parameter: JSON text inside a form field. */
    private static JsonObject jsonParam(Req r, String key) {
        try {
            JsonElement e = CloudStore.json(r.p.get(key));
            if (e != null && e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // falls through to the error below
        }
        throw new CloudStore.Fail(400, 1400, key + " must be a JSON object");
    }

    private JsonObject hits(List<JsonObject> list, int index, int limit) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(index, 0); i < list.size() && page.size() < limit; i++) {
            page.add(list.get(i).deepCopy());
        }
        return obj("hits", obj("total", list.size(), "hits", page));
    }

    private void routes() {
        final CloudStore s = store;

        // Accounts (/v1/user/...)
        on("POST", "/v1/user/register", SIG, r -> {
            CloudStore.User u = s.register(r.s("name"), r.s("email"), r.s("pwd"));
            return ok(1212).put("uid", u.uid);
        });
        on("GET", "/v1/user/check_identifier", SIG, r -> ok(1214).put("value", s.checkIdentifier(r.s("id"))));
        on("POST", "/v1/user/login", SIG, r -> {
            Reply rep = ok(1210);
            for (Map.Entry<String, JsonElement> e : s.login(r.s("id"), r.s("pwd")).entrySet()) {
                rep.put(e.getKey(), e.getValue());
            }
            return rep;
        });
        on("POST", "/v1/user/email_validation", SIG, r -> {
            s.requestEmailValidation(r.s("email"));
            return ok(1238);
        });
        on("GET", "/v1/user/email_validation/confirm", 0, r -> {
            s.confirm("email_validation", r.s("code"), null);
            return ok(1200);
        });
        on("POST", "/v1/user/reset_password", SIG, r -> {
            s.requestPasswordReset(r.s("email"));
            return ok(1236);
        });
        on("POST", "/v1/user/reset_password/confirm", 0, r -> {
            s.confirm("reset_password", r.s("code"), r.s("pwd"));
            return ok(1200);
        });
        on("POST", "/v1/user/get_service_info", SIG | TOKEN, r -> {
            s.activateService(r.user, r.s("service"));
            return ok(1220).put("info", obj("service_list", r.user.services));
        });
        on("POST", "/v1/user/get_info", TOKEN, r -> ok(1211).put("info", s.userInfo(r.user)));
        on("PUT", "/v1/user/edit_info", TOKEN, r -> {
            JsonObject about = jsonParam(r, "about");
            synchronized (s) {
                r.user.about = about;
            }
            return ok(1213);
        });
        on("POST", "/v1/user/update_login_data", SIG | TOKEN, r -> {
            synchronized (s) {
                r.user.pushToken = r.s("push_token");
            }
            return ok(1241);
        });
        on("POST", "/v1/user/badge", SIG | TOKEN, r -> {
            synchronized (s) {
                r.user.badge = r.i("badge", 0);
            }
            return ok(1242);
        });
        on("POST", "/v1/user/get_device_list", SIG | TOKEN,
                r -> ok(1232).put("device_list", s.deviceList(r.user, r.b("profile"))));
        on("POST", "/v1/user/add_device", SIG | TOKEN, r -> ok(1230).put("gid",
                s.bind(r.user, r.s("mac"), r.s("model"), r.s("sn"), r.s("alert"), r.s("user_name"))));
        on("POST", "/v1/user/rm_device", SIG | TOKEN, r -> {
            s.unbind(r.user, r.s("device_id"));
            return ok(1234);
        });
        on("POST", "/v1/user/device_user_list", SIG | TOKEN,
                r -> ok(1233).put("user_list", s.memberList(r.user, r.s("device_id"))));
        on("POST", "/v1/user/device_user_number", SIG | TOKEN,
                r -> ok(1235).put("value", s.userNumbers(r.array("device_mac"))));
        on("POST", "/v1/user/device_owner", SIG | TOKEN,
                r -> ok(1237).put("value", s.owners(r.array("device_id"))));

        // Tracker settings and data (/tracker/v1/...)
        on("POST", "/tracker/v1/edit_device", SIG | TOKEN, r -> {
            s.editProfile(r.user, r.s("device_id"), jsonParam(r, "device_info"));
            return ok(1223);
        });
        on("POST", "/tracker/v1/reset_device", SIG | TOKEN, r -> {
            s.resetProfile(r.user, r.s("device_id"));
            return ok(1200);
        });
        on("POST", "/tracker/v1/data_query", SIG, r -> {
            List<JsonObject> list = s.query(r.s("mac"), r.s("from"), r.s("to"), "abnormal".equals(r.s("type")));
            return ok(1200).put("value", hits(list, r.i("index", 0), r.i("limit", 20)));
        });
        on("GET", "/tracker/v1/get_devices_geoinfo", SIG | TOKEN, r -> {
            if (r.s("user_id") != null && !r.s("user_id").equals(r.user.uid)) {
                throw new CloudStore.Fail(200, 1403, "user_id is not the token's user");
            }
            return ok(1200).put("device_list", s.geoInfo(r.user, r.s("device_type")));
        });
        on("GET", "/tracker/v1/devices_latest_info", SIG, r -> ok(1200).put("device_list",
                s.latestInTown(r.s("city"), r.s("area"), r.s("town"), r.s("device_type"))));
        on("GET", "/tracker/v1/firmware_info", SIG, r -> {
            Reply rep = ok(1200);
            for (Map.Entry<String, JsonElement> e : s.firmwareInfo(r.s("model")).entrySet()) {
                rep.put(e.getKey(), e.getValue());
            }
            return rep;
        });
        on("GET", "/tracker/v1/country_list", SIG | TOKEN, r -> ok(1200).put("country_list", s.countryList()));
        on("GET", "/tracker/v1/country_code", SIG | TOKEN,
                r -> ok(1200).put("area_list", s.areaList(r.s("CountryCode"))));
        // No session needed: registration picks its town before the account exists.
        on("GET", "/tracker/v1/township_info", SIG,
                r -> ok(1200).put("list", s.township(r.s("city"), r.s("area"), r.s("town"))));
        on("POST", "/tracker/v1/add_user_location_info", SIG | TOKEN, r -> {
            s.addLocation(r.user, r.s("city"), r.s("area"), r.s("town"));
            return ok(1200);
        });
        on("DELETE", "/tracker/v1/add_user_location_info", SIG | TOKEN, r -> {
            s.deleteLocation(r.user, r.s("city"), r.s("area"), r.s("town"));
            return ok(1200);
        });
        on("POST", "/tracker/v1/sos_notify_edit", SIG | TOKEN, r -> {
            synchronized (s) {
                r.user.sos = obj("notify_user_id", r.s("notify_user_id"), "message", r.s("message"),
                        "enable", r.b("enable"));
            }
            return ok(1200);
        });
        on("GET", "/tracker/v1/sos_notify", SIG | TOKEN, r -> {
            s.sendSos(r.user);
            return ok(1200);
        });
        on("GET", "/tracker/v1/static_geo_list", SIG | TOKEN, r -> {
            synchronized (s) {
                return ok(1200).put("geo_list", r.user.staticGeo);
            }
        });
        on("POST", "/tracker/v1/static_geo_list", SIG | TOKEN, r -> {
            s.saveStaticGeo(r.user, null, r.p);
            return ok(1200);
        });
        on("POST", "/tracker/v1/edit_static_geo_list", SIG | TOKEN, r -> {
            s.saveStaticGeo(r.user, r.s("geo_id"), r.p);
            return ok(1200);
        });
        on("POST", "/tracker/v1/delete_static_geo_list", SIG | TOKEN, r -> {
            s.deleteStaticGeo(r.user, r.s("geo_id"));
            return ok(1200);
        });
        on("GET", "/tracker/v1/dynamic_geo_list", SIG | TOKEN, r -> {
            synchronized (s) {
                JsonObject about = r.user.about;
                return ok(1200).put("dynamic_notification_status", CloudStore.bool(about.get("dynamic_notification_status")))
                        .put("dynamic_geo_name", str(about, "dynamic_geo_name"))
                        .put("dynamic_geo_color", str(about, "dynamic_geo_color"))
                        .put("dynamic_fencing_list", r.user.dynamicGeo);
            }
        });
        on("POST", "/tracker/v1/dynamic_geo_list", SIG | TOKEN, r -> {
            JsonElement list = jsonParam(r, "edit_format").get("dynamic_fencing_list");
            if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
                throw new CloudStore.Fail(400, 1400, "dynamic_fencing_list missing");
            }
            s.editDynamicGeo(r.user, list.getAsJsonArray());
            return ok(1200);
        });
        on("POST", "/tracker/v1/unbind_with_single_slave_relation", SIG | TOKEN, r -> {
            s.unbindSlave(r.user, r.s("device_id"), r.s("master_id"), r.b("is_only_slave"));
            return ok(1234);
        });
        on("POST", "/tracker/v1/unbind_with_whole_master_relation", SIG | TOKEN, r -> {
            s.unbindMaster(r.user, r.s("device_id"));
            return ok(1234);
        });
        on("GET", "/tracker/v1/message_box", SIG | TOKEN, r -> {
            String owner = r.s("message_owner") == null ? r.user.uid : r.s("message_owner");
            if (!owner.equals(r.user.uid)) {
                throw new CloudStore.Fail(200, 1403, "message_owner is not the token's user");
            }
            return ok(1200).put("message_list", s.messageBox(owner, r.s("from"), r.i("limit", 60)));
        });
        on("POST", "/tracker/v1/message_box", SIG | TOKEN, r -> {
            s.setMessageStatus(r.user, r.s("id"), r.s("status"));
            return ok(1200);
        });
        on("POST", "/tracker/v1/search_bulletin_board", SIG, r -> ok(1200).put("value", obj("hits", obj("hits",
                s.searchBulletins(r.s("city"), r.s("area"), r.s("town"), r.s("from"), r.s("to"))))));
        on("GET", "/tracker/v1/get_bulletin_notify", SIG | TOKEN, r -> {
            synchronized (s) {
                return ok(1200).put("value", r.user.bulletinNotify);
            }
        });
        on("POST", "/tracker/v1/set_bulletin_notify", SIG | TOKEN, r -> {
            synchronized (s) {
                r.user.bulletinNotify = r.b("status");
            }
            return ok(1200);
        });

        // Pictures (/cam/v1/...)
        on("POST", "/cam/v1/event", TOKEN, r -> {
            byte[] data = r.files.get("file");
            if (data == null) {
                throw new CloudStore.Fail(200, 1400, "no file content");
            }
            return ok(1200).put("file", s.upload(r.user, r.s("dev"), data, r.fileNames.get("file")));
        });
        on("GET", "/cam/v1/event_list", TOKEN, r -> ok(1200).put("data", s.eventList(r.user, r.s("dev"))));
        on("GET", "/cam/v1/event_download", TOKEN,
                r -> ok(1200).put("temporary_url", s.temporaryUrl(r.user, r.s("dev"), r.s("file"))));
        on("GET", "/cam/v1/multi_event_download", TOKEN, r -> {
            JsonArray urls = new JsonArray();
            for (Map.Entry<String, JsonElement> e : jsonParam(r, "dev_file").entrySet()) {
                if (e.getValue().getAsString().isEmpty()) {
                    continue; // a device without an avatar has no picture to link
                }
                urls.add(obj("device_id", e.getKey(), "link", s.temporaryUrl(r.user, e.getKey(), e.getValue().getAsString())));
            }
            return ok(1200).put("pict_urls", urls);
        });

        // The devices' gateway: a report is the ES-like _source document
        on("POST", "/gateway/v1/report", SIG, r -> {
            JsonObject doc = r.p.deepCopy();
            for (String k : new String[]{"api_key", "api_token", "time"}) {
                doc.remove(k);
            }
            return ok(1200).put("_id", str(s.report(doc), "_id"));
        });
    }

    /** Paths with ids in them: temporary files, firmware images, Google Play edits. */
    private Reply dynamicRoute(String method, String path) {
        if (method.equals("GET") && path.startsWith("/cam/v1/file/")) {
            synchronized (store) {
                byte[] data = store.blobs.get(path.substring("/cam/v1/file/".length()));
                return data == null ? null : bytes(data, "image/jpeg");
            }
        }
        Matcher fw = Pattern.compile("/fw/([^/]+)/(.+)\\.bin").matcher(path);
        if (method.equals("GET") && fw.matches()) {
            byte[] image = store.firmwareImage(fw.group(1), fw.group(2));
            return image == null ? null : bytes(image, "application/octet-stream");
        }
        Matcher edits = PLAY_EDITS.matcher(path);
        // Any package name gets a new edit here without authorization, unlike the Google Play
        // Developer API, which requires an OAuth-authorized account for the app.
        if (method.equals("POST") && edits.matches()) {
            String id = UUID.randomUUID().toString().replace("-", "");
            synchronized (store) {
                store.edits.put(id, edits.group(1));
            }
            Reply r = new Reply();
            r.json = obj("id", id, "expiryTimeSeconds", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
            return r;
        }
        Matcher apks = PLAY_APKS.matcher(path);
        if (method.equals("GET") && apks.matches()) {
            synchronized (store) {
                if (!apks.group(1).equals(store.edits.get(apks.group(2)))) {
                    Reply r = new Reply();
                    r.http = 404;
                    r.json = obj("error", obj("code", 404, "message", "edit not found"));
                    return r;
                }
                JsonArray list = new JsonArray();
                List<Integer> versions = store.playVersions.get(apks.group(1));
                for (Integer v : versions == null ? new ArrayList<Integer>() : versions) {
                    // Each entry carries only versionCode, where the Google Play Developer API's
                    // Apk resource also carries its binary with the file hashes.
                    list.add(obj("versionCode", v));
                }
                Reply r = new Reply();
                r.json = obj("kind", "androidpublisher#apksListResponse", "apks", list);
                return r;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing
    // ---------------------------------------------------------------------------------------

    private void serve(HttpExchange ex) {
        Reply reply;
        try {
            Req r = parse(ex);
            String method = ex.getRequestMethod().toUpperCase();
            Object[] route = routes.get(method + " " + r.path);
            if (route == null) {
                reply = dynamicRoute(method, r.path);
                if (reply == null) {
                    throw new CloudStore.Fail(404, 1404, "no such path");
                }
            } else {
                int flags = (Integer) route[0];
                if ((flags & SIG) != 0 || r.p.has("api_key")) {
                    if (!store.signatureValid(r.s("api_key"), r.s("api_token"), r.s("time"))) {
                        throw new CloudStore.Fail(403, 1403, "invalid api signature");
                    }
                }
                if ((flags & TOKEN) != 0) {
                    r.user = store.session(r.s("token"));
                }
                reply = ((Handler) route[1]).handle(r);
            }
        } catch (CloudStore.Fail f) {
            reply = ok(f.code).put("message", f.getMessage());
            reply.http = f.http;
        } catch (com.google.gson.JsonParseException | IllegalStateException e) {
            reply = ok(1400).put("message", "malformed JSON: " + e.getMessage());
            reply.http = 400;
        } catch (Exception e) {
            reply = ok(1500).put("message", String.valueOf(e));
            reply.http = 500;
        }
        try {
            byte[] body = reply.bytes != null ? reply.bytes : reply.json.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.http, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (java.io.IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static Req parse(HttpExchange ex) throws java.io.IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        form(r.p, ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
        }
        byte[] body = buf.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            multipart(r, body, ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r.p, new String(body, StandardCharsets.UTF_8));
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : new JsonParser().parse(text).getAsJsonObject().entrySet()) {
                    r.p.add(e.getKey(), e.getValue());
                }
            }
        }
        return r;
    }

    /** name=value pairs; a bare name (no "=") is a null value. */
    private static void form(JsonObject p, String raw) throws java.io.UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.add(key, eq < 0 ? JsonNull.INSTANCE : new JsonPrimitive(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
        }
    }

    /** multipart/form-data; tolerates a closing delimiter without the trailing "--". */
    private static void multipart(Req r, byte[] body, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (file.find()) {
                        r.files.put(name.group(1), content);
                        r.fileNames.put(name.group(1), file.group(1));
                    } else {
                        r.p.addProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
