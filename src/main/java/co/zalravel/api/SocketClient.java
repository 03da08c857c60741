/*
 * Keeps one persistent TCP connection to a fixed host and port for a line-based protocol, with the
 * socket, reader and writer held in static fields that several threads share. The first run() on a
 * registered device starts two threads and then connects: a sender that drains sendQueue to the
 * writer, and a monitor that reacts to control words in receiveQueue. Each successful connect
 * sends a REG line with the stored phone number and starts a ReaderThread that posts every
 * received line to handler. When a connection ends or fails, CONNECT_FIN is queued after a backoff
 * delay, and the monitor reconnects.
 */
package co.zalravel.api;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SocketClient extends Thread {
    private final static String TAG = SocketClient.class.getSimpleName();
    /**
     * The current connection. Null means there is none, which makes the sender and the monitor
     * call connect().
     */
    private static Socket socket;
    /**
     * Holds the replaced socket while reconnect2 closes it.
     */
    private static Socket oldSocket;
    /**
     * Set after the first start on a registered device; after that, run() on any new SocketClient
     * does nothing.
     */
    public static SocketClient instance = null;
    private static SenderThread senderThread = null;
    private static BufferedWriter writer;
    private static BufferedReader reader;
    private static ConnectionMonitor receiverThread = null;
    /**
     * Doubles on each failed connect up to 1024 and returns to 1 after a successful one.
     */
    private static int retryDelay = 1;  // 재접속 지연 시간 (초)
    private static long lastConnectTime;
    /**
     * Counts connections that ended within 5 s of connecting, inside a 60 s window that begins at
     * raceWindowStart; starts at 1.
     */
    private static int raceCount = 1;
    private static long raceWindowStart;
    /**
     * Each queue holds at most 100 strings, and add() throws IllegalStateException when it is
     * full.
     */
    public static ArrayBlockingQueue<String> sendQueue = new ArrayBlockingQueue<String>(100);
    public static ArrayBlockingQueue<String> receiveQueue = new ArrayBlockingQueue<>(100);

    /**
     * Bound to the looper of the thread that loads this class. Only the first line of each message
     * is read, split on spaces, and only three-token lines are acted on. "PING / B/1.0" gives the
     * tokens PING, / and B/1.0 and is answered with PONG, and a status line whose second token is
     * 401 closes the connection. The other recognized words take no action.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String recv = (String) msg.obj;
            if (recv != null && !"".equals(recv.trim())) {
                Log.d(TAG, "recv : " + recv);

                String[] recvs = recv.split("\\n");
                String[] splits = recvs[0].split(" ");
                if (splits.length == 3) {
                    if ("B/1.0".equals(splits[0])) {
                        if ("401".equals(splits[1])) {
                            closeConnection();
                        } else if ("404".equals(splits[1])) {
                        } else if ("200".equals(splits[1])) {
                        } else {
                        }
                    } else if ("PING".equals(splits[0])) {
                        send("B/1.0 110 PONG");
                    } else if ("REFRESH".equals(splits[0])) {
                    } else if ("READY".equals(splits[0])) {
                    } else if ("BUSY".equals(splits[0])) {
                    } else if ("NOTUSE".equals(splits[0])) {
                    } else if ("CHANGE_TO_PSTN".equals(splits[0])) {
                    } else if ("READY_TO_PSTN".equals(splits[0])) {
                    } else if ("CANNOT_PSTN".equals(splits[0])) {
                    } else if ("CHANGE_TO_SIP".equals(splits[0])) {
                    } else if ("READY_TO_SIP".equals(splits[0])) {
                    } else if ("CANNOT_SIP".equals(splits[0])) {
                    } else {
                    }
                } else {
                    // Lines that do not split into exactly three tokens are shown as a toast.
                    Toast.makeText(BridgeApplication.getInstance(), recv, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    @Override
    public void run() {
        super.run();
        // Only the first start on a registered device sets up the threads. instance is set only
        // after connect() returns, which may include a backoff sleep.
        if (SpUtils.getBoolean2("is_registered") && instance == null) {
            senderThread = new SenderThread();
            senderThread.start();
            receiverThread = new ConnectionMonitor();
            receiverThread.start();
            connect();

            instance = this;
        }
    }

    /**
     * Queues the string and returns at once; SenderThread writes it once a socket is connected.
     */
    public static void send(String str) {
        sendQueue.add(str);
    }

    public static void ping() {
        send("PING / B/1.0");
    }

    /**
     * Runs on its own thread. It skips when a socket exists and a connect happened within the last
     * 1.5 s, but a skip still refreshes lastConnectTime, so repeated calls keep deferring. Calls
     * at 0 s, 1.0 s and 2.0 s after a connect all skip, because each gap is under 1.5 s.
     */
    public static void reconnect2() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (SystemClock.elapsedRealtime() - lastConnectTime > 1500
                        || socket == null) {
                    Log.d(TAG, "reconnect() : reconnecting...");
                    lastConnectTime = SystemClock.elapsedRealtime();
                    if (socket != null) {
                        Log.d(TAG, "closing old socket");
                        oldSocket = socket;
                        // The static field is cleared before the old socket is closed, so the old
                        // ReaderThread's cleanup sees that its socket is no longer current.
                        socket = null;
                        // The new client starts threads only if instance is still null.
                        SocketClient client = new SocketClient();
                        client.start();
                        try {
                            oldSocket.close();
                            oldSocket = null;
                        } catch (Exception e) {
                            Log.e(TAG, e
                                    + " in reconnect, closing socket_to_close");
                            e.printStackTrace();
                        }
                    } else {
                        SocketClient client = new SocketClient();
                        client.start();
                    }
                } else {
                    Log.d(TAG, "reconnect() : skip...");
                    lastConnectTime = SystemClock.elapsedRealtime();
                }
            }
        }.start();
    }

    /**
     * Runs on the calling thread and blocks. It closes any current socket, opens a new one and
     * writes a REG line with the stored phone number.
     */
    public static void connect() {
        try {
            if (socket != null) {
                Log.d(TAG, "closing old socket");
                socket.close();
            }
            String ip = "dev01.appservice.example";
            int port = 6040;
            lastConnectTime = SystemClock.elapsedRealtime();
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port));

            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            String prefMSISDN = SpUtils.getString2("registered_phone");
            writer.write("REG " + prefMSISDN + " B/1.0");
            writer.flush();
            // A successful connect resets the backoff.
            retryDelay = 1;

            // One ReaderThread per connection, and each captures this socket.
            new ReaderThread().start();
        } catch (IOException e) {
            Log.e(TAG, e + " in reconn");
            // The delay doubles per failure to 2, 4, 8 and so on seconds, and stays at 1024 from
            // the tenth consecutive failure on.
            retryDelay = retryDelay * 2;
            if (retryDelay > 1024) retryDelay = 1024;
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                Log.d(TAG, "retry within " + retryDelay + " second...");
                // The caller's thread sleeps through the whole delay, so a sender or monitor that
                // called connect() is paused as well.
                Thread.sleep(retryDelay * 1000);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // With the socket now null, the monitor answers this word by connecting again, as long
            // as the network is up.
            receiveQueue.add("CONNECT_FIN");
        } catch (Exception e) {
            Log.e(TAG, e + " in reconn");
            e.printStackTrace();
        }
    }


    /**
     * Closes and clears the current socket. Its ReaderThread then ends, and that thread's cleanup
     * still queues CONNECT_FIN after the backoff.
     */
    public static void closeConnection() {
        Log.d(TAG, "closeConn");
        try {
            socket.close();
            socket = null;
        } catch (Exception e) {
            Log.e(TAG, e + " in closeConn");
            e.printStackTrace();
        }
    }

    static class ReaderThread extends Thread {
        /**
         * Captured at construction, so cleanup closes this thread's own connection even after the
         * static field has moved on.
         */
        private final Socket mySocket = socket;

        @Override
        public void run() {
            super.run();
            try {
                String recv = "";
                String tmp = "";
                // Blocks until the server closes the stream or the socket is closed.
                while ((tmp = reader.readLine()) != null) {
                    recv = tmp;
                    Message message = Message.obtain(handler, 0, 0, 0, recv);
                    handler.sendMessage(message);
                }
                // A connection that ended less than 5 s after the last connect counts toward
                // raceCount. A window older than 60 s is reset first, and the first count opens a
                // new window.
                if (SystemClock.elapsedRealtime() - lastConnectTime < 5000) {
                    if (SystemClock.elapsedRealtime() - raceWindowStart > 60000) {
                        raceCount = 1;
                        raceWindowStart = 0;
                    }
                    if (raceCount == 1) {
                        raceWindowStart = SystemClock.elapsedRealtime();
                    }
                    raceCount++;
                    Log.d(TAG, "race count ++");
                }
                Log.d(TAG, "run finished");
            } catch (ConnectException e) {
                Log.e(TAG, e + " in run");
                retryDelay = retryDelay * 2;
                if (retryDelay > 1024) retryDelay = 1024;
            } catch (SocketException e) {
                Log.d(TAG, "socket exception");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, e + " in run");
                e.printStackTrace();
            } finally {
                try {
                    mySocket.close();
                    // If a newer socket has already replaced this one, that socket's own
                    // ReaderThread handles retries, so this thread returns.
                    if (socket == mySocket) {
                        socket = null;
                    } else if (socket != null) {
                        return;
                    }
                    // Stops retrying after too many quick drops. raceCount starts at 1 and reaches
                    // 11 on the tenth drop within 5 s of connecting inside one minute, so that
                    // drop ends the loop and resets the counters.
                    if (raceCount > 10 && SystemClock.elapsedRealtime() - raceWindowStart < 60000) {
                        Log.d(TAG, "race condition detected");
                        raceCount = 1;
                        raceWindowStart = 0;
                        return;
                    } else {
                        Log.d(TAG, "retry within " + retryDelay + " second...");
                        // Otherwise it waits out the current backoff, then queues CONNECT_FIN for
                        // the monitor.
                        Thread.sleep(retryDelay * 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                receiveQueue.add("CONNECT_FIN");
            }
        }
    }

    /**
     * Inner class, so it is created through a SocketClient instance in run().
     */
    class SenderThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                while (true) {
                    // Waits up to 604800 s, which is seven days, for a message. A timeout yields
                    // null, which is skipped after the connect check.
                    String msg = sendQueue.poll(604800L, TimeUnit.SECONDS);
                    if (socket == null) {
                        // Connects on this thread, which may then sleep through a backoff.
                        connect();
                    }
                    Log.d(TAG, "send : " + msg);
                    if (msg != null) {
                        // Waits in 100 ms steps until a socket exists and reports connected, for
                        // as long as there is none.
                        while (true) {
                            if (socket != null) {
                                if (socket.isConnected()) {
                                    break;
                                }
                            }
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                        }
                        try {
                            writer.write(msg);
                            writer.flush();
                        } catch (IOException e) {
                            // On a write failure the message is logged and not queued again.
                            Socket current = socket;
                            Log.d(TAG, e + " in Sender, connected : "
                                    + (current != null && current.isConnected()));
                        }
                    }
                }
            } catch (InterruptedException e) {
                Log.d(TAG, e + " in Sender");
            } catch (Exception e) {
                Log.d(TAG, e + " in Sender");
                e.printStackTrace();
            }
            Log.d(TAG, "Sender finished");
        }
    }

    /**
     * Inner class that reacts to the control words in receiveQueue, namely CONNECT_FIN, NET_CHANGE
     * and RECONNECT, and to a poll timeout.
     */
    class ConnectionMonitor extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                while (true) {
                    // 3000 s timeout. A null result means nothing arrived in that time, and with a
                    // socket open it triggers a ping.
                    String msg = receiveQueue.poll(3000, TimeUnit.SECONDS);
                    Log.d(TAG, "ContConn received : " + msg + ", socket : " + socket);
                    if (TelephonyAudioHelper.isNetworkConnected()) {
                        // With no socket, any word or a timeout leads to connect().
                        if (socket == null) {
                            connect();
                        } else {
                            if ("NET_CHANGE".equals(msg)) {
                                // A network change reconnects only on Wi-Fi and only more than 5 s
                                // after the last connect.
                                if (TelephonyAudioHelper.isWifiConnected() && lastConnectTime + 5000 < SystemClock.elapsedRealtime()) {
                                    connect();
                                }
                            } else if ("CONNECT_FIN".equals(msg)) {
                                // Skipped within 1 s of the last connect, so a CONNECT_FIN that
                                // arrives just after a fresh connection does not replace it.
                                if (lastConnectTime + 1000 < SystemClock.elapsedRealtime()) {
                                    connect();
                                }
                            } else if ("RECONNECT".equals(msg)) {
                                connect();
                            } else if (msg == null) {
                                ping();
                            }
                        }
                    } else if (socket != null) {
                        // Without network an open socket is closed, and nothing reconnects until a
                        // word or a timeout arrives while the network is up.
                        closeConnection();
                    }
                }
            } catch (InterruptedException e) {
                Log.d(TAG, e + " in ContConn");
            } catch (Exception e) {
                Log.d(TAG, e + " in ContConn");
                e.printStackTrace();
            }
            Log.d(TAG, "ContConn finished");
        }
    }
}
