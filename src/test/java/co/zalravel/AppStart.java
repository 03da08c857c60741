package co.zalravel;

import android.app.Activity;

import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): creates the application and the launcher activity as Android does,
 * follows the screens the app opens, and prints where it got and the texts on screen. Not part of
 * the test run. -Dstart.prefs=key=value,... stores values before the launch (e.g. is_registered=true).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost.startBackend();
        AppHost host = new AppHost();
        String prefs = System.getProperty("start.prefs", "");
        for (String pair : prefs.split(",")) {
            if (pair.contains("=")) {
                String[] kv = pair.split("=", 2);
                if ("true".equals(kv[1]) || "false".equals(kv[1])) {
                    SpUtils.putBoolean2(kv[0], Boolean.parseBoolean(kv[1]));
                } else {
                    SpUtils.putString2(kv[0], kv[1]);
                }
            }
        }
        host.launch(LaunchActivity.class);
        Activity screen = host.settle(Long.getLong("start.millis", 3000L));
        System.out.println("== screens opened:");
        for (Activity activity : host.opened) {
            System.out.println("   " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        }
        System.out.println("== screen reached: " + (screen == null ? "none" : screen.getClass().getName()));
        if (screen != null) {
            System.out.println("== texts shown:");
            for (String text : AppHost.texts(screen)) {
                System.out.println("   " + text);
            }
        }
    }
}
