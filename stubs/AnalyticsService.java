// Stand-in for the maker's analytics service (https://analytics-service.example:21080/rpc), which
// can't be had here. It takes the JSON-RPC 2.0 calls the SDK makes (Cygnus.Initialize and
// Cygnus.Track), keeps and prints each, and answers with that call's id. Run it alone with
// `java stubs/AnalyticsService.java`; tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AnalyticsService {

    public static void main(String[] args) throws Exception {
        new AnalyticsService();
        System.out.println("Analytics service stand-in listening on 127.0.0.1:" + PORT + "/rpc");
    }

    public AnalyticsService() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mServer.createContext("/rpc", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("Received: " + body);
        Matcher method = METHOD.matcher(body);
        Matcher id = ID.matcher(body);
        String answer;
        if (!body.startsWith("{\"jsonrpc\":\"2.0\"") || !method.find() || !id.find()) {
            answer = error(-32600, "Invalid Request", "null");
        } else if (!method.group(1).equals("Cygnus.Initialize") && !method.group(1).equals("Cygnus.Track")) {
            answer = error(-32601, "Method not found", id.group(1));
        } else if (answerErrors) {
            answer = error(-32603, "Internal error", id.group(1));
        } else {
            calls.add(body);
            answer = "{\"jsonrpc\":\"2.0\",\"result\":" + calls.size() + ",\"id\":" + id.group(1) + "}";
        }
        System.out.println("Answered: " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String error(int code, String message, String id) {
        return "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"},\"id\":" + id + "}";
    }

    /** The bodies of the calls taken, in the order they came. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** While set, every call is answered with a JSON-RPC error and not taken. */
    public volatile boolean answerErrors = false;

    public static final int PORT = 21080;

    private static final String KEY_STORE = "stubs/analytics-service.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern METHOD = Pattern.compile("\"method\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(-?\\d+)");

    private final HttpsServer mServer;
}
