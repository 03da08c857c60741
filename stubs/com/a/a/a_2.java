// Stand-in for the crash reporter facade com.a.a.a_2 (a closed crash-reporting SDK, not served by any
// registry): nothing is uploaded. a(key, value) keeps the latest value of each key and a(throwable) keeps
// the exceptions logged, both in memory and in android.util.Log, so a test can read them.
package com.a.a;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class a_2 {

    private static final String TAG = "CrashLog";

    private static final Map<String, String> keyValues = new LinkedHashMap<String, String>();
    private static final List<Throwable> exceptions = new ArrayList<Throwable>();

    private a_2() {
    }

    /** Key/value log: kept with the next exception report. */
    public static synchronized void a(String key, String value) {
        keyValues.put(key, value);
        Log.i(TAG, key + value);
    }

    /** Exception log. */
    public static synchronized void a(Throwable throwable) {
        exceptions.add(throwable);
        Log.e(TAG, "logged exception, keys " + keyValues, throwable);
    }

    /** For tests: the latest value of each key, in the order the keys were first logged. */
    public static synchronized Map<String, String> getKeyValues() {
        return new LinkedHashMap<String, String>(keyValues);
    }

    /** For tests: the exceptions logged so far. */
    public static synchronized List<Throwable> getExceptions() {
        return new ArrayList<Throwable>(exceptions);
    }
}
