// Stand-in replacement for the app's API server, used by the tests and the start command. It runs on
// the JDK's HttpServer and answers every call from the request and its in-memory state: providers,
// sites and services come from data.json beside it; accounts, tokens, devices, jobs and tickets are
// made by the calls themselves.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServer {
    static final int PASSWORD_MIN_LENGTH = 8;      // the app's AccountCreate also asks for 8
    /**
     * POST 1.0/ticket refuses a fourth ticket while three of the account's tickets are WAIT or
     * SERVING.
     */
    static final int ACTIVE_TICKETS_PER_ACCOUNT = 3;
    /**
     * Eight days in minutes, 11520; site() reports a site whose last activity is older than this
     * as OFFLINE.
     */
    static final long OFFLINE_MINUTES = 8 * 24 * 60; // the app's eight-day offline limit
    // The same pattern as the app's AccountLogin and AccountCreate.
    static final Pattern EMAIL = Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

    private final HttpServer http;
    /**
     * Providers, sites, services and jobs are keyed by id, accounts by lower-case e-mail, devices
     * by the server's own id and tickets by tuid; the linked maps keep data.json order, so lists
     * come back in file order.
     */
    private final Map<String, JSONObject> providers = new LinkedHashMap<>(), sites = new LinkedHashMap<>(),
            services = new LinkedHashMap<>(), accounts = new HashMap<>(), devices = new HashMap<>(),
            jobs = new HashMap<>(), tickets = new LinkedHashMap<>(); // tickets in issue order = queue order
    /**
     * No token is ever removed, so tokens never expire and several can name one account.
     */
    private final Map<String, String> tokens = new HashMap<>(); // token -> lower-case e-mail
    /**
     * One counter shared by devices and jobs, so no device and job get the same id; each new one
     * takes the next number.
     */
    private int lastId;

    /** A reply other than 200: an HTTP code and the error CODE, optionally with the Basic challenge. */
    private static final class Fail extends Exception {
        final int code;
        /**
         * When set, handle adds a WWW-Authenticate Basic header; only the missing Authorization
         * header sets it.
         */
        final boolean challenge;
        Fail(int code, String message, boolean challenge) { super(message); this.code = code; this.challenge = challenge; }
        Fail(int code, String message) { this(code, message, false); }
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port) throws Exception { return new ApiServer(port); }

    /** The base URL, like http://127.0.0.1:PORT/ (ends in "/"). */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    /**
     * Zero delay: stops at once, without waiting for open exchanges to finish.
     */
    public void stop() { http.stop(0); }

    private ApiServer(int port) throws Exception {
        JSONObject data;
        try (InputStream in = ApiServer.class.getResourceAsStream("/apiserver/data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        for (String part : new String[]{"providers", "sites", "services"}) {
            Map<String, JSONObject> map = part.equals("providers") ? providers : part.equals("sites") ? sites : services;
            // providers, sites and services must be arrays in data.json (getJSONArray throws
            // otherwise); accounts may be missing.
            JSONArray list = data.getJSONArray(part);
            for (int i = 0; i < list.length(); i++) map.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        JSONArray list = data.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++)
            accounts.put(list.getJSONObject(i).getString("email").toLowerCase(Locale.ROOT), list.getJSONObject(i));
        // Seeded queues become tickets in order before any issued later, so their numbers come
        // first: with prefix A and no issued count, the first two seeded tickets are A1 and A2.
        for (JSONObject s : services.values()) {
            JSONArray queue = s.optJSONArray("queue");
            for (int i = 0; queue != null && i < queue.length(); i++) {
                JSONObject q = queue.getJSONObject(i);
                newTicket(s, q.getString("tuid"), q.getString("status"), q.optString("slot", null),
                        ago(q.getLong("minutes_ago")), q.has("served_minutes_ago") ? ago(q.getLong("served_minutes_ago")) : null);
            }
        }
        // Loopback only, so only this machine can connect; a backlog of 0 leaves the queue length
        // to the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        int code = 200;
        JSONObject reply;
        try {
            InputStream in = ex.getRequestBody(); // HttpServer undoes a chunked transfer encoding
            // Only a gzip Content-Encoding is unwrapped; any other body is read as it is.
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            String text = new String(in.readAllBytes(), UTF_8).trim();
            // A body that does not start with "{" (empty or form-encoded) becomes an empty object,
            // so every field read with optString is an empty string.
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            List<String> path = new ArrayList<>();
            for (String part : ex.getRequestURI().getRawPath().split("/"))
                if (!part.isEmpty()) path.add(URLDecoder.decode(part.replace("+", "%2B"), UTF_8));
            // logos/<providerId>.png is answered for any method with raw image bytes, not JSON.
            if (path.size() == 2 && path.get(0).equals("logos") && path.get(1).endsWith(".png")) {
                JSONObject provider;
                // An unknown provider throws Fail, which the catch below turns into a 404 JSON
                // error.
                synchronized (this) { provider = find(providers, path.get(1).replace(".png", ""), "NOT_FOUND"); }
                byte[] png = logo(provider.getString("name"));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(png); }
                return;
            }
            synchronized (this) { reply = route(ex, path, body); }
            // _code comes from ok or the token case; removing it keeps it out of the body sent to
            // the client.
            code = (Integer) reply.remove("_code");
        } catch (Fail f) {
            code = f.code;
            reply = obj("status", "error", "message", f.getMessage());
            // Only the missing-header 401 asks the client for Basic credentials.
            if (f.challenge) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
        } catch (Exception e) {
            // A malformed JSON body or a missing required field (JSONException) ends here as a
            // 500.
            e.printStackTrace();
            code = 500;
            reply = obj("status", "error", "message", "Internal Server Error");
        }
        // Success and error replies alike go out as UTF-8 JSON with an exact Content-Length.
        byte[] out = reply.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private JSONObject route(HttpExchange ex, List<String> path, JSONObject body) throws Exception {
        String method = ex.getRequestMethod();
        // Tested before the size check because its path has one segment; it needs e-mail and
        // password, and each call issues a fresh 32-hex-character token.
        if (path.size() == 1 && path.get(0).equals("token") && method.equals("GET")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, account(ex, true));
            return obj("_code", 200, "status", "success", "auth_key", token);
        }
        if (path.size() < 2 || path.size() > 3) throw new Fail(404, "NOT_FOUND");
        String id = path.size() == 3 ? path.get(2) : null;
        switch (method + " " + path.get(0) + "/" + path.get(1) + (id == null ? "" : "/*")) {
            case "GET 1.0/providers": {
                JSONArray list = new JSONArray();
                for (JSONObject p : providers.values())
                    list.put(obj("id", p.get("id"), "name", p.get("name"), "status", p.get("status"),
                            "logo_url", url() + "logos/" + p.get("id") + ".png"));
                return ok(200, list);
            }
            case "GET 1.0/sites": case "GET 1.0/sites/*": {
                // With an id the provider must exist (else 404) and only its sites are listed;
                // without one, every site is.
                if (id != null) find(providers, id, "NOT_FOUND");
                JSONArray list = new JSONArray();
                for (JSONObject s : sites.values()) if (id == null || id.equals(s.getString("provider"))) list.put(site(s));
                return ok(200, obj("sites", list));
            }
            case "GET 1.0/site/*": {
                JSONObject site = find(sites, id, "NOT_FOUND");
                JSONArray list = new JSONArray();
                for (JSONObject s : services.values())
                    if (id.equals(s.getString("site"))) list.put(obj("id", s.get("id"), "name", s.get("name"), "settings", s.get("settings")));
                return ok(200, obj("site", site(site), "services", list));
            }
            case "GET 1.0/service/*": {
                // The service's site and that site's provider are read without checks, so
                // data.json must hold both; metrics(id, null) counts every waiting ticket of the
                // service.
                JSONObject s = find(services, id, "NOT_FOUND"), site = sites.get(s.getString("site"));
                JSONObject provider = providers.get(site.getString("provider")), m = metrics(id, null);
                // Example: 2 waiting at 5 minutes per ticket gives min 600 and max 900 seconds.
                JSONObject metrics = obj("time", obj("waiting", obj("min", m.get("time_remaining_best"), "max", m.get("time_remaining_worst"))),
                        "tickets", obj("remaining", m.get("tickets_remaining"), "current", m.get("current_ticket")));
                return ok(200, obj("service", obj("id", id, "name", s.get("name"), "settings", s.get("settings"),
                                "availability", s.get("availability"), "metrics", metrics),
                        "site", obj("id", site.get("id"), "name", site.get("name")),
                        "provider", obj("id", provider.get("id"), "name", provider.get("name"))));
            }
            case "POST 1.0/account": {
                String email = checkedEmail(body.optString("email").trim());
                if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) throw new Fail(409, "EMAIL_IN_USE");
                JSONObject a = obj("email", email, "password", checkedPassword(body.optString("password")), "status", "APPROVED");
                // Missing profile fields are stored as empty strings.
                for (String key : new String[]{"first_name", "last_name", "doc_number", "phone_number"}) a.put(key, body.optString(key));
                accounts.put(email.toLowerCase(Locale.ROOT), a);
                // A copy, so taking the password out of the reply leaves the stored account whole.
                JSONObject shown = new JSONObject(a.toString());
                shown.remove("password");
                return ok(201, shown);
            }
            case "PUT 1.0/account": {
                // Needs a token; the account it names exists, as tokens are only issued for stored
                // accounts, which are never removed.
                JSONObject a = accounts.get(account(ex, false));
                a.put("password", checkedPassword(body.optString("password")));
                return ok(200, obj("email", a.get("email"), "password", a.get("password")));
            }
            case "GET 1.0/account_check/*":
                // A badly formed e-mail is a 400 before any lookup; the lookup ignores case and
                // the reply echoes the id as given.
                return ok(200, obj("email", id, "email_exists", accounts.containsKey(checkedEmail(id).toLowerCase(Locale.ROOT))));
            case "POST 1.1/device": {
                String deviceId = body.optString("device_id");
                if (deviceId.isEmpty()) throw new Fail(400, "INVALID_DEVICE");
                JSONObject d = null;
                // Devices are found by device_id, not by the server id; with duplicates the last
                // match wins.
                for (JSONObject o : devices.values()) if (o.getString("device_id").equals(deviceId)) d = o;
                // A known device_id gets 200 and its os and push_token overwritten; a new one gets
                // 201 and the next id from lastId.
                int created = d == null ? 201 : 200;
                if (d == null) devices.put(String.valueOf(++lastId), d = obj("id", String.valueOf(lastId), "device_id", deviceId, "tickets", new JSONArray()));
                d.put("os", body.optString("os")).put("push_token", body.optString("push_token"));
                return ok(created, d);
            }
            case "PUT 1.0/device/*": {
                JSONObject d = find(devices, id, "NOT_FOUND");
                String tuid = find(tickets, body.optString("tuid"), "TICKET_NOT_FOUND").getString("tuid");
                // Each tuid is added once, checked by searching the array's JSON text for the
                // quoted tuid.
                if (!d.getJSONArray("tickets").toString().contains("\"" + tuid + "\"")) d.getJSONArray("tickets").put(tuid);
                return ok(200, d);
            }
            case "POST 1.0/ticket": {
                String email = account(ex, false);
                int active = 0;
                // Counts the account's WAIT and SERVING tickets across all services; seeded
                // tickets have no account, so they never count.
                for (JSONObject t : tickets.values())
                    if (email.equals(t.optString("account")) && t.getString("status").matches("WAIT|SERVING")) active++;
                if (active >= ACTIVE_TICKETS_PER_ACCOUNT) throw new Fail(403, "ACCOUNT_ISSUE_QUOTA_EXCEEDED");
                JSONObject s = services.get(body.optString("service_id"));
                // Checked in order: unknown service, then issuing disabled, then closed by its
                // availability windows.
                String failure = s == null ? "SERVICE_NOT_FOUND" : !s.getJSONObject("settings").optBoolean("issue_enabled")
                        ? "ISSUE_DISABLED" : !open(s) ? "SERVICE_CLOSED" : null;
                // A job is stored even on failure; DONE and FAILED jobs both reply 201, and the
                // caller reads the outcome from the job.
                JSONObject job = obj("id", String.valueOf(++lastId), "account", email, "created", System.currentTimeMillis(),
                        "status", failure == null ? "DONE" : "FAILED");
                // On failure fields is {"error": CODE}; on success it is replaced by {"ticket":
                // {"tuid": ...}}.
                JSONObject fields = obj("error", failure);
                if (failure == null) {
                    String tuid = UUID.randomUUID().toString();
                    newTicket(s, tuid, "WAIT", null, System.currentTimeMillis(), null).put("account", email);
                    job.put("tuid", tuid);
                    fields = obj("ticket", obj("tuid", tuid));
                    // device_id here is the server's device id (the key of devices), not the
                    // device_id field matched in POST 1.1/device.
                    JSONObject d = devices.get(body.optString("device_id"));
                    if (d != null) d.getJSONArray("tickets").put(tuid);
                }
                // fields is sent as Base64 of its JSON text.
                job.put("fields", Base64.getEncoder().encodeToString(fields.toString().getBytes(UTF_8)));
                jobs.put(job.getString("id"), job);
                return ok(201, obj("job", job(job)));
            }
            case "GET 1.0/job/*":
                // Another account's job gives the same 404 as an absent one.
                return ok(200, job(ownJob(ex, id)));
            case "DELETE 1.0/ticket/*": {
                // The path id is a job id, not a tuid; the job becomes DELETED, but its ticket
                // becomes DUMPED only while still WAIT.
                JSONObject job = ownJob(ex, id);
                job.put("status", "DELETED");
                JSONObject t = job.has("tuid") ? tickets.get(job.getString("tuid")) : null;
                if (t != null && t.getString("status").equals("WAIT")) t.put("status", "DUMPED");
                return ok(200, job(job));
            }
            case "GET 1.0/ticket/*":
                // No authentication: any tuid can be read.
                return ok(200, ticket(find(tickets, id, "TICKET_NOT_FOUND")));
            case "PUT 1.1/ticket/*": {
                // Needs a valid token; the ticket's account is not compared.
                account(ex, false);
                JSONObject t = find(tickets, id, "TICKET_NOT_FOUND");
                if (!body.optString("status").equals("DUMPED")) throw new Fail(400, "INVALID_STATUS");
                // Only WAIT or SERVING tickets change; any other status is left as it is and still
                // gets 200.
                if (t.getString("status").matches("WAIT|SERVING")) t.put("status", "DUMPED");
                return ok(200, ticket(t));
            }
            default:
                throw new Fail(404, "NOT_FOUND");
        }
    }

    /** The account (lower-case e-mail) named by Basic auth: e-mail and password, or a token and no password. */
    private String account(HttpExchange ex, boolean withPassword) throws Fail {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null) throw new Fail(401, "AUTHENTICATION_FAILED", true);
        String user = "", password = "";
        try {
            // Only the Basic scheme is parsed, case-insensitively; other schemes leave user and
            // password empty and fail below.
            if (header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
                int colon = pair.indexOf(':');
                user = colon < 0 ? pair : pair.substring(0, colon);
                password = colon < 0 ? "" : pair.substring(colon + 1);
            }
        } catch (IllegalArgumentException badBase64) { /* stays empty and fails below */ }
        // Password mode looks the e-mail up ignoring case and compares the password exactly; token
        // mode takes the token as the user with an empty password, as in "TOKEN:".
        if (withPassword) {
            JSONObject a = accounts.get(user.toLowerCase(Locale.ROOT));
            if (a != null && a.optString("password").equals(password)) return user.toLowerCase(Locale.ROOT);
        } else if (tokens.containsKey(user) && password.isEmpty()) {
            return tokens.get(user);
        }
        throw new Fail(401, "AUTHENTICATION_FAILED");
    }

    private JSONObject ownJob(HttpExchange ex, String id) throws Exception {
        String email = account(ex, false);
        JSONObject job = find(jobs, id, "NOT_FOUND");
        if (!job.getString("account").equals(email)) throw new Fail(404, "NOT_FOUND");
        return job;
    }

    private JSONObject newTicket(JSONObject service, String tuid, String status, String slot, long issued, Long start) throws JSONException {
        // Numbers run per service from its issued count (0 when absent): prefix A after 3 issued
        // gives printable A4.
        int number = service.optInt("issued") + 1;
        service.put("issued", number);
        // issued and start are epoch millis; a null slot or start leaves the key out, and POST
        // ticket adds account afterwards.
        JSONObject t = obj("tuid", tuid, "printable", service.getString("prefix") + number, "status", status, "slot", slot,
                "site", service.get("site"), "service", service.get("id"), "issued", issued, "start", start);
        tickets.put(tuid, t);
        return t;
    }

    private JSONObject ticket(JSONObject t) throws JSONException {
        // The app reads slot.name and stage.start with getString, so an absent one is a JSON null inside
        // an object ("null" to the app), never a missing or null object.
        JSONObject o = obj("tuid", t.get("tuid"), "printable", t.get("printable"), "status", t.get("status"),
                "slot", obj("name", t.opt("slot") == null ? JSONObject.NULL : t.get("slot")),
                "site", obj("id", t.get("site")), "start_service", obj("id", t.get("service")),
                "issue_date", date(t.getLong("issued")));
        // Waiting tickets carry queue metrics; others carry stage.start, when service began, or
        // JSON null.
        if (t.getString("status").equals("WAIT")) o.put("metrics", metrics(t.getString("service"), t));
        else o.put("stage", obj("start", t.has("start") ? date(t.getLong("start")) : JSONObject.NULL));
        return o;
    }

    /** Queue figures of a service for a new ticket (upTo null) or for the waiting ticket upTo; times in seconds. */
    private JSONObject metrics(String serviceId, JSONObject upTo) throws JSONException {
        int waiting = 0;
        boolean before = true;
        String current = "";
        // Walks tickets in issue order: WAIT tickets of the service ahead of upTo are counted;
        // with upTo null, before stays true and all waiting tickets count.
        for (JSONObject t : tickets.values()) {
            if (!t.getString("service").equals(serviceId)) continue;
            if (t == upTo) before = false;
            else if (before && t.getString("status").equals("WAIT")) waiting++;
            // current ends as the printable of the last SERVING ticket in queue order, or empty if
            // none.
            if (t.getString("status").equals("SERVING")) current = t.getString("printable");
        }
        int perTicket = services.get(serviceId).getInt("minutes_per_ticket") * 60;
        // Example: A1 SERVING, A2 WAIT, A3 WAIT as upTo, at 5 minutes per ticket, gives 1
        // remaining, best 300, worst 600, current A1; go_to_waiting_room is true only when nobody
        // waits ahead.
        return obj("time_remaining_best", waiting * perTicket, "time_remaining_worst", (waiting + 1) * perTicket,
                "tickets_remaining", waiting, "go_to_waiting_room", waiting == 0, "current_ticket", current);
    }

    private JSONObject site(JSONObject s) throws JSONException {
        long minutes = s.getLong("last_activity_minutes_ago");
        // More than 11520 minutes since last activity is OFFLINE; exactly 11520 is still ONLINE.
        return obj("id", s.get("id"), "name", s.get("name"), "location", s.get("location"),
                "area", obj("name", s.get("area")), "provider", obj("id", s.get("provider")),
                "last_activity", date(ago(minutes)), "status", minutes > OFFLINE_MINUTES ? "OFFLINE" : "ONLINE");
    }

    private static JSONObject job(JSONObject j) throws JSONException {
        // The reply leaves out the job's account and tuid; the tuid reaches the client only inside
        // fields.
        return obj("id", j.get("id"), "status", j.get("status"), "fields", j.get("fields"), "created", date(j.getLong("created")));
    }

    /** Open now by the same rule as the app's ServiceDetails: today's digit in days, start <= now <= start + duration. */
    private static boolean open(JSONObject service) throws JSONException {
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so day is "0" for Sunday to "6" for Saturday, matched
        // as a digit anywhere in the days string.
        String day = String.valueOf(now.get(Calendar.DAY_OF_WEEK) - 1);
        // Seconds since local midnight in the server's default time zone.
        int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        JSONArray windows = service.getJSONArray("availability");
        for (int i = 0; i < windows.length(); i++) {
            JSONObject w = windows.getJSONObject(i);
            // Both ends are inclusive: Monday 09:30 gives day "1" and 34200 seconds, inside a
            // window with start 32400 and duration 3600.
            if (w.getString("days").contains(day) && seconds >= w.getInt("start") && seconds <= w.getInt("start") + w.getInt("duration")) return true;
        }
        return false;
    }

    private static String checkedEmail(String email) throws Fail {
        // The whole string must match, with a top-level part of two or more letters.
        if (!EMAIL.matcher(email).matches()) throw new Fail(400, "INVALID_EMAIL");
        return email;
    }

    private static String checkedPassword(String password) throws Fail {
        // Length counts UTF-16 chars: 7 chars fail, 8 pass.
        if (password.length() < PASSWORD_MIN_LENGTH) throw new Fail(400, "PASSWORD_TOO_SHORT");
        return password;
    }

    private static JSONObject find(Map<String, JSONObject> map, String id, String error) throws Fail {
        // A null id gives the same 404 as an unknown one.
        JSONObject found = id == null ? null : map.get(id);
        if (found == null) throw new Fail(404, error);
        return found;
    }

    /** A provider's logo: a solid square in a colour of its own, taken from its name. */
    private static byte[] logo(String name) throws java.io.IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The low 8 bits of the name's hash pick the hue, so a name always gets the same colour,
        // and names sharing those bits share it.
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.7f, 0.8f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Epoch millis the given number of minutes before now.
     */
    private static long ago(long minutes) { return System.currentTimeMillis() - minutes * 60_000L; }

    /** Dates as the app parses them: "yyyy-MM-dd HH:mm:ss" in GMT. */
    private static String date(long millis) {
        // A fresh formatter per call, as SimpleDateFormat keeps mutable state.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    /**
     * handle reads and removes _code before sending.
     */
    private static JSONObject ok(int code, Object data) { return obj("_code", code, "status", "success", "data", data); }

    /** A JSONObject from name, value pairs; a null value leaves the name out. */
    private static JSONObject obj(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            // Pairs must be even in count with String names; put with a null value removes the
            // name.
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o;
        } catch (JSONException e) {
            // JSONException (for example from a non-finite number) becomes unchecked, so callers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
