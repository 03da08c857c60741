package co.zalravel.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.ContactCache;
import co.zalravel.receiver.ContactUpdateReceiver;
import co.zalravel.tool.AlarmScheduler;
import co.zalravel.ui.activity.SettingsSyncFriendActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        PhoneBook.install();
    }

    private static boolean isAppUser(String name) {
        ContactCache cache = ContactCache.getInstance();
        if (cache.isLoading()) {
            return false;
        }
        for (ChatThread group : cache.getOnlineGroups()) {
            if (group.title.equals(name) && "1".equals(group.findPrimaryMessage().priority)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aChangedPhoneBookSchedulesTheUpdateThatSyncsIt() {
        Users.signInWithContacts("821010000007", "Me");
        Users.named("821020000007", "Kim J.");
        PhoneBook.add("Kim", "010-2000-0007");

        ShadowAlarmManager alarms = shadowOf(AlarmScheduler.alarmManager);
        ShadowAlarmManager.ScheduledAlarm update = alarms.peekNextScheduledAlarm();
        assertNotNull(update);
        assertEquals(ContactUpdateReceiver.class.getName(),
                shadowOf(update.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(update.getTriggerAtMs() - SystemClock.elapsedRealtime() <= 15000);

        alarms.fireAlarm(update);
        assertTrue(host.waitFor(() -> isAppUser("Kim"), 10000));
    }

    @Test
    public void theSettingsSyncClosesWhenTheSyncIsDone() {
        Users.signInWithContacts("821010000008", "Me");
        Users.named("821020000008", "Lee S.");
        PhoneBook.add("Lee", "010-2000-0008");

        Activity settings = host.open(new Intent(AppHost.app(), SettingsSyncFriendActivity.class));
        settings.findViewById(R.id.btn_sync_friend).performClick();

        assertTrue(host.waitFor(settings::isFinishing, 10000));
        assertTrue(isAppUser("Lee"));
    }
}
