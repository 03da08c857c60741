// Part of the backend stand-in: the app's upkeep. The SIP servers (each a stand-in that answers a SIP OPTIONS
// datagram on its UDP port while it runs; the app times that answer to pick one) and their list
// (apis/app/sip_server_list), the API servers with the place each stands (the SMS check hands both lists to
// the app), the device details the app reports after an update (apis/app/device_info_update), and the numbers
// users report as spam (apis/app/spam_report).
package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class UpkeepApi implements BackendServer.Module {

    /** A SIP server of the service; it answers on its port while it runs. */
    public static class SipServer {
        public final String domain;
        public final int port;
        public final double priority;
        private DatagramSocket socket;

        SipServer(String domain, int port, double priority) {
            this.domain = domain;
            this.port = port;
            this.priority = priority;
        }

        /** Answers OPTIONS with 200 OK, carrying the request's Via, From, Call-ID and CSeq back. */
        public synchronized void start() throws SocketException {
            if (socket != null) {
                return;
            }
            DatagramSocket listening = new DatagramSocket(port, InetAddress.getLoopbackAddress());
            socket = listening;
            Thread answering = new Thread(() -> {
                byte[] buffer = new byte[2048];
                while (!listening.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        listening.receive(packet);
                        String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\r\n");
                        if (!lines[0].startsWith("OPTIONS ")) {
                            continue;
                        }
                        StringBuilder reply = new StringBuilder("SIP/2.0 200 OK\r\n");
                        for (String line : lines) {
                            String name = line.toLowerCase();
                            if (name.startsWith("via:") || name.startsWith("from:") || name.startsWith("call-id:") || name.startsWith("cseq:")) {
                                reply.append(line).append("\r\n");
                            }
                        }
                        byte[] out = reply.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
                        listening.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }, "sip-" + domain + ":" + port);
            answering.setDaemon(true);
            answering.start();
        }

        /** The server stops answering. */
        public synchronized void stop() {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    /** The SIP servers the service lists, in order. */
    public static final List<SipServer> sipServers = new CopyOnWriteArrayList<>();
    /** The API servers besides the main one, each with its domain, lat and lng; none unless listed. */
    public static final List<Map<String, Object>> apiServers = new CopyOnWriteArrayList<>();
    /** The spam reports, oldest first: the reporter's phone and the posted phone, type and sim_country. */
    public static final List<Map<String, Object>> spamReports = new CopyOnWriteArrayList<>();

    /** Lists a SIP server of the service; it answers once started. */
    public static SipServer addSipServer(String domain, int port, double priority) {
        SipServer server = new SipServer(domain, port, priority);
        sipServers.add(server);
        return server;
    }

    /** The SIP servers as the app reads them: domain, port and priority. */
    static List<Object> sipServerRows() {
        List<Object> rows = new ArrayList<>();
        for (SipServer sip : sipServers) {
            rows.add(obj("domain", sip.domain, "port", sip.port, "priority", sip.priority));
        }
        return rows;
    }

    /** Adds the server lists to the row the SMS check hands the app; the API servers only when listed. */
    static Map<String, Object> withServers(Map<String, Object> row) {
        row.put("sip_servers", sipServerRows());
        if (!apiServers.isEmpty()) {
            row.put("api_servers", new ArrayList<>(apiServers));
        }
        return row;
    }

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        try {
            addSipServer(store.sipDomain, 6030, 1.0).start();
        } catch (SocketException e) {
            System.err.println("SIP server stand-in not answering: " + e);
        }
        server.route("apis/app/sip_server_list", request -> {
            if (request.user() == null) {
                return result(4003);
            }
            return ok(obj("sip_servers", sipServerRows()));
        });
        server.route("apis/app/device_info_update", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            user.device.putAll(request.params);
            return result(1000);
        });
        server.route("apis/app/spam_report", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            spamReports.add(obj("reporter", user.phone, "phone", request.get("phone", ""), "type", request.get("type", ""),
                    "sim_country", request.get("sim_country", "")));
            return result(1000);
        });
    }
}
