package co.zalravel.dev.bus;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import co.zalravel.bus.BusHelper;

import com.squareup.otto.Subscribe;

/**
 * Developer log window. While it runs, every ApiRequestEvent of the feed named by the "key_type"
 * extra it was started with is written to Logcat and shown in a small window over the screen.
 */
public class LogService extends Service {
    private static final String TAG = LogService.class.getSimpleName();

    /**
     * Both tell whether the service runs: ChatUtils reads running, SmartCallLogger isRunning.
     */
    public static boolean running = false;
    public static boolean isRunning = false;

    private String keyType;
    private WindowManager windowManager;
    private ScrollView logWindow;
    private TextView logView;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        isRunning = true;
        BusHelper.register(this);
        showLogWindow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            keyType = intent.getStringExtra("key_type");
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        BusHelper.unregister(this);
        if (logWindow != null) {
            windowManager.removeView(logWindow);
            logWindow = null;
            logView = null;
        }
        running = false;
        isRunning = false;
        super.onDestroy();
    }

    /**
     * Lines of another feed are skipped. Until the start intent has named a feed, every line is
     * taken.
     */
    @Subscribe
    public void onApiRequestEvent(ApiRequestEvent event) {
        if (keyType != null && !keyType.equals(event.keyType)) {
            return;
        }
        Log.d(TAG, event.keyType + ": " + event.message);
        if (logView != null) {
            logView.append(event.message + "\n");
            logWindow.post(new Runnable() {
                @Override
                public void run() {
                    if (logWindow != null) {
                        logWindow.fullScroll(View.FOCUS_DOWN);
                    }
                }
            });
        }
    }

    // The window covers the lower third of the screen and lets touches through. Drawing over other
    // apps needs the user's permission from Android 6.0 on; without it the lines go to Logcat only.
    private void showLogWindow() {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            return;
        }
        logView = new TextView(this);
        logView.setTextColor(Color.WHITE);
        logView.setTextSize(10);
        logWindow = new ScrollView(this);
        logWindow.setBackgroundColor(0x99000000);
        logWindow.addView(logView);

        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                getResources().getDisplayMetrics().heightPixels / 3,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(logWindow, params);
    }
}
