/*
 * A plain stand-in for the user-center (UC) sign-in server, for local runs and tests only:
 * the real server can't be had here. JDK only, state in memory, one registered client.
 * Start: java stubs/UCServer.java PORT CLIENT_NO CLIENT_KEY [TICKET_SECONDS]
 * It serves just the calls that UCClient makes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UCServer {

    private static final String FAILED_AUTH_CODE = "-1";

    private static String clientNo;
    private static String clientKey;
    private static long ticketMillis;

    private static final Map<String, String> userByCode = new ConcurrentHashMap<>();
    private static final Map<String, String> userByTicket = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        clientNo = args[1];
        clientKey = args[2];
        ticketMillis = 1000L * (args.length > 3 ? Long.parseLong(args[3]) : 1800);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v2/check_ticket", UCServer::checkTicket);
        server.createContext("/v2/client_auth_sso", UCServer::clientAuth);
        server.createContext("/v2/refresh_client_ticket", UCServer::refreshTicket);
        server.createContext("/v2/getUserBaseInfo/", UCServer::userBaseInfo);
        server.start();
        System.out.println("UC stand-in listening on http://localhost:" + port);
    }

    /** The sign-in page: a form for a user name, then a redirect back with a one-time auth code. */
    private static void checkTicket(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String redirectUrl = query.get("redirectUrl");
        String user = query.get("user");
        boolean ownClient = clientNo.equals(query.get("clientNo"));
        if (redirectUrl == null) {
            send(exchange, 400, "text/plain", "redirectUrl is required");
            return;
        }
        if (user == null && ownClient) {
            send(exchange, 200, "text/html; charset=UTF-8", "<html><body><form method=\"get\">"
                    + "<input type=\"hidden\" name=\"clientNo\" value=\"" + html(clientNo) + "\">"
                    + "<input type=\"hidden\" name=\"redirectUrl\" value=\"" + html(redirectUrl) + "\">"
                    + "User name: <input name=\"user\"> <button>Sign in</button></form></body></html>");
            return;
        }
        String code = FAILED_AUTH_CODE;
        if (user != null && !user.isEmpty() && ownClient) {
            code = UUID.randomUUID().toString();
            userByCode.put(code, user);
        }
        String location = redirectUrl + (redirectUrl.contains("?") ? "&" : "?") + "a_code="
                + URLEncoder.encode(code, "UTF-8");
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    /** Trades an auth code for a client ticket: {authCode, clientNo, password}. */
    private static void clientAuth(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        if (!isClient(field(body, "clientNo"), field(body, "password"))) {
            send(exchange, 401, "text/plain", "");
            return;
        }
        String code = field(body, "authCode");
        String user = code == null ? null : userByCode.remove(code);
        if (user == null) {
            sendError(exchange, "INVALID_AUTH_CODE", "unknown or used auth code");
            return;
        }
        sendTicket(exchange, user);
    }

    /** Trades a ticket for a new one of the same user: {clientNo, clientKey, ticket}. */
    private static void refreshTicket(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        if (!isClient(field(body, "clientNo"), field(body, "clientKey"))) {
            send(exchange, 401, "text/plain", "");
            return;
        }
        String ticket = field(body, "ticket");
        String user = ticket == null ? null : userByTicket.remove(ticket);
        if (user == null) {
            sendError(exchange, "INVALID_TICKET", "unknown ticket");
            return;
        }
        sendTicket(exchange, user);
    }

    private static void userBaseInfo(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String user = userByTicket.get(path.substring(path.lastIndexOf('/') + 1));
        if (user == null) {
            sendError(exchange, "INVALID_TICKET", "unknown ticket");
            return;
        }
        send(exchange, 200, "application/json", "{\"userName\":" + json(user) + "}");
    }

    private static boolean isClient(String no, String key) {
        return clientNo.equals(no) && clientKey.equals(key);
    }

    private static void sendTicket(HttpExchange exchange, String user) throws IOException {
        String ticket = UUID.randomUUID().toString();
        userByTicket.put(ticket, user);
        long expireTime = System.currentTimeMillis() + ticketMillis;
        send(exchange, 200, "application/json",
                "{\"ticket\":" + json(ticket) + ",\"expireTime\":" + expireTime + "}");
    }

    private static void sendError(HttpExchange exchange, String code, String description) throws IOException {
        send(exchange, 400, "application/json",
                "{\"code\":" + json(code) + ",\"description\":" + json(description) + "}");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The string value of one field of a flat JSON object, or null. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        if (!m.find()) {
            return null;
        }
        String raw = m.group(1);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\') {
                c = raw.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            value.append(c);
        }
        return value.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(key, "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
