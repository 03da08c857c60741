package co.zalravel.ui.fragment;

import static co.zalravel.ui.fragment.RecentTab.image;
import static co.zalravel.ui.fragment.RecentTab.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.calls.CallUsers;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.ui.activity.InPremiumCallActivity;
import co.zalravel.ui.activity.RecentDetailActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.RecentApi;

@RunWith(RobolectricTestRunner.class)
public class RecentFragmentTest {
    private final RecentTab tab = new RecentTab();

    @Test
    public void tabListsRecordedCallsNewestFirstWithTheirTypes() {
        tab.record("Ann", "01011112222", "", "", 120, "2", "F", 65);
        tab.record("Bob", "01033334444", "", "", 90, "1", "P", 30);
        tab.record("Mina", "", "7", "", 60, "R", "R", 200);
        tab.record("Tom", "", "8", "", 30, "EI", "E", 600);

        tab.show();
        List<View> rows = tab.rows();

        assertEquals(4, rows.size());
        String[] names = {"Tom", "Mina", "Bob", "Ann"};
        int[] states = {R.drawable.ic_recent_channel, R.drawable.ic_recent_channel, R.drawable.ic_inco_n, R.drawable.ic_outgo_n};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], text(rows.get(i), R.id.txt_recent_call_name));
            assertEquals(states[i], image(rows.get(i), R.id.layout_recent_callstate_icon));
        }
        assertEquals("1min 5sec", text(rows.get(3), R.id.txt_recent_call_chain));
        // The row's button: none for an English lesson, message for a random chat, premium and free call.
        assertEquals(View.INVISIBLE, rows.get(0).findViewById(R.id.layout_recent_call).getVisibility());
        assertEquals(R.drawable.btn_chatting_n, image(rows.get(1), R.id.img_recent_call));
        assertEquals(R.drawable.btn_prmcall_n, image(rows.get(2), R.id.img_recent_call));
        assertEquals(R.drawable.btn_defaultcall_n, image(rows.get(3), R.id.img_recent_call));
    }

    @Test
    public void rowButtonsCallAndTheRowOpensItsDetail() {
        tab.record("Ann", "01011112222", "", "", 30, "2", "F", 65);
        tab.record("Ann", "01011112222", "", "", 20, "1", "F", 5);
        tab.record("Bob", "+821033334444", "", "", 10, "1", "P", 30);
        tab.show();
        PremiumCallManager.startSinch(tab.main.get());
        List<View> rows = tab.rows();
        assertEquals("(2)", text(rows.get(1), R.id.txt_recent_call_chain));

        rows.get(1).findViewById(R.id.layout_recent_call).performClick();
        assertEquals("01011112222", BridgeApplication.getInstance().getCurrentAddress().number);

        rows.get(0).findViewById(R.id.layout_recent_call).performClick();
        Intent premium = shadowOf(tab.main.get()).getNextStartedActivity();
        assertEquals(InPremiumCallActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals("821033334444", premium.getStringExtra("numberCall"));

        rows.get(1).findViewById(R.id.background).performClick();
        Intent detail = shadowOf(tab.main.get()).getNextStartedActivity();
        assertEquals(RecentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("01011112222", detail.getStringExtra("number"));
        assertEquals(2, detail.getStringExtra("id").split(",").length);
    }

    @Test
    public void koreanUserSeesTheCampaignHeaderAndItsCallIsLogged() {
        final RecentApi.Campaign campaign = new RecentApi.Campaign();
        campaign.id = "c1";
        campaign.owner = "Han's Kitchen";
        campaign.ment = "Lunch set";
        campaign.phone = "821020000081";
        RecentApi.campaigns.put(campaign.id, campaign);
        // a call to the campaign's number: the server's number info sets the hot call
        CallUsers.dialAndAnswer(tab.host, "821055556666", CallUsers.member(campaign.phone, "Han"), "010-2000-0081");
        CallUsers.hangUp();

        ListView list = tab.show();
        assertEquals("Han's Kitchen", ((TextView) list.findViewById(R.id.hot_call_name)).getText().toString());

        list.findViewById(R.id.hot_cal_layout).performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(tab.main.get()).getNextStartedActivity().getAction());
        tab.coverAndReturn(() -> {
            tab.host.settle(3200);
            // The call is recorded and the main screen hands its length to the tab.
            tab.record("", campaign.phone, "", "", 0, "2", "FR", 9);
            RecentFragment.getInstance().pendingCallTime = "9000";
        });

        assertTrue(tab.host.waitFor(() -> campaign.callLogs.size() == 1, 3000));
        assertEquals("9", campaign.callLogs.get(0).get("second"));
        assertEquals(campaign.phone, campaign.callLogs.get(0).get("phone"));
        assertEquals("821055556666", campaign.callLogs.get(0).get("user_phone"));
    }
}
