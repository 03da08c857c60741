// Part of the backend stand-in: the session recorder's upload server (io.draveza), under /draveza for a
// DravezaAPI key and /tdc for a TDCAPI key. It opens and closes recorded sessions, keeps the uploaded
// action flows (af.gz, one serialized action per line) and the screen, object and icon uploads, and tells
// the app which screens it already holds.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import static server.BackendServer.obj;

public class DravezaApi implements BackendServer.Module {

    /** A recording project, by the key the app sends; its settings are what session open hands the app. */
    public static class Project {
        public final String key;
        /** Transfer restriction ("t") and its value ("v"); type 0 is none. */
        public int transferType;
        public long transferValue;
        /** One letter per transfer (sessions, app icon, screen info): o always, w on wifi only, x never. */
        public String transferPattern = "ooo";
        /** Screen capture: method 1 shoots the screens the server does not hold yet; take bit 0 screens, bit 1 objects. */
        public int captureMethod = 1;
        public int captureTake = 3;
        /** Uploaded screens ("s" of the upload) and objects ("s" with "o"), in arrival order. */
        public final List<JsonObject> screens = new ArrayList<>();
        public final List<JsonObject> objects = new ArrayList<>();
        public byte[] icon;

        Project(String key) {
            this.key = key;
        }
    }

    /** A session as the app opened and closed it. */
    public static class RecordedSession {
        public final String key;
        public final String deviceId;
        public final String sessionId;
        public final String base;
        /** The session-open body, and the close body with the action flow, one JSON object per line. */
        public JsonObject open;
        public JsonObject close;
        public final List<String> actions = new ArrayList<>();

        RecordedSession(String base, String key, String deviceId, String sessionId) {
            this.base = base;
            this.key = key;
            this.deviceId = deviceId;
            this.sessionId = sessionId;
        }
    }

    private static final Map<String, Project> projects = new ConcurrentHashMap<>();
    private static final Map<String, RecordedSession> sessions = new ConcurrentHashMap<>();

    /** The project of a key, made on first use. */
    public static Project project(String key) {
        return projects.computeIfAbsent(key, Project::new);
    }

    /** The session the app opened or closed under this id, or null. */
    public static RecordedSession session(String sessionId) {
        return sessions.get(sessionId);
    }

    @Override
    public void register(BackendServer server) {
        for (String base : new String[] {"draveza", "tdc"}) {
            server.route(base + "/session/open/*", request -> {
                String[] part = tail(request, base + "/session/open/", 3);
                RecordedSession session = sessionFor(base, part);
                session.open = request.json.getAsJsonObject();
                Project project = project(part[0]);
                return obj("syncTime", System.currentTimeMillis(),
                        "transportConst", obj("t", project.transferType, "v", project.transferValue),
                        "transportMethod", obj("d", project.transferPattern));
            });
            server.route(base + "/session/close/*", request -> {
                String[] part = tail(request, base + "/session/close/", 3);
                RecordedSession session = sessionFor(base, part);
                List<String> lines = gunzipLines(request.files.get("f"));
                synchronized (session) {
                    session.close = JsonParser.parseString(request.get("d")).getAsJsonObject();
                    session.actions.addAll(lines);
                }
                return obj("i", session.sessionId, "n", lines.size());
            });
            server.route(base + "/screen/info/*", request -> {
                Project project = project(tail(request, base + "/screen/info/", 1)[0]);
                List<Object> screenList = new ArrayList<>();
                List<Object> objectList = new ArrayList<>();
                synchronized (project) {
                    for (JsonObject screen : project.screens) {
                        screenList.add(screen);
                    }
                    for (JsonObject object : project.objects) {
                        JsonObject page = object.getAsJsonObject("s").deepCopy();
                        page.remove("p");
                        page.remove("r");
                        JsonObject item = new JsonObject();
                        item.add("i", object.getAsJsonObject("o").get("i"));
                        JsonArray items = new JsonArray();
                        items.add(item);
                        page.add("o", items);
                        objectList.add(page);
                    }
                }
                return obj("method", project.captureMethod, "take", project.captureTake,
                        "screenList", screenList, "screenObjectList", objectList);
            });
            server.route(base + "/screen/shot/*", request -> {
                JsonObject upload = JsonParser.parseString(request.get("d")).getAsJsonObject();
                Project project = project(upload.getAsJsonObject("a").get("a").getAsString());
                synchronized (project) {
                    project.screens.add(upload.getAsJsonObject("s"));
                }
                return obj("f", request.get("f.filename"));
            });
            server.route(base + "/object/shot/*", request -> {
                JsonObject upload = JsonParser.parseString(request.get("d")).getAsJsonObject();
                Project project = project(upload.getAsJsonObject("a").get("a").getAsString());
                synchronized (project) {
                    project.objects.add(upload);
                }
                return obj("f", request.get("f.filename"));
            });
            server.route(base + "/app/icon/*", request -> {
                Project project = project(tail(request, base + "/app/icon/", 1)[0]);
                project.icon = request.files.get("f");
                return obj("a", project.key, "n", project.icon == null ? 0 : project.icon.length);
            });
        }
    }

    private static RecordedSession sessionFor(String base, String[] part) {
        return sessions.computeIfAbsent(part[2], id -> new RecordedSession(base, part[0], part[1], id));
    }

    /** The path segments after the prefix; fails unless there are as many as asked. */
    private static String[] tail(BackendServer.Request request, String prefix, int count) {
        String[] part = request.path.substring(prefix.length()).split("/");
        if (part.length != count) {
            throw new IllegalArgumentException("expected " + count + " path segments after " + prefix);
        }
        return part;
    }

    private static List<String> gunzipLines(byte[] gzip) throws IOException {
        List<String> lines = new ArrayList<>();
        if (gzip == null) {
            throw new IOException("no action flow file");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(gzip)), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }
}
