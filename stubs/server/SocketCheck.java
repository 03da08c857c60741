// Stand-in for the app's TCP presence server (dev01.appservice.example:6040), part of the backend stand-in:
// registers a number with "REG <msisdn> B/1.0", answers "PING / B/1.0" with "B/1.0 200 OK" and remembers
// which numbers are connected and how often each pinged.
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SocketCheck {
    public static final int PORT = 6040;
    /** The numbers registered on an open connection. */
    public static final Set<String> connected = ConcurrentHashMap.newKeySet();
    /** How many pings came on a connection, by the number registered on it. */
    public static final Map<String, Integer> pings = new ConcurrentHashMap<>();

    static void listen() {
        final ServerSocket server;
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            System.err.println("socket check not listening: " + e);
            return;
        }
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> talk(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "socket-check");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The app writes commands without line ends, so each read is taken as one command. */
    private static void talk(Socket socket) {
        String number = null;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                for (String command : new String(buffer, 0, n, StandardCharsets.UTF_8).split("\n")) {
                    String[] parts = command.trim().split(" ");
                    String reply;
                    if (parts.length == 3 && "REG".equals(parts[0])) {
                        number = parts[1];
                        connected.add(number);
                        reply = Store.get().byPhone(number) == null ? "B/1.0 404 NOTFOUND" : "B/1.0 200 OK";
                    } else if (parts.length == 3 && "PING".equals(parts[0])) {
                        if (number != null) {
                            pings.merge(number, 1, Integer::sum);
                        }
                        reply = "B/1.0 200 OK";
                    } else {
                        continue;
                    }
                    out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (number != null) {
                connected.remove(number);
            }
        }
    }
}
