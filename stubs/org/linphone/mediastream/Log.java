// Stand-in for the Linphone SDK's org.linphone.mediastream.Log (not served by any registry): joins
// its arguments, space-separated, into one line for android.util.Log. Debug and info lines are written only while
// LinphoneCoreFactory's debug mode is on; warnings and errors always are.
package org.linphone.mediastream;

public final class Log {
    private static volatile boolean debug;
    private static volatile String tag = "Linphone";

    private Log() {
    }

    public static void setDebug(boolean enable, String debugTag) {
        debug = enable;
        if (debugTag != null) {
            tag = debugTag;
        }
    }

    private static String join(Object... objects) {
        StringBuilder line = new StringBuilder();
        for (Object object : objects) {
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(object);
        }
        return line.toString();
    }

    public static void d(Object... objects) {
        if (debug) {
            android.util.Log.d(tag, join(objects));
        }
    }

    public static void i(Object... objects) {
        if (debug) {
            android.util.Log.i(tag, join(objects));
        }
    }

    public static void w(Object... objects) {
        android.util.Log.w(tag, join(objects));
    }

    public static void e(Object... objects) {
        android.util.Log.e(tag, join(objects));
    }
}
