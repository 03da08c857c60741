package co.zalravel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.app.BridgeApplication;
import co.zalravel.api.SocketClient;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.receiver.NetworkReceiver;
import co.zalravel.receiver.TrafficStatsReceiver;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.ServerManager;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.LaunchActivity;
import co.zalravel.ui.activity.RegisterProfileActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.BackendServer;
import server.SocketCheck;
import server.Store;
import server.UpkeepApi;

@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        assertTrue(host.waitForRequests(10000));
    }

    /**
     * The daily ping times the SIP servers again: of the two the app knows, the one that was faster
     * no longer answers, so the one that answers is the one left to call through.
     */
    @Test
    public void theDailyPingPicksTheSipServerThatAnswers() throws Exception {
        Users.signInWithContacts("01030000101", "Hana");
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
        Store.User me = Users.signInWithContacts("01030000102", "Hana");
        // as the application starts it when a registered user opens the app
        new SocketClient().start();
        assertTrue(host.waitFor(() -> SocketCheck.connected.contains(me.phone), 5000));

        Alarms.fire(NetworkReceiver.class, NetworkReceiver.hourlySocketCheckAction);
        assertTrue(host.waitFor(() -> SocketCheck.pings.getOrDefault(me.phone, 0) == 1, 5000));
    }

    /**
     * A change of network schedules a count of the app's traffic; moving from mobile data to Wi-Fi
     * is recorded against the network the traffic was on; a month's mobile traffic is summed for the usage chart.
     */
    @Test
    public void aNetworkChangeIsCountedAgainstTheNetworkItLeft() throws Exception {
        Users.signInWithContacts("01030000103", "Hana");
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setActiveNetworkInfo(wifi);

        // as the system broadcasts it
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        shadowOf(Looper.getMainLooper()).idle();
        Alarms.fire(TrafficStatsReceiver.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        BridgeDatabase db = BridgeDatabase.getInstance(AppHost.app());
        assertEquals("wifi", db.getNetworkName());

        // the usage chart's month of mobile traffic is summed past what an int holds
        db.insertTraffic(0, 0, 1500000000L, 1600000000L, 1000, "mobile", "mobile");
        db.insertTraffic(0, 0, 1500000000L, 1600000000L, 2000, "mobile", "mobile");
        db.insertTraffic(0, 0, 1500000000L, 1600000000L, 2000, "wifi", "wifi");
        assertEquals(Arrays.asList(3200000000L, 3000000000L), db.sumTrafficData(1000, 2000));
    }

    /**
     * The SMS check of a sign-up hands the app the servers: it keeps the API server nearest the
     * user's country and times the SIP servers.
     */
    @Test
    public void signUpKeepsTheApiServerNearestTheUsersCountry() {
        UpkeepApi.apiServers.add(BackendServer.obj("domain", "apis.kr.example", "lat", 37.57, "lng", 126.98));
        UpkeepApi.apiServers.add(BackendServer.obj("domain", "us1.apis.example", "lat", 38.9, "lng", -77.04));
        host.hold(RegisterProfileActivity.class);
        for (TelephonyManager telephony : new TelephonyManager[] {TelephonyAudioHelper.telephonyManager,
                PhoneNumberTools.telephonyManager}) {
            shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
            shadowOf(telephony).setSimCountryIso("us");
        }
        host.launch(LaunchActivity.class);
        host.settle(1500).findViewById(R.id.signup_btn).performClick();
        Activity sms = host.settle(300);
        ((EditText) sms.findViewById(R.id.et_signup_phone)).setText("202-555-0177");
        sms.findViewById(R.id.btn_signup_auth).performClick();
        assertTrue(host.waitFor(() -> Store.get().smsOutbox.containsKey("12025550177"), 5000));
        ((EditText) sms.findViewById(R.id.et_sign_confirm)).setText(Store.get().smsOutbox.get("12025550177").get(0).replaceAll("\\D", ""));
        sms.findViewById(R.id.code_btn).performClick();

        assertTrue(host.waitFor(() -> host.started(RegisterProfileActivity.class), 5000));
        assertEquals("us1.apis.example", BridgeApplication.getInstance().getStringValue("api_server"));
        assertTrue(host.waitFor(() -> ServerManager.getAvailableSipServers().size() == 1, 5000));
    }
}
