package co.zalravel.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.ui.activity.DetailImageActivity;
import co.zalravel.ui.activity.ProfileDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileDetailTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        PhoneBook.install();
    }

    @Test
    public void aFriendsProfileShowsTheNumberMakesAFavoriteOpensTheEditorInvitesAndShowsThePicture() throws Exception {
        Users.signInWithContacts("821010000003", "Me");
        Users.named("821020000003", "Erin T.").images.add("profile/erin.jpg");
        PhoneBook.add("Erin", "010-2000-0003");
        FragmentActivity friends = FriendsFixture.friendsTab(host);
        assertTrue(host.waitFor(() -> AppHost.texts(friends).contains("Erin"), 10000));

        FriendsFixture.row(friends, R.id.item_content_layout, R.id.item_name, "Erin").performClick();
        Activity profile = host.settle(500);
        assertEquals(ProfileDetailActivity.class, profile.getClass());
        assertTrue(AppHost.texts(profile).contains("Erin"));
        assertTrue(AppHost.texts(profile).contains("010-2000-0003"));

        profile.getWindow().getDecorView().findViewWithTag(R.drawable.btn_favrt_n).performClick();
        String favorites = profile.getString(R.string.fragment_friend_favorite_list);
        assertTrue(host.waitFor(() -> AppHost.texts(friends).contains(favorites), 5000));

        profile.getWindow().getDecorView().findViewWithTag(R.drawable.btn_edit_n).performClick();
        Intent editor = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, editor.getAction());

        profile.findViewById(R.id.invite_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(200);
        assertEquals("010-2000-0003", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        profile.findViewById(R.id.profile_img).performClick();
        assertEquals(DetailImageActivity.class, host.settle(500).getClass());
    }
}
