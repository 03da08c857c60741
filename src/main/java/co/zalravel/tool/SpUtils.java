/*
 * Thin wrappers over Android SharedPreferences. The methods ending in 2, the OrDefault getters and
 * getAll2 work on the private file "DEFAULT". The From/To/In variants take a file name, and
 * getGlobalBoolean reads the file "GLOBAL" through another installed package's context. Every
 * write goes through commit(), which writes synchronously on the calling thread.
 */
package co.zalravel.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import co.zalravel.app.BridgeApplication;

import java.util.Map;

public class SpUtils {
    private static final String TAG = SpUtils.class.getSimpleName();
    private static BridgeApplication app = BridgeApplication.getInstance();

    private static SharedPreferences getDefaultPrefs() {
        return app.getApplicationContext().getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
    }

    /**
     * Returns null after logging when the other package is not installed; callers must handle
     * null, as getGlobalBoolean does.
     */
    private static SharedPreferences getGlobalPrefs() {
        try {
            Context context = app.createPackageContext("co.passcall", Context.CONTEXT_RESTRICTED);
            return context.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "NameNotFoundException on getSpReadable: " + e);
        }

        return null;
    }

    private static SharedPreferences getPrefs(String prefsName) {
        return app.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static Map<String, ?> getAll2() {
        return getDefaultPrefs().getAll();
    }

    /**
     * A missing key reads as "", not null, so contains2 is the way to tell an absent key from an
     * empty value.
     */
    public static String getString2(String key) {
        return getDefaultPrefs().getString(key, "");
    }

    /**
     * commit() does its disk write before returning, on whatever thread calls this.
     */
    public static void putString2(String key, String value) {
        getDefaultPrefs().edit().putString(key, value).commit();
    }

    public static int getInt2(String key) {
        return getDefaultPrefs().getInt(key, 0);
    }

    public static void putInt2(String key, int value) {
        getDefaultPrefs().edit().putInt(key, value).commit();
    }

    public static long getLong2(String key) {
        return getDefaultPrefs().getLong(key, 0);
    }

    public static void putLong2(String key, long value) {
        getDefaultPrefs().edit().putLong(key, value).commit();
    }

    public static float getFloat2(String key) {
        return getDefaultPrefs().getFloat(key, 0);
    }

    public static void putFloat2(String key, float value) {
        getDefaultPrefs().edit().putFloat(key, value).commit();
    }

    public static boolean getBoolean2(String key) {
        return getDefaultPrefs().getBoolean(key, false);
    }

    /**
     * A missing package and a missing key both read as false.
     */
    public static Boolean getGlobalBoolean(String key) {
        SharedPreferences sp = getGlobalPrefs();
        return (sp == null) ? false : sp.getBoolean(key, false);
    }

    public static void putBoolean2(String key, boolean value) {
        getDefaultPrefs().edit().putBoolean(key, value).commit();
    }

    public static boolean contains2(String key) {
        return getDefaultPrefs().contains(key);
    }

    public static void remove2(String key) {
        getDefaultPrefs().edit().remove(key).commit();
    }

    public static String getStringOrDefault(String key, String value) {
        return getDefaultPrefs().getString(key, value);
    }

    public static int getIntOrDefault(String key, int value) {
        return getDefaultPrefs().getInt(key, value);
    }

    /**
     * Returns value only when the key is absent; a stored value of a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public static long getLongOrDefault(String key, long value) {
        return getDefaultPrefs().getLong(key, value);
    }

    public static boolean getBooleanOrDefault(String key, boolean value) {
        return getDefaultPrefs().getBoolean(key, value);
    }

    public static Map<String, ?> getAllFrom(String prefsName) {
        return getPrefs(prefsName).getAll();
    }

    public static String getStringFrom(String prefsName, String key) {
        return getPrefs(prefsName).getString(key, "");
    }

    public static void putStringTo(String prefsName, String key, String value) {
        getPrefs(prefsName).edit().putString(key, value).commit();
    }

    public static boolean containsIn(String prefsName, String key) {
        return getPrefs(prefsName).contains(key);
    }

    public static void removeFrom(String prefsName, String key) {
        getPrefs(prefsName).edit().remove(key).commit();
    }

    /**
     * Removes each key with its own removeFrom call, and so its own commit; an empty file removes
     * nothing.
     */
    public static void clearPrefs(String prefsName) {
        Map<String, ?> allEntries = SpUtils.getAllFrom(prefsName);

        for(String key : allEntries.keySet()) {
            SpUtils.removeFrom(prefsName, key);
        }
    }
}
