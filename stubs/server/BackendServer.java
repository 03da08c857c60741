// Stand-in for the app's backend servers (main API, search host, premium/credit API, voice host, image host,
// log server, imgup.example, the TCP check on port 6040 and the session-recording upload), which can't be had
// here. One small HTTP server on the loopback interface; every answer is computed from what earlier requests
// stored in memory (Store). Each area of the API is a Module that registers its paths.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One area of the API: registers its paths on the server. */
    public interface Module {
        void register(BackendServer server);
    }

    /** Answers one request; returns a JSON-able object (Map, List, String of JSON) or byte[]. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** A parsed request: path, query, form or multipart fields, uploaded files and a JSON body. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public Map<String, String> params = new LinkedHashMap<>();
        public Map<String, byte[]> files = new LinkedHashMap<>();
        public JsonElement json;
        public byte[] body;

        public String get(String key) {
            return params.get(key);
        }

        public String get(String key, String fallback) {
            String value = params.get(key);
            return value == null ? fallback : value;
        }

        public int getInt(String key, int fallback) {
            try {
                return Integer.parseInt(params.get(key));
            } catch (Exception e) {
                return fallback;
            }
        }

        /** The user the request's hashkey names, or null. */
        public Store.User user() {
            return Store.get().byHashkey(get("hashkey"));
        }
    }

    public static final Gson GSON = new Gson();
    /** A route's answer for a page it does not have (status 404). */
    public static final Object NOT_FOUND = new Object();
    private static BackendServer instance;

    private final Map<String, Route> routes = new TreeMap<>();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 80);
        start(port);
        System.out.println("backend stand-in listening on 127.0.0.1:" + port);
    }

    public static synchronized BackendServer start(int port) throws IOException {
        if (instance == null) {
            BackendServer server = new BackendServer();
            for (Module module : Modules.ALL) {
                module.register(server);
            }
            server.listen(port);
            instance = server;
        }
        return instance;
    }

    public static BackendServer instance() {
        return instance;
    }

    /** Registers a route for an exact path, or for every path under it when the path ends in "*". */
    public void route(String path, Route route) {
        routes.put(normalize(path), route);
    }

    private static String normalize(String path) {
        String p = path.replaceFirst("^/+", "");
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private Route find(String path) {
        Route route = routes.get(path);
        String prefix = path;
        while (route == null && !prefix.isEmpty()) {
            int cut = prefix.lastIndexOf('/');
            prefix = cut < 0 ? "" : prefix.substring(0, cut);
            route = routes.get(prefix.isEmpty() ? "*" : prefix + "/*");
        }
        return route;
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::serve);
        http.start();
        Tls.listen(this::serve);
        SocketCheck.listen();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Request request = parse(exchange);
            Route route = find(request.path);
            Object answer = route == null ? null : route.handle(request);
            PushApi.addOrders(request, answer);
            if (route == null || answer == NOT_FOUND) {
                status = 404;
                out = "{\"result\":404}".getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "application/octet-stream";
            } else if (answer instanceof String) {
                out = ((String) answer).getBytes(StandardCharsets.UTF_8);
            } else {
                out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = ("{\"result\":500,\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.host = exchange.getRequestHeaders().getFirst("Host");
        URI uri = exchange.getRequestURI();
        // a path that starts "//" reads as a host: "//apis/x" is the path "/apis/x", as web servers take it
        request.path = normalize(uri.getScheme() == null && uri.getRawAuthority() != null
                ? "/" + uri.getRawAuthority() + uri.getPath() : uri.getPath());
        parseQuery(exchange.getRequestURI().getRawQuery(), request.params);
        request.body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(request.body, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(request, type);
        } else if (type != null && type.contains("json") || text.startsWith("{")) {
            try {
                request.json = JsonParser.parseString(text);
                if (request.json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : request.json.getAsJsonObject().entrySet()) {
                        request.params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                    }
                }
            } catch (RuntimeException e) {
                parseQuery(text, request.params);
            }
        } else {
            parseQuery(text, request.params);
        }
        return request;
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** {"result": 1000, "row": row} */
    public static Map<String, Object> ok(Object row) {
        Map<String, Object> answer = result(1000);
        if (row != null) {
            answer.put("row", row);
        }
        return answer;
    }

    public static Map<String, Object> result(int result) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", result);
        return answer;
    }

    /** {"code": code, ...} for the APIs whose models extend Common. */
    public static Map<String, Object> code(int code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        return answer;
    }

    /** A JSON object built from key/value pairs. */
    public static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
