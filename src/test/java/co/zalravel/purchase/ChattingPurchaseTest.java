package co.zalravel.purchase;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.ui.activity.ChattingPurchaseActivity;
import co.zalravel.ui.activity.RubyPurchaseActivity;

import java.text.NumberFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChattingPurchaseTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    /**
     * After the tutor's free time the chat prices per ten minutes come from the price of the first ruby
     * product (10 rubies for US$0.99) and the rates the chat entry gave: here 1 ruby a minute
     * intermediate, 2 advanced.
     */
    @Test
    public void showsTheTenMinutePricesFromTheRubyProductsAndOpensTheRubyScreen() {
        Shopper.signIn("01090017021", "US");
        RandomChatManager chat = RandomChatManager.getInstance();
        chat.setStatusSub(null);
        ReflectionHelpers.setField(chat, "rubyIntermediate", 1);
        ReflectionHelpers.setField(chat, "intermediateDelayMs", 60000);
        ReflectionHelpers.setField(chat, "rubyAdvanced", 2);
        ReflectionHelpers.setField(chat, "advancedDelayMs", 60000);
        host.hold(RubyPurchaseActivity.class);

        Activity screen = host.open(new Intent(AppHost.app(), ChattingPurchaseActivity.class));
        TextView intermediate = (TextView) screen.findViewById(R.id.tutor_intermediate);
        TextView advanced = (TextView) screen.findViewById(R.id.tutor_advanced);
        NumberFormat dollars = NumberFormat.getCurrencyInstance(new Locale("", "US"));
        assertTrue(host.waitFor(() -> intermediate.getText().toString().contains(dollars.format(0.99) + " / 10"), 5000));
        assertTrue(advanced.getText().toString().contains(dollars.format(1.98) + " / 10"));

        screen.findViewById(R.id.ok_btn_ruby).performClick();
        host.settle(200);
        assertTrue(host.started(RubyPurchaseActivity.class));
        assertTrue(screen.isFinishing());
    }
}
