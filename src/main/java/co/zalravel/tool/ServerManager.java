/*
 * Chooses the API server and keeps the SIP server list with measured round-trip times. An API host
 * is scored by sending an HTTP ping over a raw port-80 socket and expecting a body that starts
 * with "pong". The chosen host goes to preferences and to the application's value store. The SIP
 * list lives both in the application value "sip_server_list" and in preferences. updateSipServers
 * and mergeSipServers store each address twice, once per wifi state, carry over earlier results,
 * save, and then start background UDP pings that write their scores into those same objects.
 * pingAndSelectApiServer and the SIP pings score a host as the mean of its two fastest of three
 * tries, with 9999 as the failure value.
 */
package co.zalravel.tool;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.RandomChatManager;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager {
    public static final String TAG = ServerManager.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();
    public static Type sipServerListType = new TypeToken<List<SipServer>>(){}.getType();

    /**
     * Posts callbacks and toasts from worker threads onto the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Gson gson = new Gson();

    /**
     * Runs the same selection as pingAndSelectApiServer, with no completion callback.
     */
    public static void pingApiServers(String[] servers) {
        pingAndSelectApiServer(servers, null);
    }

    /**
     * Returns at once after storing the list as JSON under "api_server_list", and does the pinging
     * on a background thread. Each host gets its own thread. The coordinating thread joins them
     * all, writes the result, and only then posts onServerAvailable to the main thread, so the
     * callback sees "api_server" already set.
     */
    public static void pingAndSelectApiServer(String[] servers, Runnable onServerAvailable) {
        if (TelephonyAudioHelper.isNetworkConnected()&&servers!=null&&servers.length!=0) {
            SpUtils.putString2("api_server_list", gson.toJson(servers));

            final String[] hosts = servers;

            new Thread(){
                @Override
                public void run() {
                    Thread[] threads = new Thread[hosts.length];
                    // One score per host, written by that host's thread at its own index and read
                    // only after every join, so the array needs no locking.
                    final double[] sumTime = new double[hosts.length];
                    for (int i = 0; i < hosts.length; i++) {
                        final String host = hosts[i];

                        final int index = i;
                        threads[i] =  new Thread () {
                            @Override
                            public void run() {
                                try {
                                    int size = 1024;
                                    byte[] out = new byte[size];

                                    long sum = 0;
                                    long max = -1;
                                    // Three timed requests, each on a new connection, so the
                                    // connection setup is part of every measured interval.
                                    for (int i = 0; i < 3; i++) {
                                        long start = SystemClock.elapsedRealtime();

                                        Socket socket = new Socket(InetAddress.getByName(host), 80);
                                        try {
                                        BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
                                        BufferedInputStream input = new BufferedInputStream(socket.getInputStream());

                                        String p =  "GET /apis/info/ping HTTP/1.0\r\n" +
                                                "Host: " + host + "\r\n\r\n";
                                        output.write( p.getBytes() );
                                        output.flush();

                                        // A single read of at most 1024 bytes. The body is
                                        // whatever follows the first blank line, and only its
                                        // first four characters are compared. A reply whose body
                                        // does not arrive within that one read scores as non-pong.
                                        input.read(out);
                                        String[] parts = new String(out).split("\r\n\r\n");
                                        String result = parts.length > 1 && parts[1].length() >= 4 ? parts[1].substring(0,4) : "";

                                        long interval = SystemClock.elapsedRealtime() - start;

                                        // max holds the slowest real elapsed time and is updated
                                        // before a non-pong reply is replaced by 9999, so the 9999
                                        // stays in the sum. Replies of 50, 60 (not pong) and 70 ms
                                        // give (50 + 9999 + 70 - 70) / 2 = 5024.5.
                                        if (max < interval) max = interval;

                                        Log.d(TAG, host + " elapsed : " + interval);

                                        if (!result.equals("pong")) {
                                            Log.d(TAG, host + " result : " + result);
                                            interval = 9999;
                                        }

                                        sum += interval;

                                        } finally {
                                            socket.close();
                                        }
                                    }


                                    // Drops the slowest measured try and averages the other two:
                                    // 120, 80 and 100 ms give (300 - 120) / 2 = 90.
                                    sumTime[index] = (sum - max) / 2.0;
                                } catch (IOException ioException) {
                                    ioException.printStackTrace();
                                    sumTime[index] = 9999;
                                }
                            }
                        };
                        threads[i].start();
                    }

                    for (int i = 0; i < threads.length; i++) {
                        try {
                            threads[i].join();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Picks the lowest score. The strict comparison keeps the earliest host on
                    // ties, so with every host at 9999 the first host is picked.
                    int imin = 0;
                    for (int i = 0; i < sumTime.length; i++) {
                        if (sumTime[i] < sumTime[imin]) imin = i;
                        Log.d(TAG, hosts[i] + " ping : " + sumTime[i]);
                    }



                    Log.d(TAG, "min ping server : " + hosts[imin] + ", ping : " + sumTime[imin] + " ms");

                    // A best score under 2000 ms wins. Otherwise AppUtils.getApiServer() is stored
                    // instead, so both keys are written on every run that reaches this point.
                    if (sumTime[imin] < 2000) {
                        SpUtils.putString2("nearest_api_server", hosts[imin]);
                        app.putValue("api_server", hosts[imin]);
                    }
                    else {
                        String apiServer = AppUtils.getApiServer();
                        SpUtils.putString2("nearest_api_server", apiServer);
                        app.putValue("api_server", apiServer);
                    }

                    if (onServerAvailable != null) {
                        mainHandler.post(onServerAvailable);
                    }
                }
            }.start();
        }
    }

    /**
     * Re-measures one host on a background thread with two tries and keeps the fastest, a non-pong
     * reply counting as 9999. Only a best time under 300 ms is stored, and only as
     * "nearest_api_server"; the application's "api_server" value is not changed. An IOException on
     * either try ends the run without storing anything.
     */
    public static void fixApiServerByMinPing(String server) {
        Log.d(TAG, "fixApiServerByMinPing start");
        if (TelephonyAudioHelper.isNetworkConnected() && !StringUtils.isEmptyOrNull(server)) {
            final String host = server;
            new Thread(){
                @Override
                public void run() {
                    try {
                        byte[] out = new byte[1024];
                        long min = 9999;
                        for (int i = 0; i < 2; i++) {
                            long start = SystemClock.elapsedRealtime();

                            Socket socket = new Socket(InetAddress.getByName(host), 80);
                            try {
                            BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
                            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());

                            String p =  "GET /apis/info/ping HTTP/1.0\r\n" +
                                    "Host: " + host + "\r\n\r\n";
                            output.write( p.getBytes() );
                            output.flush();

                            input.read(out);
                            String[] parts = new String(out).split("\r\n\r\n");
                            String result = parts.length > 1 && parts[1].length() >= 4 ? parts[1].substring(0,4) : "";

                            long interval = SystemClock.elapsedRealtime() - start;

                            Log.d(TAG, host + " elapsed : " + interval);

                            if (!result.equals("pong")) {
                                Log.d(TAG, host + " result : " + result);
                                interval = 9999;
                            }

                            if (min > interval) min = interval;

                            } finally {
                                socket.close();
                            }
                        }

                        if (min < 300L) {
                            SpUtils.putString2("nearest_api_server", host);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * How long, in milliseconds, a reachable SIP server's ping stays fresh; pingSipServers adds it
     * to lastPingTime. Without a stored value it is 432000000 ms, which is five days.
     */
    public static long getSipPingExpire() {
        return SpUtils.getLongOrDefault("sip_ping_expire", 432000000L);
    }

    /**
     * Looks in the application's memory first, then parses the preference copy and caches the
     * result in memory. When neither holds a list it returns null, and for a registered user it
     * also posts an error log that includes the stored raw string.
     */
    public static List<SipServer> getSipServerList() {
        List<SipServer> sipServerList = (List<SipServer>) app.getValue("sip_server_list");

        if (sipServerList == null && SpUtils.contains2("sip_server_list")) {
            sipServerList = parseSipServerList(SpUtils.getString2("sip_server_list"));
            app.putValue("sip_server_list", sipServerList);
        }

        if (sipServerList == null && SpUtils.getBoolean2("is_registered")) {
            Map<String, String> params = new HashMap<>();
            params.put("phone", SpUtils.getString2("registered_phone"));
            params.put("app_ver", app.getAppVersion());
            params.put("log", "getSipServerList returns null");
            params.put("log_detail", "SPUtils.get(SIP_SERVER_LIST) : " + SpUtils.getString2("sip_server_list"));

            ApiClient.postLog(app.getString(R.string.error_log), params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        responseObject.getInt("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return sipServerList;
    }

    /**
     * Reads a JSON array of server objects through SipServer.fromJson. Null input gives null.
     * Malformed JSON stops the parse and returns the servers read before the error, which may be
     * an empty list.
     */
    public static List<SipServer> parseSipServerList(String sipServersJson) {
        if (sipServersJson == null) {
            return null;
        } else {
            List<SipServer> sipServerList = new ArrayList<SipServer>();
            try {
                JSONArray sipServersArray = new JSONArray(sipServersJson);
                for (int i = 0; i < sipServersArray.length(); i++) {
                    SipServer sipServer = SipServer.fromJson(sipServersArray.getJSONObject(i));
                    sipServerList.add(sipServer);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sipServerList;
        }
    }

    /**
     * Writes every field under toFullMap's short keys, so parseSipServerList can restore the full
     * state, including wifi and lastPingTime.
     */
    public static String serializeSipServers(List<SipServer> list) {
        List<Object> arrays = new ArrayList<>();
        for (SipServer server : list) {
            arrays.add(server.toFullMap());
        }

        return gson.toJson(arrays);
    }

    /**
     * Keeps only servers measured on the current network type that have a usable ping, and sends
     * just domain, port and ping under the short keys. It iterates the list directly, so it
     * requires getSipServerList not to return null.
     */
    public static String getAvailableSipServersJson() {
        List<SipServer> sipServerList = getSipServerList();
        Log.d(TAG, "list : " + sipServerList);
        List<Map> sipServerArray = new ArrayList<Map>();

        for (SipServer sipServer : sipServerList) {
            if (sipServer.wifi == TelephonyAudioHelper.isWifiConnected()
                    && sipServer.isReachable()) {
                sipServerArray.add(sipServer.toMap());

            }
        }

        return gson.toJson(sipServerArray);
    }

    /**
     * Uses the long key names domain and ping, unlike the short keys of toMap, and passes the JSON
     * to RandomChatManager.
     */
    public static void reportSipServers(List<SipServer> serverList) {
        List<Map> sipServerArray = new ArrayList<>();

        for (SipServer sipServer : serverList) {
            sipServerArray.add(sipServer.toDomainPingMap());
        }

        RandomChatManager.getInstance().setSipParam(gson.toJson(sipServerArray));
    }

    /**
     * Applies the same filter as getAvailableSipServersJson but returns the server objects
     * themselves, which a running pingSipServers round can still update.
     */
    public static List<SipServer> getAvailableSipServers() {
        List<SipServer> sipServerList = getSipServerList();
        List<SipServer> list = new ArrayList<>();

        for (SipServer sipServer : sipServerList) {
            if (sipServer.wifi == TelephonyAudioHelper.isWifiConnected()
                    && sipServer.isReachable()) {

                list.add(sipServer);
            }
        }

        return list;
    }

    /**
     * Being static synchronized, it takes the ServerManager class lock that pingSipServers also
     * holds for its identity check. Memory is replaced first, then the preference copy is
     * committed.
     */
    public static synchronized void saveSipServerList(List<SipServer> sipServerList) {
        app.putValue("sip_server_list", sipServerList);
        SpUtils.putString2("sip_server_list", serializeSipServers(sipServerList));
    }

    /**
     * Does nothing when offline. Otherwise a background thread pings, in parallel, the stale
     * servers of the current network type and saves the list once all of them finish.
     */
    public static void pingSipServers() {
        if (TelephonyAudioHelper.isNetworkConnected()) {
            new Thread() {
                @Override
                public void run() {
                    // Servers are pinged in place on this list and then saved back, unless a newer
                    // list has replaced it meanwhile. threads[i]
                    // stays null for skipped servers.
                    final List<SipServer> list = getSipServerList();
                    if (list != null) {
                        long expire = getSipPingExpire();
                        final long now = System.currentTimeMillis();
                        Thread[] threads = new Thread[list.size()];
                        // The network type is read once per round; servers of the other type keep
                        // their old ping.
                        boolean isWifi = TelephonyAudioHelper.isWifiConnected();

                        for (int i = 0; i < list.size(); i++) {
                            SipServer server = list.get(i);
                            if (server.wifi == isWifi) {
                                final SipServer finalServer = server;
                                // A reachable server is pinged again after getSipPingExpire() ms,
                                // any other after 5 * 60 * 1000 = 300000 ms. Entries with
                                // lastPingTime 0 always qualify.
                                if (server.lastPingTime + (server.isReachable() ? expire : 5 * 60 * 1000) < System.currentTimeMillis()) {
                                    threads[i] = new Thread() {
                                        @Override
                                        public void run() {
                                            // Three concurrent UDP probes, each waiting up to 3000
                                            // ms. Each probe writes only its own slot of
                                            // timesArray, which is read after join.
                                            Thread[] threads = new Thread[3];
                                            final long[] timesArray = new long[3];

                                            for (int i = 0; i < threads.length; i++) {
                                                final int finalI = i;
                                                threads[i] = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        timesArray[finalI] = finalServer.pingUdp(3000);
                                                    }
                                                };
                                                threads[i].start();
                                            }

                                            long sum = 0;
                                            long max = 0;
                                            for (int i = 0; i < threads.length; i++) {
                                                try {
                                                    threads[i].join();
                                                    // pingUdp returns its delay, 3000, on timeout or
                                                    // error, and that is scored as 9999. Then the
                                                    // maximum is dropped and the rest halved: 40, 60 and
                                                    // a timeout give (40 + 60 + 9999 - 9999) / 2 = 50.
                                                    // Only when all three fail is the result exactly
                                                    // 9999, which isReachable rejects. A result of 40
                                                    // with two timeouts gives 5019.5 and still counts as
                                                    // reachable.
                                                    long timeInterval = timesArray[i] == 3000 ? 9999 : timesArray[i];
                                                    sum += timeInterval;
                                                    if (max < timeInterval) {
                                                        max = timeInterval;
                                                    }
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                    sum += 9999;
                                                    max = 9999;
                                                }
                                            }

                                            // now was taken once before any server's thread
                                            // started, so every server pinged in this round gets
                                            // the same lastPingTime.
                                            finalServer.ping = (sum - max) / 2.0;
                                            finalServer.lastPingTime = now;

                                            Log.d(TAG, finalServer + " ping : " + finalServer.ping + " ms, wifi : " + finalServer.wifi);

                                            // Debug builds also show the result as a toast, posted
                                            // to the main thread.
                                            if (app.isDebugBuild()) {
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(app, finalServer + " ping : " + finalServer.ping + " ms, wifi : " + finalServer.wifi, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    };
                                    threads[i].start();
                                }
                            }
                        }

                        for (int i = 0; i < threads.length; i++) {
                            try {
                                if (threads[i] != null) threads[i].join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Holding the class lock makes the check and the save a single step with
                        // respect to saveSipServerList. A list stored meanwhile by
                        // updateSipServers or mergeSipServers therefore cannot be overwritten by
                        // this older one.
                        synchronized (ServerManager.class) {
                            if (app.getValue("sip_server_list") == list) saveSipServerList(list);
                        }

                        Log.d(TAG, "doSipPing complete");
                    }
                }
            }.start();
        }
    }

    /**
     * Measures given domains without touching the stored list, and requires domains to be
     * non-null. Each domain becomes a SipServer on the default port 6030, is probed three times
     * over UDP and scored as in pingSipServers. The whole set goes to reportSipServers after every
     * thread has joined.
     */
    public static void pingDomains(final List<String> domains) {
        new Thread() {
            @Override
            public void run() {
                List<SipServer> list = new ArrayList<SipServer>();
                int length = domains.size();
                for (int i = 0; i < length; i++) {
                    SipServer sipServer = new SipServer(domains.get(i));
                    list.add(sipServer);
                }

                Thread[] threads = new Thread[list.size()];

                for (int i = 0; i < list.size(); i++) {
                    final SipServer sipServer = list.get(i);
                    Log.d(TAG, "Ping. Server: " + sipServer.domain);
                    threads[i] = new Thread() {
                        @Override
                        public void run() {
                            Thread[] threads = new Thread[3];
                            final long[] timesArray = new long[3];

                            for (int i = 0; i < threads.length; i++) {
                                final int finalI = i;
                                threads[i] = new Thread() {
                                    @Override
                                    public void run() {
                                        timesArray[finalI] = sipServer.pingUdp(3000);
                                    }
                                };
                                threads[i].start();
                            }

                            long sum = 0;
                            long max = 0;
                            for (int i = 0; i < threads.length; i++) {
                                try {
                                    threads[i].join();
                                    long timeInterval = timesArray[i] == 3000 ? 9999 : timesArray[i];
                                    sum += timeInterval;
                                    if (max < timeInterval) {
                                        max = timeInterval;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    sum += 9999;
                                    max = 9999;
                                }
                            }

                            // lastPingTime stays 0 here, and these objects are not saved.
                            sipServer.ping = (sum - max) / 2.0;

                            Log.d(TAG, "ping: " + sipServer.ping);
                        }
                    };
                    threads[i].start();
                }

                for (int i = 0; i < list.size(); i++) {
                    try {
                        if (threads[i] != null) threads[i].join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                reportSipServers(list);
            }
        }.start();
    }


    /**
     * Rebuilds the list from the API's JSON array, adding each entry twice, as a wifi and a
     * non-wifi server. Port defaults to 6030 and priority to 2.0; ping starts unset and
     * lastPingTime at 0. A JSONException, such as an entry without "domain", aborts the update
     * before anything is saved.
     */
    public static void updateSipServers(JSONArray sipServerArray) {
        List<SipServer> oldSipServerList = getSipServerList();
        List<SipServer> sipServerList = new ArrayList<>();

        try {
            for (int i = 0; i < sipServerArray.length(); i++) {
                JSONObject sipServer = sipServerArray.getJSONObject(i);

                sipServerList.add(new SipServer(
                        sipServer.getString("domain"),
                        sipServer.optInt("port", 6030),
                        SipServer.DEFAULT_PING,
                        sipServer.optDouble("priority", 2.0),
                        true,
                        0));

                sipServerList.add(new SipServer(
                        sipServer.getString("domain"),
                        sipServer.optInt("port", 6030),
                        SipServer.DEFAULT_PING,
                        sipServer.optDouble("priority", 2.0),
                        false,
                        0));
            }

            // Carries over ping and lastPingTime from the old list through equals, which matches
            // domain, port and wifi, so a server whose port changed starts unmeasured. Matched
            // servers keep their old lastPingTime, so pingSipServers probes only those whose
            // result has gone stale.
            if (oldSipServerList != null) {
                for (SipServer server : sipServerList) {
                    int oldIndex = oldSipServerList.indexOf(server);
                    if (oldIndex != -1) {
                        SipServer oldServer = oldSipServerList.get(oldIndex);
                        server.ping = oldServer.ping;
                        server.lastPingTime = oldServer.lastPingTime;
                    }
                }
            }

            // Saved before pinging, because pingSipServers reads the list back through
            // getSipServerList and stores its results only if that same list is still in memory.
            saveSipServerList(sipServerList);
            pingSipServers();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same rebuild as updateSipServers, but from server objects. Domain, port and
     * priority come from each received server, while its wifi flag, ping and lastPingTime are
     * replaced. Each address is again added once per network type.
     */
    public static void mergeSipServers(List<SipServer> receivedSipServerList) {
        List<SipServer> oldSipServerList = getSipServerList();
        List<SipServer> sipServerList = new ArrayList<>();

        for (int i = 0; i < receivedSipServerList.size(); i++) {
            SipServer sipServer = receivedSipServerList.get(i);
            sipServerList.add(new SipServer(
                    sipServer.domain,
                    sipServer.port,
                    SipServer.DEFAULT_PING,
                    sipServer.priority,
                    true,
                    0));

            sipServerList.add(new SipServer(
                    sipServer.domain,
                    sipServer.port,
                    SipServer.DEFAULT_PING,
                    sipServer.priority,
                    false,
                    0));
        }

        if (oldSipServerList != null) {
            for (SipServer server : sipServerList) {
                int oldIndex = oldSipServerList.indexOf(server);
                if (oldIndex != -1) {
                    SipServer oldServer = oldSipServerList.get(oldIndex);
                    server.ping = oldServer.ping;
                    server.lastPingTime = oldServer.lastPingTime;
                }
            }
        }

        saveSipServerList(sipServerList);
        pingSipServers();
    }

    /**
     * Requests a fresh list and passes its row.sip_servers array to updateSipServers only when
     * result is 1000. Any other result, or a parse error, leaves the stored list as it is.
     */
    public static void resetSipServers() {
        Log.d(TAG, "resetSipServerList");
        ApiClient.postEmpty(app.getString(R.string.sip_server_list), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    int result = responseObject.getInt("result");
                    if (result == 1000) {
                        JSONArray sipServerArray = responseObject.getJSONObject("row").getJSONArray("sip_servers");
                        updateSipServers(sipServerArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One SIP endpoint as measured on one network type. ping holds the score in milliseconds:
     * DEFAULT_PING (-1.0) while unmeasured and 9999 after all tries failed. lastPingTime is a
     * System.currentTimeMillis() value from the last pingSipServers round.
     */
    public static class SipServer {
        public String domain;
        public int port = 6030;
        public double ping = -1.0;
        public static final double DEFAULT_PING = -1.0;
        public double priority = 1.0;
        public boolean wifi = true;
        public long lastPingTime = 0;

        public SipServer(String domain) {
            this.domain = domain;
        }

        public SipServer(
                String domain,
                int port,
                double ping,
                double priority,
                boolean wifi,
                long lastPingTime
        ) {
            this.domain = domain;
            this.port = port;
            this.ping = ping;
            this.priority = priority;
            this.wifi = wifi;
            this.lastPingTime = lastPingTime;
        }

        @Override
        public String toString() {
            return domain + ":" + port;
        }

        /**
         * Two servers are equal when domain:port and the wifi flag match; this is how indexOf
         * pairs old and new entries. isSameAddress ignores the wifi flag.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof SipServer && toString().equals(obj.toString()) && wifi == ((SipServer) obj).wifi;
        }

        public boolean isSameAddress(Object obj) {
            return obj instanceof SipServer && toString().equals(obj.toString());
        }

        /**
         * Each field is read from its short key first, then from its long name, and otherwise set
         * to a default: port 6030, ping DEFAULT_PING, priority 1.0, wifi true, lastPingTime 0. A
         * domain missing under both keys, or a value of the wrong type, makes it return null.
         */
        public static SipServer fromJson(JSONObject sipServerJsonObj) {
            try {
                String domain = sipServerJsonObj.has("d") ?
                        sipServerJsonObj.getString("d") : sipServerJsonObj.getString("domain");

                int port = sipServerJsonObj.has("e") ?
                        sipServerJsonObj.getInt("e") : sipServerJsonObj.has("port") ?
                        sipServerJsonObj.getInt("port") : 6030;

                double ping = sipServerJsonObj.has("a") ?
                        sipServerJsonObj.getDouble("a") : sipServerJsonObj.has("ping") ?
                        sipServerJsonObj.getDouble("ping") : SipServer.DEFAULT_PING;

                double priority = sipServerJsonObj.has("b") ?
                        sipServerJsonObj.getDouble("b") : sipServerJsonObj.has("priority") ?
                        sipServerJsonObj.getDouble("priority") : 1.0;

                boolean wifi = sipServerJsonObj.has("wifi") ? sipServerJsonObj.getBoolean("wifi") : true;

                long lastPingTime = sipServerJsonObj.has("t") ? sipServerJsonObj.getLong("t") : 0;

                return new SipServer(domain, port, ping, priority, wifi, lastPingTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Short form with only domain, port and ping, used by getAvailableSipServersJson.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> result = new HashMap<>();
            result.put("d", domain);
            result.put("e", port);
            result.put("a", ping);

            return result;
        }

        public Map<String, Object> toDomainPingMap() {
            Map<String, Object> result = new HashMap<>();
            result.put("domain", domain);
            result.put("ping", ping);

            return result;
        }

        /**
         * Writes all six fields under the keys fromJson reads, so the two methods round-trip a
         * server.
         */
        public Map<String, Object> toFullMap() {
            Map<String, Object> result = new HashMap<>();
            result.put("d", domain);
            result.put("e", port);
            result.put("a", ping);
            result.put("b", priority);
            result.put("wifi", wifi);
            result.put("t", lastPingTime);

            return result;
        }

        /**
         * Only unmeasured (-1.0) and fully failed (9999.0) are excluded; a partial failure such as
         * 5019.5 still counts as reachable.
         */
        public boolean isReachable() {
            return ping != DEFAULT_PING && ping != 9999.0;
        }

        /**
         * Reachable servers sort before unreachable ones, and among themselves by ascending ping;
         * two unreachable servers compare equal. For pings of 80, 9999 and 40, the order is 40,
         * 80, then the 9999 server.
         */
        public static transient Comparator<SipServer> BY_PING = new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByPing((SipServer) lhs, (SipServer) rhs);
            }

            public int compareByPing(SipServer lhs, SipServer rhs) {
                if (!lhs.isReachable()) {
                    return rhs.isReachable() ? 1 : 0;
                } else if (!rhs.isReachable()) {
                    return -1;
                } else {
                    return Double.compare(lhs.ping, rhs.ping);
                }
            }
        };

        /**
         * Sends one minimal SIP OPTIONS request over UDP from a system-chosen local port. It
         * returns the milliseconds until any datagram comes back, without inspecting the reply.
         * The name lookup happens before the clock starts, so it is not counted. A timeout after
         * delay ms, an unresolved host or any other exception returns delay itself, which the
         * callers treat as failure.
         */
        public long pingUdp(int delay) {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket(0);
                socket.setSoTimeout(delay);

                InetAddress serverAddress = InetAddress.getByName(domain);

                byte[] receiveData = new byte[1024];
                String options = TextUtils.join("\r\n",
                        new String[]{
                                "OPTIONS sip:1 SIP/2.0",
                                "Via: SIP/2.0/UDP 1",
                                "From: <sip:1>",
                                "Call-ID: 1",
                                "Cseq: 1 OPTIONS",
                                "Max-Forwards: 70"
                        }) + "\r\n";
                byte[] sendData = options.getBytes();
                DatagramPacket sendPacket =
                        new DatagramPacket(sendData, sendData.length, serverAddress, port);
                DatagramPacket receivePacket =
                        new DatagramPacket(receiveData, receiveData.length);
                long start = SystemClock.elapsedRealtime();
                socket.send(sendPacket);
                socket.receive(receivePacket);
                long interval = SystemClock.elapsedRealtime() - start;

                socket.close();

                return interval;
            } catch (Exception e) {
                // timeout or failure counts as the full delay
            } finally {
                if (socket != null) socket.close();
            }

            return delay;
        }
    }
}
