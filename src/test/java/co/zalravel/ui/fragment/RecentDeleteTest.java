package co.zalravel.ui.fragment;

import static co.zalravel.ui.fragment.RecentTab.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.ui.activity.RecentDeleteActivity;
import co.zalravel.ui.activity.RecentDetailActivity;
import co.zalravel.ui.activity.RecentDetailDeleteActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecentDeleteTest {
    private final RecentTab tab = new RecentTab();

    @Before
    public void setUp() {
        tab.record("Ann", "01011112222", "", "", 50, "2", "F", 65);
        tab.record("Ann", "01011112222", "", "", 40, "1", "F", 5);
        tab.record("Bob", "01033334444", "", "", 30, "1", "F", 30);
        tab.record("Cid", "01099990000", "", "", 20, "3", "F", 0);
        tab.show();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : tab.rows()) {
            names.add(text(row, R.id.txt_recent_call_name));
        }
        return names;
    }

    /** Opens the delete screen over the tab and returns to the tab when it closes. */
    private void onDeleteScreen(Consumer<Activity> use) {
        tab.coverAndReturn(() -> {
            Activity screen = tab.host.open(new Intent(AppHost.app(), RecentDeleteActivity.class));
            use.accept(screen);
            assertTrue(screen.isFinishing());
        });
    }

    private static void tapText(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.contentEquals(((TextView) view).getText()) && view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void deleteScreenRemovesTheSelectedRowsFromTheTab() {
        onDeleteScreen(screen -> {
            List<View> rows = RecentTab.rows((ListView) screen.findViewById(R.id.listview_recent_delete_call), R.id.txt_recent_call_name);
            rows.get(1).findViewById(R.id.background).performClick();
            rows.get(2).findViewById(R.id.background).performClick();
            assertEquals("2", ((TextView) screen.findViewById(R.id.item_selected_txt)).getText().toString());
            tapText(screen, screen.getString(R.string.settings_profile_delete));
        });

        assertEquals(Arrays.asList("Cid"), names());
    }

    @Test
    public void selectingAllDeletesEveryRow() {
        onDeleteScreen(screen -> {
            screen.findViewById(R.id.layout_top).performClick();
            tapText(screen, screen.getString(R.string.settings_profile_delete));
        });

        assertEquals(0, names().size());
        assertEquals(View.VISIBLE, tab.main.get().findViewById(R.id.recent_list_empty).getVisibility());
    }

    @Test
    public void detailDeleteRemovesTheCheckedCalls() {
        tab.rows().get(2).findViewById(R.id.background).performClick();
        assertTrue(tab.host.waitFor(() -> tab.host.current() instanceof RecentDetailActivity, 2000));

        tab.coverAndReturn(() -> {
            Activity screen = tab.host.open(new Intent(AppHost.app(), RecentDetailDeleteActivity.class));
            ListView list = (ListView) screen.findViewById(R.id.listview_recent_delete_call);
            List<View> calls = RecentTab.rows(list, R.id.txt_detail_duration);
            assertEquals(2, calls.size());
            calls.get(0).findViewById(R.id.checkbox_delete).performClick();
            calls.get(0).findViewById(R.id.layout_top_ok).performClick();
            assertTrue(screen.isFinishing());
        });

        assertEquals(Arrays.asList("Cid", "Bob", "Ann"), names());
        assertEquals("1min 5sec", text(tab.rows().get(2), R.id.txt_recent_call_chain));
    }

    @Test
    public void longPressDeletesTheRowsCalls() {
        tab.rows().get(2).findViewById(R.id.background).performLongClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        tab.host.settle(200);

        assertEquals(Arrays.asList("Cid", "Bob"), names());
    }
}
