/*
 * Stand-in for the maker's login server, which cannot be had here: a small HTTP server on loopback.
 * POST /service/3rd/info takes the form that ThirdInfoManager posts (login_type, channel_id,
 * game_id, only_info, and login_data: the platform's login answer as JSON, with its auth "code" and
 * "app_id") and answers the third-party account that the code stands for. POST /service/wx/ticket
 * takes appid and answers a new SDK ticket for WeChat's QR login. A form that lacks a field gets
 * status 400 with the reason. Start it with start(port) (0 for any free port) or main([port]).
 */
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoginServer {

    private interface Handler {
        JSONObject answer(Map<String, String> form) throws Exception;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service/3rd/info", exchange -> serve(exchange, LoginServer::thirdInfo));
        server.createContext("/service/wx/ticket", exchange -> serve(exchange, LoginServer::ticket));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        start(port);
        System.out.println("login server on http://localhost:" + port);
    }

    private static JSONObject thirdInfo(Map<String, String> form) throws Exception {
        JSONObject login = new JSONObject(require(form, "login_data"));
        String appId = login.optString("app_id");
        String code = login.optString("code");
        if (appId.isEmpty() || code.isEmpty()) {
            throw new IllegalArgumentException("login_data needs code and app_id");
        }
        JSONObject data = new JSONObject();
        data.put("login_type", require(form, "login_type"));
        data.put("game_id", require(form, "game_id"));
        data.put("channel_id", form.get("channel_id"));
        data.put("app_id", appId);
        data.put("openid", sha1(appId + ":" + code));
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject ticket(Map<String, String> form) throws Exception {
        require(form, "appid");
        return new JSONObject().put("code", 0).put("ticket", UUID.randomUUID().toString().replace("-", ""));
    }

    private static String require(Map<String, String> form, String name) {
        String value = form.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static void serve(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> form = new HashMap<>();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            body = handler.answer(form).toString();
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
