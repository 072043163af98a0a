/*
 * Serves an in-memory HTTP API on localhost at PORT, started in the constructor and ended by stop.
 * Each request merges its query and form-body fields, with the body winning, and always gets
 * status 200. Paths under /sdk-h5/ return HTML pages checked against the app id. All other paths
 * return JSON from answer, which also needs the app key and otherwise gives code 401. Login finds
 * or creates an account keyed by guest device, username or phone, numbering new ones from 10001,
 * and issues a fresh token that /api/user/info resolves. The code sent to each phone is what sms
 * login compares. Answer, smsCode and setRechargeAnswer share state under the instance lock.
 */
package com.cymetia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform server, which no registry serves: the paths that the platform SDK
 * calls, for one app id and key, doing the work in memory. The SMS gateway and the billing
 * channel are not rebuilt: the last code sent to a phone is kept for smsCode(phone), and a
 * recharge answers unpaid (code 1) unless setRechargeAnswer set another answer.
 */
public class PlatformServer {

    public static final int PORT = 8390;

    public final List<Map<String, String>> roleReports = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> payReports = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> recharges = new CopyOnWriteArrayList<>();

    private final String appId;
    private final String appKey;
    private final HttpServer server;
    // 账号：key 为 "guest:" + 设备ID、"user:" + 用户名或 "phone:" + 手机号
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    private int rechargeCode = 1;
    private String rechargeMsg = "unpaid";

    private static class Account {
        final String id;
        final String name;
        final String password;

        Account(String id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    public PlatformServer(String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized void setRechargeAnswer(int code, String msg) {
        rechargeCode = code;
        rechargeMsg = msg;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
        fields.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String body;
        if (path.startsWith("/sdk-h5/")) {
            body = page(path, fields);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else {
            body = answer(path, fields);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String page(String path, Map<String, String> fields) {
        if (!appId.equals(fields.get("app_id"))) {
            return "<html><body>unknown app</body></html>";
        }
        if (path.equals("/sdk-h5/privacy")) {
            return "<html><body><h3>用户协议与隐私政策</h3>"
                    + "<button onclick=\"window.SDKBridge.onPrivacyReject()\">不同意</button>"
                    + "<button onclick=\"window.SDKBridge.onPrivacyAgree()\">同意</button></body></html>";
        }
        return "<html><body><h3>客服中心</h3><p>请留言，客服会尽快回复。</p></body></html>";
    }

    private synchronized String answer(String path, Map<String, String> fields) {
        if (!appId.equals(fields.get("app_id")) || !appKey.equals(fields.get("app_key"))) {
            return json(401, "unknown app");
        }
        switch (path) {
            case "/api/login":
                return login(fields);
            case "/api/sms/send":
                smsCodes.put(fields.get("phone"), String.format("%06d", random.nextInt(1000000)));
                return json(0, "sent");
            case "/api/user/info":
                Account account = tokens.get(fields.get("token"));
                if (account == null) {
                    return json(1, "not logged in");
                }
                return json(0, "ok", "account_id", account.id, "user_name", account.name);
            case "/api/role/report":
                roleReports.add(fields);
                return json(0, "reported");
            case "/api/pay/report":
                payReports.add(fields);
                return json(0, "reported");
            case "/api/recharge":
                recharges.add(fields);
                return json(rechargeCode, rechargeMsg, "order_no", "NO" + recharges.size());
            default:
                return json(404, "no such path");
        }
    }

    private String login(Map<String, String> fields) {
        String key;
        String name;
        String password = null;
        String type = String.valueOf(fields.get("type"));
        if (type.equals("guest")) {
            key = "guest:" + fields.get("device_id");
            name = null;
        } else if (type.equals("password")) {
            key = "user:" + fields.get("username");
            name = fields.get("username");
            password = fields.get("password");
            if (accounts.containsKey(key) && !accounts.get(key).password.equals(password)) {
                return json(1, "wrong password");
            }
        } else if (type.equals("sms")) {
            key = "phone:" + fields.get("phone");
            name = fields.get("phone");
            if (fields.get("code") == null || !fields.get("code").equals(smsCodes.get(fields.get("phone")))) {
                return json(1, "wrong code");
            }
        } else {
            return json(1, "unknown login type");
        }
        Account account = accounts.get(key);
        if (account == null) {
            String id = String.valueOf(10001 + accounts.size());
            account = new Account(id, name != null ? name : "guest" + id, password);
            accounts.put(key, account);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return json(0, "login success", "account_id", account.id, "user_name", account.name,
                "token", token, "sub_token", UUID.randomUUID().toString());
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String json(int code, String msg, String... pairs) {
        StringBuilder sb = new StringBuilder("{\"code\":").append(code).append(",\"msg\":").append(quote(msg));
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(',').append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
