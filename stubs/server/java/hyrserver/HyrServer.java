/*
 * Stand-in for the app's backend (the real server can't be had here): a small HTTP server on
 * loopback that answers the hyr.mobile.* methods the app sends. It reads the form RequestUtils
 * posts (method, app_key, timestamp, data, sign), knows the caller from app_key, refuses a bad sign,
 * and answers {"code","message","data"} computed from the state it keeps, seeded from seed.json.
 * Tests start it in-process on port 0; `main` runs it on a loopback port.
 */
package hyrserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HyrServer {
    /** The app_key the app signs with when no user is logged in (its Constants.DEAD_APP_KEY). */
    static final String ANONYMOUS_KEY = "hyr_manager_android";

    public interface Method {
        Object call(Call call) throws ApiException;
    }

    /** A refusal: its code and message go back in the envelope. */
    public static class ApiException extends Exception {
        final int code;

        public ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its params (the data JSON) and the calling user, null when anonymous. */
    public static class Call {
        public final JsonObject params;
        public final JsonObject user;

        Call(JsonObject params, JsonObject user) {
            this.params = params;
            this.user = user;
        }

        public String param(String name) {
            JsonElement value = params.get(name);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        }

        public JsonObject requireUser() throws ApiException {
            if (user == null) {
                throw new ApiException(1002, "请先登录");
            }
            return user;
        }
    }

    public final JsonObject state;
    /** The method names answered so far, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private final HttpServer http;

    private HyrServer(int port) throws IOException {
        InputStream seed = HyrServer.class.getResourceAsStream("seed.json");
        state = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        SystemApi.register(this);
        ContactApi.register(this);
        TruckApi.register(this);
        TenderApi.register(this);
        BidApi.register(this);
        TaskApi.register(this);
        UserApi.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static HyrServer start(int port) throws IOException {
        return new HyrServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api.php";
    }

    public void stop() {
        http.stop(0);
    }

    public void register(String name, Method method) {
        methods.put(name, method);
    }

    /** The first object of the state's array `list` whose `key` equals `value`, or null. */
    public synchronized JsonObject find(String list, String key, String value) {
        for (JsonElement e : state.getAsJsonArray(list)) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public JsonArray array(String list) {
        return state.getAsJsonArray(list);
    }

    static String sign(Map<String, String> fields, String secret) {
        StringBuilder text = new StringBuilder(secret);
        for (Map.Entry<String, String> e : new TreeMap<String, String>(fields).entrySet()) {
            text.append(e.getKey()).append(e.getValue());
        }
        text.append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized JsonObject answer(Map<String, String> form) throws Exception {
        String method = form.getOrDefault("method", "");
        String appKey = form.getOrDefault("app_key", "");
        String data = form.getOrDefault("data", "{}");
        JsonObject user = ANONYMOUS_KEY.equals(appKey) ? null : find("users", "id", appKey);
        if (user == null && !ANONYMOUS_KEY.equals(appKey)) {
            throw new ApiException(1001, "用户不存在");
        }
        Map<String, String> signed = new HashMap<String, String>();
        signed.put("timestamp", URLEncoder.encode(form.getOrDefault("timestamp", ""), "utf-8"));
        signed.put("app_key", appKey);
        signed.put("data", data);
        signed.put("method", method);
        if (!sign(signed, user == null ? data : user.get("token").getAsString()).equals(form.get("sign"))) {
            throw new ApiException(1003, "签名错误");
        }
        Method handler = methods.get(method);
        if (handler == null) {
            throw new ApiException(1004, "未知的方法：" + method);
        }
        calls.add(method);
        Object result = handler.call(new Call(JsonParser.parseString(data).getAsJsonObject(), user));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("message", "成功");
        reply.add("data", new Gson().toJsonTree(result));
        return reply;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject reply;
        try {
            reply = answer(form);
        } catch (ApiException e) {
            reply = new JsonObject();
            reply.addProperty("code", e.code);
            reply.addProperty("message", e.getMessage());
        } catch (Exception e) {
            reply = new JsonObject();
            reply.addProperty("code", 1000);
            reply.addProperty("message", "请求有误：" + e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        HyrServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("hyr server: " + server.url());
    }
}
