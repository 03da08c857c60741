package io.draveza.service.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import io.draveza.service.main.diagnostics.DeviceUtils;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.key.IDravezaAPI;
import io.draveza.service.main.model.ActionTimer;
import io.draveza.service.main.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the app and the device, read by fetchInfo, plus the clock that stamps every recorded
 * action.
 */
public class DeviceInfo {

    private static DeviceInfo instance;

    public IDravezaAPI api;

    // app
    public Integer versionCode = 0;
    public String versionName = "";

    // device
    public String deviceId;
    public String deviceName;
    public String deviceModel;
    public String boardName;
    public String osVersion;
    public String locale;
    public String timeZoneId;
    public String timeZoneOffset;
    public String phoneNumber;

    // display
    public DisplayMetrics displayMetrics;
    public float density = -1;
    public int screenDensityDpi;
    public int screenWidth;
    public int screenHeight;

    // battery and memory, refreshed by fetchBatteryAndMemory
    public int batteryLevel = -1;
    public boolean charging;
    public long availableMemory;
    public long totalMemory;
    public int cpuCoreCount;
    public int runningProcessCount;

    /**
     * Seconds without any started activity before the session counts as finished.
     */
    public int checkIntervalSeconds = 10;

    private Context context;
    /**
     * elapsedRealtime at the start of the current session; action times count from here.
     */
    private long sessionStartElapsed;
    private ActionTimer eventListener = new ActionTimer("", 0, 0);

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public void fetchInfo(Context c) {
        context = c.getApplicationContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            ErrorReporter.reportException("fetchInfo", e);
        }

        deviceId = DeviceUtils.getDeviceId(context);
        deviceName = Build.DEVICE;
        deviceModel = Build.MODEL;
        boardName = Build.BOARD;
        osVersion = Build.VERSION.RELEASE;
        locale = Locale.getDefault().toString();
        TimeZone timeZone = TimeZone.getDefault();
        timeZoneId = timeZone.getID();
        timeZoneOffset = DeviceUtils.formatUtcOffset(timeZone.getOffset(System.currentTimeMillis()));
        cpuCoreCount = Runtime.getRuntime().availableProcessors();

        displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.density;
        screenDensityDpi = displayMetrics.densityDpi;
        Point size = DeviceUtils.getRealSize(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Starts the action clock at the given session start.
     *
     * @param startElapsed the session's SystemClock.elapsedRealtime() at creation
     */
    public void setAppInfo(long startElapsed) {
        sessionStartElapsed = startElapsed;
    }

    /**
     * Milliseconds since the start of the current session.
     */
    public long getActionTime() {
        return SystemClock.elapsedRealtime() - sessionStartElapsed;
    }

    /**
     * The transfer settings the server sent with the last session open.
     */
    public ActionTimer getEventListener() {
        return eventListener;
    }

    public void setEventListener(ActionTimer eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Reads the line number of the SIM; it stays unset without the phone permission.
     */
    public void checkCarrier(Context c) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            phoneNumber = null;
        } catch (Exception e) {
            ErrorReporter.reportException("checkCarrier", e);
        }
    }

    public void fetchBatteryAndMemory() {
        try {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                batteryLevel = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            }

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            availableMemory = memoryInfo.availMem;
            totalMemory = memoryInfo.totalMem;
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            runningProcessCount = (processes != null) ? processes.size() : 0;
        } catch (Exception e) {
            ErrorReporter.reportException("fetchBatteryAndMemory", e);
        }
    }

    /**
     * Where saveAppIcon keeps the launcher icon until it is uploaded.
     */
    public File getAppIconFile() {
        return new File(SessionManager.getInstance().getVersionDir(), "icon.png");
    }

    /**
     * A null bitmap, as from an app without a decodable icon, saves nothing.
     */
    public void saveAppIcon(Bitmap bitmap) {
        if (bitmap == null) return;
        try {
            FileOutputStream out = new FileOutputStream(getAppIconFile());
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            ErrorReporter.reportException("saveAppIcon", e);
        }
    }

    public void deleteAppIcon() {
        File file = getAppIconFile();
        if (file.exists()) {
            file.delete();
        }
    }
}
