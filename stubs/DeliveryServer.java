/*
 * Stand-in for the delivery service's server, https://app.delivery-service.example/, which can't be had here.
 * It serves, over HTTPS with the self-signed certificate in stubs/server.p12, just what the app calls:
 * the main page; login.php, where a user name logs in and gets a new login code that the page hands to the
 * app's bridge with Android.setLoginCode; app/checkLogin.php?code=, "true" for a code it issued, else "false";
 * app/notifications.php?code=, that code's notifications not yet delivered, as a JSON array of
 * {"title", "message"}, each delivered once. queue() stands in for the service's dispatch.
 * The tests start it on 127.0.0.1:443 and reach it under the real host name through stubs/hosts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeliveryServer {
    private static final String LOGIN_FORM = "<html><body><form method=\"post\" action=\"login.php\">"
            + "<input name=\"user\"><button>Log in</button></form></body></html>";

    private final Map<String, String> users = new HashMap<>(); // login code -> user name
    private final Map<String, List<String>> undelivered = new HashMap<>(); // login code -> JSON objects
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    public DeliveryServer(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            boolean main = exchange.getRequestURI().getPath().equals("/");
            send(exchange, main ? 200 : 404, main ? "<html><body>Your deliveries</body></html>" : "Not found");
        });
        server.createContext("/login.php", this::login);
        server.createContext("/app/checkLogin.php", exchange -> send(exchange, 200, String.valueOf(issued(code(exchange)))));
        server.createContext("/app/notifications.php", exchange -> send(exchange, 200, deliver(code(exchange))));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a notification for the user of a login code, as the service's dispatch does. */
    public synchronized void queue(String code, String title, String message) {
        undelivered.computeIfAbsent(code, c -> new ArrayList<>())
                .add("{\"title\":" + json(title) + ",\"message\":" + json(message) + "}");
    }

    private synchronized boolean issued(String code) {
        return users.containsKey(code);
    }

    private synchronized String deliver(String code) {
        List<String> notifications = undelivered.remove(code);
        return "[" + (notifications == null ? "" : String.join(",", notifications)) + "]";
    }

    private void login(HttpExchange exchange) throws IOException {
        String user = "POST".equals(exchange.getRequestMethod())
                ? param(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "user") : "";
        if (user.isEmpty()) {
            send(exchange, 200, LOGIN_FORM);
            return;
        }
        String code = new BigInteger(128, random).toString(16);
        synchronized (this) {
            users.put(code, user);
        }
        send(exchange, 200, "<html><body><script>Android.setLoginCode('" + code + "');"
                + "location.href = '/';</script></body></html>");
    }

    private static String code(HttpExchange exchange) {
        return param(exchange.getRequestURI().getRawQuery(), "code");
    }

    private static String param(String form, String name) {
        for (String pair : form == null ? new String[0] : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8).trim();
            }
        }
        return "";
    }

    private static String json(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return quoted.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
