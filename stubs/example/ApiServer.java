/*
 * Stand-in for the app's own sign-in and content server (http://api.example/ and http://app.example/,
 * one service), which can't be had here. A small HTTP server on a free loopback port, written from the
 * app's calls; the app reaches it through the JVM's proxy setting (see start()). Users and SMS codes
 * live in memory; the article list, the about info and the placeholder image are files in a data folder.
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>(); // mobile -> password
    private final Map<String, Integer> uids = new HashMap<>();      // mobile -> uid
    private final Map<String, String> codes = new HashMap<>();      // type + ":" + mobile -> SMS code
    private final SecureRandom random = new SecureRandom();

    public ApiServer(Path data) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/home/Article/getArtList", exchange -> sendFile(exchange, data.resolve("articles.json"), "application/json"));
        server.createContext("/Home/Main/setting", exchange -> sendFile(exchange, data.resolve("setting.json"), "application/json"));
        server.createContext("/Public/", exchange -> sendFile(exchange, data.resolve("placeholder.png"), "image/png"));
        server.createContext("/Home/Login/", exchange -> {
            // a form comes in the URL (GET) or the body (POST); a password is taken from a body only
            boolean post = exchange.getRequestMethod().equals("POST");
            Map<String, String> query = query(post
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : exchange.getRequestURI().getRawQuery());
            String action = exchange.getRequestURI().getPath().substring("/Home/Login/".length());
            if (!post && query.containsKey("password")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String answer;
            synchronized (this) {
                answer = account(action, query);
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                send(exchange, answer.getBytes(StandardCharsets.UTF_8), "application/json");
            }
        });
    }

    /** Starts the server and points the JVM's HTTP proxy at it, so the app's hosts reach it. */
    public void start() {
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The last SMS code sent to a phone for a type (reg or findpwd), as the phone's owner reads it. */
    public synchronized String smsCode(String type, String mobile) {
        return codes.get(type + ":" + mobile);
    }

    private String account(String action, Map<String, String> query) {
        String mobile = query.getOrDefault("mobile", "");
        String password = query.get("password");
        boolean registered = passwords.containsKey(mobile);
        switch (action) {
            case "sendSms": {
                String type = query.getOrDefault("type", "");
                if (type.equals("reg") && registered) {
                    return answer(10, "该手机号已注册", "");
                }
                if (type.equals("findpwd") && !registered) {
                    return answer(0, "该手机号未注册", "");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(type + ":" + mobile, code);
                System.out.println("SMS to " + mobile + ": " + code);
                return answer(1, "发送成功", "");
            }
            case "reg":
                if (registered) {
                    return answer(0, "该手机号已注册", "");
                }
                if (!useCode("reg", mobile, query.get("code"))) {
                    return answer(0, "验证码错误", "");
                }
                passwords.put(mobile, password);
                uids.put(mobile, uids.size() + 1);
                return answer(1, "注册成功", "");
            case "login":
                if (!registered || !passwords.get(mobile).equals(password)) {
                    return answer(0, "手机号或密码错误", "");
                }
                return answer(1, "登录成功", String.valueOf(uids.get(mobile)));
            case "resetPass":
                if (password == null || !password.equals(query.get("repassword"))) {
                    return answer(0, "两次输入的密码不一致", "");
                }
                if (!registered || !useCode("findpwd", mobile, query.get("code"))) {
                    return answer(0, "验证码错误", "");
                }
                passwords.put(mobile, password);
                return answer(1, "密码已重置", "");
            default:
                return null;
        }
    }

    private boolean useCode(String type, String mobile, String code) {
        boolean right = code != null && code.equals(codes.get(type + ":" + mobile));
        if (right) {
            codes.remove(type + ":" + mobile);
        }
        return right;
    }

    private static String answer(int status, String msg, String uid) {
        return "{\"status\":" + status + ",\"msg\":\"" + msg + "\",\"uid\":\"" + uid + "\"}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        send(exchange, Files.readAllBytes(file), type);
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
