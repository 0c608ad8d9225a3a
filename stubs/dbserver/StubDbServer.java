/*
 * A stand-in for the app's database server, written from the app's own requests (DownloadJSON,
 * LoginService, OrdersService, ActivityCompletion, MessageActivity, WappieMessagingService), for
 * running and testing the app on this machine. It serves one client, its users, reference data and
 * orders from a JSON data file, and keeps tokens, locks, received orders and what it was sent in
 * memory while it runs.
 */
package dbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubDbServer {
    private static final String LOCK_ORDER = "ORDER";
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * A request the server refuses; its message goes back in the reply's "error" field.
     */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private final HttpServer mServer;
    private final JSONObject mData;
    private final String mClient;
    /** token -> user id, for every login not yet logged out */
    private final Map<String, String> mTokens = new HashMap<>();
    private final List<JSONObject> mLocks = new ArrayList<>();
    private final Set<Integer> mReceived = new HashSet<>();
    private final Map<String, JSONArray> mRecorded = new HashMap<>();

    private StubDbServer(JSONObject data, int port) throws IOException, JSONException {
        mData = data;
        mClient = data.getJSONObject("client").getJSONObject("fields").getString("client");
        for (String kind : new String[] { "goodsinwards", "messages", "FCMtoken" }) {
            mRecorded.put(kind, new JSONArray());
        }
        JSONArray locks = data.getJSONArray("locks");
        for (int i = 0; i < locks.length(); i++) {
            mLocks.add(locks.getJSONObject(i));
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static StubDbServer start(String dataFile, int port) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
            return new StubDbServer(new JSONObject(text), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * What was accepted so far under "goodsinwards", "messages" or "FCMtoken", oldest first.
     */
    public synchronized JSONArray recorded(String kind) {
        JSONArray copy = new JSONArray();
        JSONArray list = mRecorded.get(kind);
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                copy.put(list.opt(i));
            }
        }
        return copy;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                body.write(buffer, 0, count);
            }
        }
        String reply = answer(exchange, new String(body.toByteArray(), StandardCharsets.UTF_8));
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(HttpExchange exchange, String body) {
        try {
            JSONObject reply;
            try {
                reply = dispatch(exchange, body);
            } catch (Refused e) {
                reply = new JSONObject();
                reply.put("error", e.getMessage());
            }
            return reply.toString();
        } catch (JSONException e) {
            return "{\"error\":\"Bad request\"}";
        }
    }

    private JSONObject dispatch(HttpExchange exchange, String body) throws Refused, JSONException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new Refused("POST expected");
        }
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            throw new Refused("Request is not a JSON object");
        }
        String func = request.optString("func", header(exchange, "x-lls-func"));

        // The push service posts its token straight to the configured URL, with no client or user.
        if (func.equals("FCMtoken")) {
            return fcmToken(request);
        }
        if (func.equals("get_client")) {
            return getClient(request.optString("key", header(exchange, "x-lls-key")));
        }

        String client = header(exchange, "x-lls-client");
        if (client.isEmpty()) {
            client = request.optString("client");
        }
        if (!client.equals(mClient)) {
            throw new Refused("Unknown client");
        }
        if (func.equals("login")) {
            return login(request.optString("user_id", header(exchange, "x-lls-user_id")),
                    request.optString("password"));
        }

        String userId = header(exchange, "x-lls-user_id");
        String token = header(exchange, "x-lls-user_token");
        if (userId.isEmpty() || !userId.equals(mTokens.get(token))) {
            throw new Refused("Not logged in");
        }

        JSONObject reply;
        switch (func) {
            case "logout": reply = logout(userId, token); break;
            case "orders": reply = orders(userId, request); break;
            case "order_detail": reply = orderDetail(userId, request); break;
            case "locks": reply = locks(userId); break;
            case "unlock": reply = unlock(userId, request); break;
            case "upload": reply = new JSONObject(); break;
            case "goodsinwards": reply = goodsInwards(userId, request); break;
            default: throw new Refused("Unknown function '" + func + "'");
        }

        // Receipts are kept only when the request succeeds, as the app sends them again otherwise.
        JSONArray messages = request.optJSONArray("messages");
        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                mRecorded.get("messages").put(messages.opt(i));
            }
        }
        return reply;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return (value == null) ? "" : value;
    }

    private JSONObject getClient(String key) throws Refused, JSONException {
        JSONObject client = mData.getJSONObject("client");
        if (key.isEmpty() || !key.equals(client.getString("activation_code"))) {
            throw new Refused("Unknown activation code");
        }
        return copy(client.getJSONObject("fields"));
    }

    private JSONObject login(String userId, String password) throws Refused, JSONException {
        JSONObject user = find(mData.getJSONArray("users"), "user_id", userId);
        if (user == null || !user.optString("password").equals(password)) {
            throw new Refused("Unknown user or wrong password");
        }
        String token = UUID.randomUUID().toString();
        mTokens.put(token, userId);
        int depot = user.getInt("user_depot");

        // The user's row from the data file (user_id, user_name, user_depot, user_allow_voice,
        // user_allow_scanner) less its password, plus the new token.
        JSONObject details = copy(user);
        details.remove("password");
        details.put("user_token", token);

        JSONObject reply = new JSONObject();
        reply.put("logindetails", details);
        reply.put("coldstores", filter(mData.getJSONArray("coldstores"), "cs_depot", depot));
        reply.put("bays", filter(mData.getJSONArray("bays"), "bay_depot", depot));
        reply.put("suppliers", copy(mData.getJSONArray("suppliers")));
        reply.put("depots", copy(mData.getJSONArray("depots")));
        return reply;
    }

    private JSONObject logout(String userId, String token) throws JSONException {
        mTokens.remove(token);
        mLocks.removeIf(lock -> lock.optString("lock_user_id").equals(userId));
        JSONObject reply = new JSONObject();
        reply.put("loggedOut", userId);
        return reply;
    }

    private JSONObject orders(String userId, JSONObject request) throws Refused, JSONException {
        if (!request.has("depot")) {
            throw new Refused("No depot given");
        }
        int depot = request.optInt("depot");
        JSONArray orders = new JSONArray();
        JSONArray locks = new JSONArray();
        JSONArray all = mData.getJSONArray("orders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.getJSONObject(i);
            int orderno = order.getInt("order_orderno");
            if (order.optInt("order_depot") != depot || mReceived.contains(orderno)) {
                continue;
            }
            JSONObject row = copy(order);
            row.put("order_depot", depot);
            orders.put(row);
            JSONObject lock = lockOn(orderno);
            if (lock != null && !lock.optString("lock_user_id").equals(userId)) {
                locks.put(copy(lock));
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("orders", orders);
        reply.put("locks", locks);
        return reply;
    }

    private JSONObject orderDetail(String userId, JSONObject request) throws Refused, JSONException {
        int orderno = openOrder(userId, request.optInt("orderno"));
        JSONObject lock = lockOn(orderno);
        if (lock == null) {
            lock = new JSONObject();
            lock.put("lock_thing", LOCK_ORDER);
            lock.put("lock_thing_id", String.valueOf(orderno));
            lock.put("lock_user_id", userId);
            mLocks.add(lock);
        }
        lock.put("lock_time", LocalDateTime.now().format(TIME_FORMAT));

        JSONArray lines = copy(mData.getJSONObject("lines").optJSONArray(String.valueOf(orderno)));
        Set<Integer> stockcodes = new HashSet<>();
        for (int i = 0; i < lines.length(); i++) {
            stockcodes.add(lines.getJSONObject(i).getInt("od_stockcode"));
        }
        JSONArray barcodes = new JSONArray();
        JSONArray all = mData.getJSONArray("barcodes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject barcode = all.getJSONObject(i);
            if (stockcodes.contains(barcode.getInt("bc_stockcode"))) {
                barcodes.put(copy(barcode));
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("order_detail", lines);
        reply.put("barcodes", barcodes);
        return reply;
    }

    private JSONObject locks(String userId) throws JSONException {
        JSONArray locks = new JSONArray();
        for (JSONObject lock : mLocks) {
            if (lock.optString("lock_thing").equals(LOCK_ORDER) && !lock.optString("lock_user_id").equals(userId)) {
                locks.put(copy(lock));
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("locks", locks);
        return reply;
    }

    private JSONObject unlock(String userId, JSONObject request) throws Refused, JSONException {
        if (!request.has("orderno")) {
            throw new Refused("No order number given");
        }
        int orderno = request.optInt("orderno");
        JSONObject lock = lockOn(orderno);
        if (lock != null && lock.optString("lock_user_id").equals(userId)) {
            mLocks.remove(lock);
        }
        JSONObject reply = new JSONObject();
        reply.put("unlocked", orderno);
        return reply;
    }

    private JSONObject goodsInwards(String userId, JSONObject request) throws Refused, JSONException {
        JSONObject order = request.optJSONObject("order");
        JSONArray lines = request.optJSONArray("lines");
        if (order == null || lines == null) {
            throw new Refused("Upload has no order or no lines");
        }
        int orderno = openOrder(userId, order.optInt("orderno"));

        JSONObject received = new JSONObject();
        received.put("order", order);
        received.put("lines", lines);
        mRecorded.get("goodsinwards").put(received);
        mReceived.add(orderno);
        mLocks.remove(lockOn(orderno));

        JSONObject reply = new JSONObject();
        reply.put("received", orderno);
        return reply;
    }

    private JSONObject fcmToken(JSONObject request) throws Refused, JSONException {
        String key = request.optString("key");
        JSONArray keys = mData.getJSONArray("user_keys");
        boolean known = false;
        for (int i = 0; i < keys.length() && !known; i++) {
            known = keys.getString(i).equals(key);
        }
        if (key.isEmpty() || !known) {
            throw new Refused("Unknown user key");
        }
        JSONObject registration = new JSONObject();
        registration.put("key", key);
        registration.put("FCMtoken", request.opt("FCMtoken"));
        registration.put("stamp", request.opt("stamp"));
        registration.put("appversion", request.opt("appversion"));
        mRecorded.get("FCMtoken").put(registration);
        return new JSONObject();
    }

    /**
     * Checks the order can be worked on by this user: it exists, is not yet received and is not
     * locked by someone else.
     */
    private int openOrder(String userId, int orderno) throws Refused, JSONException {
        if (find(mData.getJSONArray("orders"), "order_orderno", orderno) == null) {
            throw new Refused("Unknown order " + orderno);
        }
        if (mReceived.contains(orderno)) {
            throw new Refused("Order " + orderno + " has already been received");
        }
        JSONObject lock = lockOn(orderno);
        if (lock != null && !lock.optString("lock_user_id").equals(userId)) {
            throw new Refused("Order " + orderno + " is being dealt with by " + lock.optString("lock_user_id"));
        }
        return orderno;
    }

    private JSONObject lockOn(int orderno) {
        for (JSONObject lock : mLocks) {
            if (lock.optString("lock_thing").equals(LOCK_ORDER)
                    && lock.optString("lock_thing_id").equals(String.valueOf(orderno))) {
                return lock;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.has(key) && String.valueOf(item.get(key)).equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    private static JSONArray filter(JSONArray array, String key, int value) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.optInt(key) == value) {
                result.put(copy(item));
            }
        }
        return result;
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static JSONArray copy(JSONArray array) throws JSONException {
        return (array == null) ? new JSONArray() : new JSONArray(array.toString());
    }

    public static void main(String[] args) {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        String dataFile = (args.length > 1) ? args[1] : "stubs/dbserver/data.json";
        StubDbServer server = start(dataFile, port);
        System.out.println("Stub database server on http://127.0.0.1:" + server.port() + "/ with data from " + dataFile);
    }
}
