package co.zalravel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;

import co.zalravel.AppHost;
import co.zalravel.api.SocketClient;
import co.zalravel.receiver.NetworkReceiver;
import co.zalravel.tool.ServerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SocketCheck;
import server.Store;
import server.UpkeepApi;

@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.startBackend();
    }

    /**
     * The daily ping times the SIP servers again: of the two the app knows, the one that was faster
     * no longer answers, so the one that answers is the one left to call through.
     */
    @Test
    public void theDailyPingPicksTheSipServerThatAnswers() throws Exception {
        Phones.signIn("01030000101", "Hana");
        String domain = Store.get().sipDomain;
        UpkeepApi.addSipServer(domain, 6032, 1.0);
        long sixDaysAgo = System.currentTimeMillis() - 6 * AlarmManager.INTERVAL_DAY;
        List<ServerManager.SipServer> known = new ArrayList<>();
        for (boolean wifi : new boolean[] {true, false}) {
            known.add(new ServerManager.SipServer(domain, 6030, 80, 1.0, wifi, sixDaysAgo));
            known.add(new ServerManager.SipServer(domain, 6032, 20, 1.0, wifi, sixDaysAgo));
        }
        ServerManager.saveSipServerList(known);

        Alarms.fire(NetworkReceiver.class, NetworkReceiver.dailyPingAction);
        assertTrue(host.waitFor(() -> ServerManager.getAvailableSipServers().size() == 1, 10000));
        assertEquals(domain + ":6030", ServerManager.getAvailableSipServers().get(0).toString());
    }

    /** The hourly check pings the presence server over the connection a registered user's app keeps open. */
    @Test
    public void theHourlySocketCheckPingsThePresenceServer() throws Exception {
        Store.User me = Phones.signIn("01030000102", "Hana");
        // as the application starts it when a registered user opens the app
        new SocketClient().start();
        assertTrue(host.waitFor(() -> SocketCheck.connected.contains(me.phone), 5000));

        Alarms.fire(NetworkReceiver.class, NetworkReceiver.hourlySocketCheckAction);
        assertTrue(host.waitFor(() -> SocketCheck.pings.getOrDefault(me.phone, 0) == 1, 5000));
    }
}
