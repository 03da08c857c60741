// Part of the backend stand-in: what the server tells a user's app without being asked. Every push of the server
// goes out here (send), now or after a delay, through GCM to the registration id the user's app sent
// (apis/app/gcm_register, kept by RegisterApi as User.device "reg_id"); the one device behind the GCM stand-in is
// the app in this process, which gets a push when its registration id is the user's. Each user's pushes are
// kept in order (sent), as the server's log of what it pushed. Orders ride on the API replies to a user
// (BackendServer adds them): the ones queued for the user, gcm_register once a push found no registration id,
// and update while the user's app (the app_ver it reported) is older than the published release.
package server;

import android.content.Context;
import android.os.Bundle;

import co.zalravel.app.BridgeApplication;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static server.BackendServer.obj;

public class PushApi {

    /** The version users are asked to update to, or null before one is published. */
    private static volatile String release;
    private static volatile boolean releaseForced;
    /** Orders waiting for each user's next API reply, by user id. */
    private static final Map<Integer, List<Map<String, Object>>> queued = new ConcurrentHashMap<>();
    /** The pushes sent to each user (their extras), by user id, oldest first. */
    private static final Map<Integer, List<Map<String, String>>> pushed = new ConcurrentHashMap<>();
    /** GCM hands pushes to the device one after another, off the sender's thread, each once it is due. */
    private static final ScheduledExecutorService gcm = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "gcm-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    /** Publishes a release; users whose app is older are told to update, and must when forced. */
    public static void publishRelease(String version, boolean forced) {
        releaseForced = forced;
        release = version;
    }

    /** Queues an order (cmd and its fields) for the user's next API reply. */
    public static void order(Store.User user, Object... keyValues) {
        List<Map<String, Object>> orders = queued.computeIfAbsent(user.id, id -> new ArrayList<>());
        synchronized (orders) {
            orders.add(obj(keyValues));
        }
    }

    /**
     * Sends the user a push with these extras (key, value, ...). Returns false when the server holds no
     * registration id for the user; the user's app is then ordered to register.
     */
    public static boolean send(Store.User to, String... keyValues) {
        return send(to, 0, keyValues);
    }

    /** Sends the user a push with these extras (key, value, ...), to reach the device after delayMillis. */
    public static boolean send(Store.User to, long delayMillis, String... keyValues) {
        Map<String, String> extras = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            extras.put(keyValues[i], keyValues[i + 1]);
        }
        sent(to).add(extras);
        String registrationId = to.device.get("reg_id");
        if (registrationId == null || registrationId.isEmpty()) {
            if (!hasOrder(to, "gcm_register")) {
                order(to, "cmd", "gcm_register");
            }
            return false;
        }
        Bundle data = new Bundle();
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            data.putString(extra.getKey(), extra.getValue());
        }
        gcm.schedule(() -> {
            Context device = BridgeApplication.getInstance();
            if (device != null && registrationId.equals(GCMRegistrar.getRegistrationId(device))) {
                GCMRegistrar.deliverMessage(device, data);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
        return true;
    }

    /** The pushes sent to the user (their extras), oldest first, whether a registration id let them out or not. */
    public static List<Map<String, String>> sent(Store.User user) {
        return pushed.computeIfAbsent(user.id, id -> new CopyOnWriteArrayList<>());
    }

    private static boolean hasOrder(Store.User user, String cmd) {
        List<Map<String, Object>> orders = queued.computeIfAbsent(user.id, id -> new ArrayList<>());
        synchronized (orders) {
            for (Map<String, Object> order : orders) {
                if (cmd.equals(order.get("cmd"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds the orders for the requesting user to a reply with a result, unless it brings its own. */
    @SuppressWarnings("unchecked")
    static void addOrders(BackendServer.Request request, Object answer) {
        if (!(answer instanceof Map) || !((Map<String, Object>) answer).containsKey("result")
                || ((Map<String, Object>) answer).containsKey("orders")) {
            return;
        }
        Store.User user = request.user();
        if (user == null) {
            return;
        }
        List<Map<String, Object>> orders = new ArrayList<>();
        List<Map<String, Object>> waiting = queued.computeIfAbsent(user.id, id -> new ArrayList<>());
        synchronized (waiting) {
            orders.addAll(waiting);
            waiting.clear();
        }
        String version = release;
        String appVersion = user.device.get("app_ver");
        if (version != null && appVersion != null && compareVersions(appVersion, version) < 0) {
            orders.add(obj("cmd", "update", "update_ver", version, "update_force", releaseForced));
        }
        if (!orders.isEmpty()) {
            ((Map<String, Object>) answer).put("orders", orders);
        }
    }

    /** Dotted versions compared part by part as numbers: 1.9 is older than 1.10. */
    static int compareVersions(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int difference = Integer.compare(part(a, i), part(b, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    /** The number a version part starts with; 0 for a missing part. */
    private static int part(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
