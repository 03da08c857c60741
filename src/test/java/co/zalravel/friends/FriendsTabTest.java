package co.zalravel.friends;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        PhoneBook.install();
    }

    @Test
    public void contactsWhoUseTheAppShowAfterASyncAndAKeywordFiltersThem() throws Exception {
        Users.signInWithContacts("821010000001", "Me");
        Users.named("821020000001", "Alice K.");
        PhoneBook.add("Alice", "010-2000-0001");
        PhoneBook.add("Bob", "010-3000-0001");
        FragmentActivity screen = FriendsFixture.friendsTab(host);
        assertTrue(host.waitFor(() -> AppHost.texts(screen).contains("Alice"), 10000));
        assertFalse(AppHost.texts(screen).contains("Bob"));

        Users.named("821040000001", "Carol P.");
        PhoneBook.add("Carol", "010-4000-0001");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.findViewById(R.id.search_refresh);
        FriendsFixture.pullToRefresh(refresh);
        assertTrue(host.waitFor(() -> AppHost.texts(screen).contains("Carol"), 10000));
        assertFalse(refresh.isRefreshing());

        ((EditText) screen.findViewById(R.id.search_input)).setText("ali");
        host.settle(300);
        assertTrue(AppHost.texts(screen).contains("Alice"));
        assertFalse(AppHost.texts(screen).contains("Carol"));
    }
}
