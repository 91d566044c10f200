package com.solrelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's HTTP server (basic/web/index.php?r=api/... and basic/download/), which
 * can't be had here. It keeps its state in memory: users and passwords, SMS codes with their time
 * (printed on the console in place of an SMS gateway), locks with their owner, shares, feedback.
 * Run alone: java stubs/com/solrelix/stubs/ServerStub.java [port]
 */
public class ServerStub {

    private static final long CODE_LIFE_MILLIS = 5 * 60 * 1000;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();         // phone -> {code, time}
    private final Map<String, Map<String, String>> locks = new LinkedHashMap<>();  // mac -> fields
    private final Map<String, Set<String>> shares = new HashMap<>();     // mac -> shared numbers
    public final List<String> feedback = new ArrayList<>();
    public long codeLifeMillis = CODE_LIFE_MILLIS;

    public ServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/basic/web/index.php", this::api);
        server.createContext("/basic/download/version.html", exchange -> reply(exchange, "text/html",
                "<html><head><meta charset=\"utf-8\"></head><body><h3>EasyPark 1.0</h3>"
                        + "<p>绑定、升降、分享地锁</p></body></html>"));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServerStub stub = new ServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("server stand-in on " + stub.url());
    }

    /** The address to give the app as EasyConfig.HTTPURL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last code the SMS gateway sent to phone (what the phone's owner reads off the SMS). */
    public synchronized String codeSentTo(String phone) {
        return codes.containsKey(phone) ? codes.get(phone)[0] : null;
    }

    public synchronized void clear() {
        passwords.clear();
        codes.clear();
        locks.clear();
        shares.clear();
        feedback.clear();
        codeLifeMillis = CODE_LIFE_MILLIS;
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String body;
        synchronized (this) {
            body = answer(p.getOrDefault("r", ""), p);
        }
        if (body == null) {
            reply(exchange, 404, "text/plain", "no such api");
        } else {
            reply(exchange, body.startsWith("{") ? "application/json" : "text/plain", body);
        }
    }

    private String answer(String api, Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        switch (api) {
            case "api/message": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(p.getOrDefault("to", ""), new String[] {code, String.valueOf(System.currentTimeMillis())});
                System.out.println("SMS to " + p.get("to") + ": verification code " + code);
                return status(1);
            }
            case "api/nycode": {
                if (passwords.containsKey(phone)) {
                    return status(1);
                }
                int check = checkCode(phone, p.get("code"));
                if (check == 0) {
                    passwords.put(phone, p.get("password"));
                }
                return status(check);
            }
            case "api/login":
                return status(p.containsKey("pp") && p.get("pp").equals(passwords.get(phone)) ? 1 : 0);
            case "api/setpass": {
                if (!passwords.containsKey(phone)) {
                    return status(0);
                }
                int check = checkCode(phone, p.get("code"));
                if (check == 0) {
                    passwords.put(phone, p.get("pp"));
                }
                return status(check == 0 ? 1 : check);
            }
            case "api/bangnew": {
                Map<String, String> lock = locks.get(p.get("lockmac"));
                if (phone.isEmpty() || lock != null && !lock.get("owner").equals(phone)) {
                    return status(0);
                }
                lock = new HashMap<>();
                lock.put("owner", phone);
                lock.put("lockname", p.getOrDefault("lockname", ""));
                lock.put("locknick", p.getOrDefault("locknick", ""));
                lock.put("time", String.valueOf(System.currentTimeMillis() / 1000));
                locks.put(p.get("lockmac"), lock);
                return status(1);
            }
            case "api/lockinfo": {
                StringBuilder bind = new StringBuilder();
                StringBuilder auth = new StringBuilder();
                for (Map.Entry<String, Map<String, String>> e : locks.entrySet()) {
                    Set<String> shared = shares.getOrDefault(e.getKey(), new LinkedHashSet<>());
                    if (e.getValue().get("owner").equals(phone)) {
                        row(bind, e.getKey(), e.getValue(), String.join(",", shared));
                    } else if (shared.contains(phone)) {
                        row(auth, e.getKey(), e.getValue(), e.getValue().get("owner"));
                    }
                }
                return "{\"bind\":[" + bind + "],\"auth\":[" + auth + "]}";
            }
            case "api/giveauth": {
                Map<String, String> lock = locks.get(p.get("lock"));
                String give = p.getOrDefault("give", "");
                if (lock == null || !lock.get("owner").equals(p.get("have")) || give.isEmpty() || give.equals(p.get("have"))) {
                    return status(0);
                }
                shares.computeIfAbsent(p.get("lock"), k -> new LinkedHashSet<>()).add(give);
                return status(1);
            }
            case "api/delbang": {
                String mac = p.get("lockmac");
                String number = p.getOrDefault("telephone", "");
                Map<String, String> lock = locks.get(mac);
                if (lock != null && lock.get("owner").equals(number)) {
                    locks.remove(mac);
                    shares.remove(mac);
                    return "1";
                }
                return shares.containsKey(mac) && shares.get(mac).remove(number) ? "1" : "0";
            }
            case "api/feedback": {
                String text = p.getOrDefault("feedback", "").trim();
                if (text.isEmpty()) {
                    return status(0);
                }
                feedback.add(phone + ": " + text);
                return status(1);
            }
            default:
                return null;
        }
    }

    /** 0 when the code is the one sent to phone and still fresh, 2 when wrong, 3 when expired. */
    private int checkCode(String phone, String code) {
        String[] sent = codes.get(phone);
        if (sent == null || !sent[0].equals(code)) {
            return 2;
        }
        if (System.currentTimeMillis() - Long.parseLong(sent[1]) > codeLifeMillis) {
            return 3;
        }
        codes.remove(phone);
        return 0;
    }

    private static void row(StringBuilder out, String mac, Map<String, String> lock, String give) {
        out.append(out.length() > 0 ? "," : "").append("{\"lockmac\":").append(quote(mac))
                .append(",\"lockname\":").append(quote(lock.get("lockname")))
                .append(",\"locknick\":").append(quote(lock.get("locknick")))
                .append(",\"time\":").append(quote(lock.get("time")))
                .append(",\"give\":").append(quote(give)).append('}');
    }

    /** A JSON string; '|' is escaped too, since the app splits "id|body". */
    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\' || c < 0x20 || c == '|') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String status(int status) {
        return "{\"status\":" + status + "}";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        reply(exchange, 200, type, body);
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
