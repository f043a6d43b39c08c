/*
 * Stand-in for the app's server (the sasapi0 HTTP API under Config.SERVER_URL), which can't be had
 * here. It listens on the host and port of the system property server.url, keeps its data in memory,
 * seeded from seed.json beside it (times there are offsets from the moment it starts; a swipe marked
 * noAddress carries no address of its own, a line may have no commander), and computes
 * every answer from the request and that state. Requests are form POSTs; answers are JSON
 * {code, msg, data}: 0 is success, -999 an unknown token, any other code a refusal with its msg.
 * It also serves the students' photos (Config.PHOTO_URL) under /StuPhoto/ on the same host and port.
 */
package sasapi0;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private static StandInServer running;

    /** The address the app calls, with its path (…/sasapi0/). */
    public final String url;
    private final Random random = new Random();

    private JSONObject seed;
    private long startMillis;
    private int nextId;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** phone -> {pin, student id} */
    private final Map<String, String[]> pins = new HashMap<>();
    private final List<JSONObject> swipes = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    /** What monitor/feedback stored: {account, contact, content}. */
    public final List<JSONObject> feedback = new ArrayList<>();
    /** The newest version that update offers. */
    public JSONObject version;

    private StandInServer(String url) throws Exception {
        this.url = url;
        URL u = new URL(url);
        HttpServer http = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0);
        http.createContext(u.getPath(), this::serve);
        http.createContext("/StuPhoto/", this::serve);
        http.start();
        System.out.println("stand-in server listening on " + url);
    }

    /**
     * Starts the stand-in on server.url once, and loads its seed data afresh on every call.
     */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) running = new StandInServer(System.getProperty("server.url"));
        running.load();
        return running;
    }

    /** The pin last issued for the phone (the stand-in for the SMS), or null. */
    public synchronized String pin(String phone) {
        return pins.containsKey(phone) ? pins.get(phone)[0] : null;
    }

    private synchronized void load() throws Exception {
        InputStream in = StandInServer.class.getResourceAsStream("seed.json");
        seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        in.close();
        startMillis = System.currentTimeMillis();
        nextId = 100;
        accounts.clear();
        tokens.clear();
        pins.clear();
        swipes.clear();
        events.clear();
        feedback.clear();
        version = seed.getJSONObject("version");
        for (JSONObject a : list(seed.getJSONArray("accounts"))) accounts.put(a.getString("account"), a);
        for (JSONObject s : list(seed.getJSONArray("swipes"))) {
            JSONObject station = find("stations", find("students", s.getInt("student")).getInt("station"));
            swipes.add(new JSONObject().put("id", nextId++).put("student", s.getInt("student"))
                    .put("time", startMillis + s.getLong("minutes") * 60000).put("up", s.getBoolean("up"))
                    .put("lineName", find("lines", station.getInt("line")).getString("name"))
                    .put("address", s.optBoolean("noAddress") ? null : station.getString("address")).put("station", station)
                    .put("latitude", station.getDouble("latitude")).put("longitude", station.getDouble("longitude")));
        }
        for (JSONObject e : list(seed.getJSONArray("events"))) {
            JSONObject event = new JSONObject(e.toString()).put("id", nextId++).put("beginDate", day(e.getInt("beginDays")));
            if (e.has("endDays")) event.put("endDate", day(e.getInt("endDays")));
            events.add(event);
        }
    }

    private void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String call = path.startsWith("/StuPhoto/") ? path.substring(1) : path.substring(new URL(url).getPath().length());
            byte[] body;
            String type = "application/json; charset=utf-8";
            if (call.startsWith("StuPhoto/")) {
                synchronized (this) {
                    body = photo(call.substring(9));
                }
                type = "image/jpeg";
            } else if (call.startsWith("download/")) {
                body = ("stand-in package " + call.substring(9)).getBytes(StandardCharsets.UTF_8);
                type = "application/vnd.android.package-archive";
            } else {
                Map<String, String> params = new HashMap<>();
                for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                synchronized (this) {
                    body = handle(call, params).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private JSONObject handle(String call, Map<String, String> p) throws Exception {
        String name = call.toLowerCase(Locale.ROOT);
        JSONObject user = p.containsKey("token") ? accounts.get(tokens.get(p.get("token"))) : null;
        if ((name.startsWith("monitor/") || name.equals("logout")) && user == null) return answer(-999, "Please sign in again.", null);
        switch (name) {
            case "signin": {
                JSONObject a = accounts.get(p.get("account"));
                if (a == null || !a.getString("passwordMd5").equals(p.get("password"))) return refuse("Wrong account or password.");
                String token = UUID.randomUUID().toString();
                tokens.put(token, a.getString("account"));
                JSONObject u = new JSONObject().put("id", a.getInt("id")).put("aid", a.getString("aid")).put("account", a.getString("account"))
                        .put("name", a.getString("name")).put("school", seed.getJSONObject("school").getInt("id")).put("compus", a.getString("compus"));
                return ok(new JSONObject().put("token", token).put("user", u));
            }
            case "getpin": {
                JSONObject student = null;
                for (JSONObject s : list(seed.getJSONArray("students"))) if (s.getString("rollNo").equals(p.get("rollno"))) student = s;
                if (student == null) return refuse("No student has this roll no.");
                if ("true".equals(p.get("reset")) && accountOfPhone(p.get("phone")) == null) return refuse("No account has this phone.");
                String pin = String.format("%06d", random.nextInt(1000000));
                pins.put(p.get("phone"), new String[]{pin, student.getString("id")});
                System.out.println("stand-in SMS to " + p.get("phone") + ": your pin is " + pin);
                return ok(null);
            }
            case "signup": {
                String[] pin = pins.get(p.get("phone"));
                if (pin == null || !pin[0].equals(p.get("pin"))) return refuse("Wrong pin.");
                if (accounts.containsKey(p.get("account"))) return refuse("This account exists already.");
                int id = nextId++;
                accounts.put(p.get("account"), new JSONObject().put("id", id).put("aid", Integer.toString(1000 + id)).put("account", p.get("account"))
                        .put("passwordMd5", p.get("password")).put("name", p.get("account")).put("phone", p.get("phone")).put("compus", "Main")
                        .put("students", new JSONArray().put(Integer.parseInt(pin[1]))));
                pins.remove(p.get("phone"));
                return ok(null);
            }
            case "resetpassword": {
                JSONObject a = accounts.get(p.get("account"));
                if (a == null) return refuse("No such account.");
                String old = p.get("oldPassword");
                String[] pin = pins.get(a.getString("phone"));
                if (pin != null && pin[0].equals(old)) pins.remove(a.getString("phone"));
                else if (!a.getString("passwordMd5").equals(old)) return refuse("The old password or the pin is wrong.");
                a.put("passwordMd5", p.get("password"));
                return ok(null);
            }
            case "logout":
                tokens.remove(p.get("token"));
                return ok(null);
            case "monitor/students":
                return ok(new JSONArray(studentsOf(user)));
            case "monitor/realtimes": {
                JSONArray list = new JSONArray();
                for (JSONObject student : studentsOf(user)) {
                    if (p.containsKey("studentId") && !p.get("studentId").equals(student.getString("id"))) continue;
                    JSONObject station = find("stations", student.getInt("station"));
                    JSONObject line = find("lines", station.getInt("line"));
                    JSONObject bus = new JSONObject().put("station", station)
                            .put("gps", new JSONObject().put("latitude", line.getDouble("latitude")).put("longitude", line.getDouble("longitude")))
                            .put("state", new JSONObject().put("lineId", line.getInt("id"))).put("line", new JSONObject().put("name", line.getString("name")))
                            .put("commander", line.optJSONObject("commander"));
                    JSONObject realtime = new JSONObject().put("student", student).put("school", seed.getJSONObject("school")).put("bus", new JSONArray().put(bus));
                    List<JSONObject> own = swipesOf(Collections.singletonList(student.getInt("id")), 0, System.currentTimeMillis());
                    if (!own.isEmpty()) realtime.put("sri", own.get(0));
                    list.put(realtime);
                }
                return ok(list);
            }
            case "monitor/events": {
                JSONArray s = new JSONArray(), r = new JSONArray();
                for (JSONObject student : studentsOf(user)) s.put(new JSONObject().put("id", student.getInt("id")).put("name", student.getString("name")));
                for (JSONObject e : events) if (Integer.toString(e.getInt("kind")).equals(p.get("type")) && ownsAll(user, e.getString("studentIds"))) r.put(e);
                return ok(new JSONObject().put("s", s).put("r", r));
            }
            case "monitor/saveevents": {
                if (!p.containsKey("studentIds") || !ownsAll(user, p.get("studentIds"))) return refuse("Unknown student.");
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
                JSONObject e = new JSONObject().put("id", nextId++).put("kind", Integer.parseInt(p.get("t"))).put("studentIds", p.get("studentIds"))
                        .put("beginDate", f.parse(p.get("beginDateInt")).getTime()).put("type", p.get("type")).put("remark", p.get("remark"));
                if (p.containsKey("endDateInt")) e.put("endDate", f.parse(p.get("endDateInt")).getTime());
                events.add(e);
                return ok(e);
            }
            case "monitor/cancelevents":
                for (JSONObject e : events) {
                    if (Integer.toString(e.getInt("id")).equals(p.get("id")) && Integer.toString(e.getInt("kind")).equals(p.get("type")) && ownsAll(user, e.getString("studentIds"))) {
                        events.remove(e);
                        return ok(null);
                    }
                }
                return refuse("No such event.");
            case "monitor/swipe/list": {
                List<Integer> ids = new ArrayList<>();
                for (String id : p.get("student_ids").split(",")) if (ownsAll(user, id)) ids.add(Integer.parseInt(id.trim()));
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                JSONArray list = new JSONArray();
                for (JSONObject s : swipesOf(ids, f.parse(p.get("swipe_begin_date")).getTime(), f.parse(p.get("swipe_end_date")).getTime() + 24L * 3600 * 1000 - 1)) {
                    list.put(new JSONObject().put("id", s.get("id")).put("time", s.get("time")).put("up", s.get("up")).put("lineName", s.get("lineName"))
                            .put("latitude", s.get("latitude")).put("longitude", s.get("longitude")));
                }
                return ok(list);
            }
            case "monitor/message_count": {
                int count = 0;
                for (JSONObject m : list(seed.getJSONArray("messages"))) if (m.getString("account").equals(user.getString("account")) && !m.getBoolean("read")) count++;
                return ok(count);
            }
            case "monitor/feedback":
                feedback.add(new JSONObject().put("account", user.getString("account")).put("contact", p.get("contact")).put("content", p.get("content")));
                return ok(null);
            case "update":
                return ok(new JSONObject().put("vercode", version.getInt("vercode")).put("version", version.getString("version"))
                        .put("descr", version.getString("descr")).put("url", url + "download/" + version.getString("file")));
            default:
                return refuse("Unknown call: " + call);
        }
    }

    /** A plain JPEG of one colour for "<school>/<rollNo>.jpg" of the seed data, boys blue and girls red, else null. */
    private byte[] photo(String name) throws Exception {
        for (JSONObject s : list(seed.getJSONArray("students"))) {
            if (!name.equals(seed.getJSONObject("school").getInt("id") + "/" + s.getString("rollNo") + ".jpg")) continue;
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(s.getBoolean("male") ? new Color(0x3A6FD8) : new Color(0xD8436F));
            g.fillRect(0, 0, 48, 48);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            return jpeg.toByteArray();
        }
        return null;
    }

    private List<JSONObject> studentsOf(JSONObject user) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < user.getJSONArray("students").length(); i++) list.add(find("students", user.getJSONArray("students").getInt(i)));
        return list;
    }

    /** True when every id of the comma-separated list is a student of the user. */
    private boolean ownsAll(JSONObject user, String ids) throws JSONException {
        for (String id : ids.split(",")) {
            boolean own = false;
            for (JSONObject s : studentsOf(user)) own |= s.getString("id").equals(id.trim());
            if (!own) return false;
        }
        return true;
    }

    /** The swipes of those students between the two times, newest first. */
    private List<JSONObject> swipesOf(List<Integer> students, long from, long to) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : swipes) if (students.contains(s.getInt("student")) && s.getLong("time") >= from && s.getLong("time") <= to) list.add(s);
        list.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return list;
    }

    private JSONObject accountOfPhone(String phone) throws JSONException {
        for (JSONObject a : accounts.values()) if (a.getString("phone").equals(phone)) return a;
        return null;
    }

    private JSONObject find(String table, int id) throws JSONException {
        for (JSONObject o : list(seed.getJSONArray(table))) if (o.getInt("id") == id) return o;
        throw new JSONException("no " + table + " " + id);
    }

    /** Local midnight, days after the start day. */
    private long day(int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static JSONObject ok(Object data) throws JSONException {
        return answer(0, null, data);
    }

    private static JSONObject refuse(String msg) throws JSONException {
        return answer(1, msg, null);
    }

    private static JSONObject answer(int code, String msg, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg == null ? "" : msg).put("data", data);
    }
}
