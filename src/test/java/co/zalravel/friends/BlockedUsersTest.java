package co.zalravel.friends;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.data.ContactCache;
import co.zalravel.data.SyncManager;
import co.zalravel.ui.activity.BlockedFriendListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BlockedUsersTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        PhoneBook.install();
    }

    @Test
    public void aFriendBlockedFromTheListIsListedAsBlockedUntilUnblocked() throws Exception {
        Users.signInWithContacts("821010000002", "Me");
        Users.named("821020000002", "Dana R.");
        PhoneBook.add("Dana", "010-2000-0002");
        FragmentActivity friends = FriendsFixture.friendsTab(host);
        assertTrue(host.waitFor(() -> AppHost.texts(friends).contains("Dana"), 10000));

        FriendsFixture.row(friends, R.id.item_content_layout, R.id.item_name, "Dana").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> !AppHost.texts(friends).contains("Dana"), 10000));
        FriendsFixture.pullToRefresh((SwipeRefreshLayout) friends.findViewById(R.id.search_refresh));
        assertTrue(host.waitFor(() -> !SyncManager.syncing && !ContactCache.getInstance().isLoading(), 10000));
        assertFalse(AppHost.texts(friends).contains("Dana"));

        Activity blocked = host.open(new Intent(AppHost.app(), BlockedFriendListActivity.class));
        assertTrue(host.waitFor(() -> AppHost.texts(blocked).contains("Dana"), 10000));

        ((View) FriendsFixture.named(blocked, R.id.block_friend_name, "Dana").getParent()).findViewById(R.id.btn_unblock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> !AppHost.texts(blocked).contains("Dana"), 10000));
        assertTrue(host.waitFor(() -> AppHost.texts(friends).contains("Dana"), 10000));
    }
}
