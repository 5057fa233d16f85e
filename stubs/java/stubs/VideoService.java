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
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replaces the video service for local runs and tests: a plain JDK HTTPS server on localhost that
 * answers the app's endpoints from the data files in stubs/data, filtering, sorting and paging them
 * as the requests ask. It is not the real service.
 *
 * Run from the project folder: java stubs/java/stubs/VideoService.java [port] (443 by default, the
 * port the app's https addresses use). Its key pair for localhost is stubs/localhost.p12 (password
 * "localhost"); stubs/localhost.crt is its certificate, which the app's runs trust.
 */
public class VideoService {

    public static final int DEFAULT_PORT = 443;
    static final String PASSWORD = "localhost";

    private final Path data;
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
        switch (path) {
            case "/api/viewer/site":
                return page(query, "sites", filter(list("sites.json"), query, "site_ids", "title"));
            case "/api/viewer/section":
                return page(query, "sections", filter(list("sections.json"), query, "section_ids", "title"));
            case "/api/viewer/playlist":
                return page(query, "playlists", playlists(query));
            case "/api/viewer/broadcast":
                return page(query, "broadcasts", broadcasts(query));
        }
        // Anything else under the data folder (app configs) is served as it is.
        Path file = data.resolve(path.substring(1)).normalize();
        if (file.startsWith(data) && Files.isRegularFile(file)) {
            String type = file.toString().endsWith(".json") ? "application/json" : "application/xml";
            return new Reply(200, Files.readString(file), type);
        }
        return null;
    }

    //region Viewer API
    private List<Map<String, Object>> playlists(Map<String, String> query) throws IOException {
        List<Map<String, Object>> playlists = filter(list("playlists.json"), query, "id", "title");
        Set<Long> sites = ids(query.get("site_id"));
        if (!sites.isEmpty()) {
            playlists.removeIf(p -> !sites.contains(num(p.get("site_id"))));
        }
        return playlists;
    }

    private List<Map<String, Object>> broadcasts(Map<String, String> query) throws IOException {
        List<Map<String, Object>> broadcasts = filter(list("broadcasts.json"), query, "id", "title");
        Set<Long> sites = ids(query.get("site_id"));
        Set<Long> sections = ids(query.get("section_id"));
        long playlist = query.containsKey("playlist_id") ? Long.parseLong(query.get("playlist_id")) : 0;
        Predicate<Map<String, Object>> keep = b ->
                (sites.isEmpty() || sites.contains(num(b.get("site_id"))))
                        && (sections.isEmpty() || sections.contains(num(b.get("section_id"))))
                        && (playlist == 0 || playlist == num(b.get("playlist_id")))
                        && (query.get("before") == null || start(b).isBefore(OffsetDateTime.parse(query.get("before"))))
                        && (query.get("after") == null || start(b).isAfter(OffsetDateTime.parse(query.get("after"))))
                        && ("1".equals(query.get("include_unavailable")) || !Boolean.TRUE.equals(b.get("unavailable")))
                        && listed(b, query.get("list"));
        broadcasts.removeIf(keep.negate());
        if (query.get("sort_by") == null) {
            // Newest first unless the request sorts otherwise
            broadcasts.sort(Comparator.comparing((Map<String, Object> b) -> start(b)).reversed());
        }
        return broadcasts;
    }

    private static boolean listed(Map<String, Object> broadcast, String list) {
        String status = String.valueOf(broadcast.get("status"));
        if (list == null || list.equals("All") || list.equals("Unset")) return true;
        switch (list) {
            case "Archived": return status.equals("Archived");
            case "Upcoming": case "Scheduled": return status.equals("Upcoming");
            case "UpcomingOrStreaming": return status.equals("Upcoming") || status.equals("Streaming");
            default: return status.equals("Streaming");
        }
    }

    private static OffsetDateTime start(Map<String, Object> broadcast) {
        return OffsetDateTime.parse((String) broadcast.get("start_date"));
    }

    /** Applies the id list, title and sort parameters that every listing shares. */
    private static List<Map<String, Object>> filter(List<Map<String, Object>> items, Map<String, String> query,
                                                    String idsKey, String titleKey) {
        Set<Long> ids = ids(query.get(idsKey));
        ids.addAll(ids(query.get("id")));
        String title = query.get(titleKey);
        items.removeIf(item -> (!ids.isEmpty() && !ids.contains(num(item.get("id"))))
                || (title != null && !title.isEmpty()
                && !String.valueOf(item.get("title")).toLowerCase().contains(title.toLowerCase())));
        String sortBy = query.get("sort_by");
        if (sortBy != null) {
            String key = sortBy.equals("date") ? "start_date" : sortBy.equals("playlist") ? "playlist_position" : sortBy;
            Comparator<Map<String, Object>> order = Comparator.comparing(item -> String.valueOf(item.get(key)));
            if (key.equals("id") || key.equals("playlist_position")) {
                order = Comparator.comparingLong(item -> num(item.get(key)));
            }
            items.sort("desc".equals(query.get("sort_dir")) ? order.reversed() : order);
        }
        return items;
    }

    /** One page of the items with page and num_pages, 25 to a page unless per_page says otherwise. */
    private static Map<String, Object> page(Map<String, String> query, String name, List<Map<String, Object>> items) {
        int perPage = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : 25;
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        int pages = Math.max(1, (items.size() + perPage - 1) / perPage);
        int from = Math.min(items.size(), (page - 1) * perPage);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("page", page);
        answer.put("num_pages", pages);
        answer.put(name, new ArrayList<>(items.subList(from, Math.min(items.size(), from + perPage))));
        return answer;
    }
    //endregion

    //region Helpers
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String file) throws IOException {
        return (List<Map<String, Object>>) Json.parse(Files.readString(data.resolve(file)));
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
