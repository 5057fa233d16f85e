/*
 * Runs an HTTPS server on localhost with the key pair from localhost.p12. Each request goes to
 * route one at a time under the service's lock, which checks the /_stub control paths, then the
 * paths marked failing, then the four handlers in turn, and last a file under the data folder. A
 * null from all of these becomes a JSON 404. Every lookup rereads and reparses its data file with
 * the small Json class, so edits show on the next request. The handlers read signed-in state
 * through the tokens map kept here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replaces the video service for local runs and tests: a plain JDK HTTPS server on localhost that
 * answers the app's endpoints from the data files in stubs/data, filtering, sorting and paging them
 * as the requests ask. It is not the real service.
 *
 * Run from the project folder: javac -d target/stubs stubs/java/stubs/*.java && java -cp target/stubs
 * stubs.VideoService [port] (443 by default, the port the app's https addresses use). Its key pair for localhost is stubs/localhost.p12 (password
 * "localhost"); stubs/localhost.crt is its certificate, which the app's runs trust.
 */
public class VideoService {

    public static final int DEFAULT_PORT = 443;
    static final String PASSWORD = "localhost";

    final Path data;
    /** Each part of the service answers the paths it knows and null for the others. */
    private final List<Handler> handlers = List.of(new Viewer(this), new Accounts(this), new Rows(this), new Playback(this));
    /** Who is signed in: device GUID to user, and each token handed out to its user. */
    final Map<String, Map<String, Object>> devices = new HashMap<>();
    final Map<String, Map<String, Object>> tokens = new HashMap<>();
    /** Paths that answer 500 until reset: set through /_stub/fail?path=.. for failure runs. */
    private final Set<String> failing = new HashSet<>();

    VideoService(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(Paths.get("stubs"), port);
        System.out.println("Video service replacement on https://localhost:" + port);
    }

    /** Starts the server in the background. */
    public static void start(Path stubsDir, int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(stubsDir.resolve("localhost.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        VideoService service = new VideoService(stubsDir.resolve("data"));
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        // The app posts JSON bodies under a form content type, so the body itself tells.
        String text = new String(body, StandardCharsets.UTF_8).trim();
        Map<String, Object> json = text.startsWith("{") ? Json.object(text) : new LinkedHashMap<>();
        try {
            Object answer;
            synchronized (this) {
                answer = route(path, query, json);
            }
            if (answer == null) {
                send(exchange, 404, "{\"code\":404,\"message\":\"Not found: " + path + "\"}", "application/json");
            } else if (answer instanceof Reply) {
                Reply reply = (Reply) answer;
                send(exchange, reply.status, reply.body, reply.type);
            } else {
                send(exchange, 200, Json.write(answer), "application/json");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"code\":500,\"message\":\"" + e + "\"}", "application/json");
        }
    }

    private Object route(String path, Map<String, String> query, Map<String, Object> body) throws IOException {
        if (path.equals("/_stub/fail")) {
            failing.add(query.get("path"));
            return new LinkedHashMap<>();
        }
        if (path.equals("/_stub/reset")) {
            failing.clear();
            return new LinkedHashMap<>();
        }
        if (failing.contains(path)) {
            return new Reply(500, "{\"code\":500,\"message\":\"Failing on purpose\"}", "application/json");
        }
        for (Handler handler : handlers) {
            Object answer = handler.route(path, query, body);
            if (answer != null) return answer;
        }
        // Anything else under the data folder (app configs) is served as it is.
        Path file = data.resolve(path.substring(1)).normalize();
        if (file.startsWith(data) && Files.isRegularFile(file)) {
            String type = file.toString().endsWith(".json") ? "application/json" : "application/xml";
            return new Reply(200, Files.readString(file), type);
        }
        return null;
    }


    interface Handler {
        /** The answer (a JSON value or a Reply) for a path this part serves, else null. */
        Object route(String path, Map<String, String> query, Map<String, Object> body) throws IOException;
    }

    //region Helpers
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String file) throws IOException {
        return (List<Map<String, Object>>) Json.parse(Files.readString(data.resolve(file)));
    }

    /** The item with this id in a data file's list, or null. */
    Map<String, Object> item(String file, long id) throws IOException {
        for (Map<String, Object> item : list(file)) {
            if (num(item.get("id")) == id) return item;
        }
        return null;
    }

    /** Id lists come as "1,2" or as "[1, 2]" (a list's own text). */
    static Set<Long> ids(String value) {
        Set<Long> ids = new HashSet<>();
        if (value == null) return ids;
        for (String part : value.replaceAll("[\\[\\] ]", "").split(",")) {
            if (!part.isEmpty()) ids.add(Long.parseLong(part));
        }
        return ids;
    }

    static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static final class Reply {
        final int status;
        final String body;
        final String type;

        Reply(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }
    //endregion

    /** The little JSON the replacement needs: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("Trailing JSON at " + json.at);
            return value;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Object value = parse(text);
            return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
        }

        private Object value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') { at++; return map; }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') throw new IllegalArgumentException("Expected } at " + at);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == ']') { at++; return list; }
                do {
                    list.add(value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != ']') throw new IllegalArgumentException("Expected ] at " + at);
                return list;
            }
            if (c == '"') return string();
            if (text.startsWith("true", at)) { at += 4; return true; }
            if (text.startsWith("false", at)) { at += 5; return false; }
            if (text.startsWith("null", at)) { at += 4; return null; }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("Unexpected JSON at " + at);
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (text.charAt(at) != '"') {
                char c = text.charAt(at++);
                if (c == '\\') {
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            at++;
            return out.toString();
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) throw new IllegalArgumentException("Expected " + c + " at " + (at - 1));
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    out.append(sep);
                    write(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                    sep = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String sep = "";
                for (Object item : (List<?>) value) {
                    out.append(sep);
                    write(item, out);
                    sep = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c == '\n') out.append("\\n");
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
