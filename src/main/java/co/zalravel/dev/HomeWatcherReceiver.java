/*
 * Watches the system broadcast sent when system dialogs close. When the broadcast's "reason" extra
 * is "homekey", it calls every registered `HomeKeyListener`; the other known reasons are only
 * logged. A single static receiver instance is created and registered by `register` and torn down
 * by `unregister`. `addListener` and `removeListener` work on that instance's list and throw if
 * `register` has not been called first. The listener list is created on first add and is cleared
 * when the receiver is unregistered.
 */
package co.zalravel.dev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HomeWatcherReceiver extends BroadcastReceiver {
    private static final String TAG = HomeWatcherReceiver.class.getSimpleName();
    /**
     * This holds the one registered receiver, or null when unregistered. All the static methods
     * work through it.
     */
    private static HomeWatcherReceiver instance = null;

    private List<HomeKeyListener> listeners;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive: action: " + action);
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // android.intent.action.CLOSE_SYSTEM_DIALOGS
            String reason = intent.getStringExtra("reason");
            // The reason comes from a string extra on the intent and may be null; the `equals`
            // checks are written constant-first so a null reason matches none of them.
            Log.i(TAG, "reason: " + reason);

            if ("homekey".equals(reason)) {
                // 短按Home键
                Log.i(TAG, "homekey");

                // The method returns early when nobody has been added, or after `unregister` has
                // nulled the list.
                if (listeners == null || listeners.size() == 0) return;

                // 将Home键事件分发给已注册的监听者
                for (HomeKeyListener listener : listeners) {
                    // Listeners are called in the order they were added, on the thread that
                    // delivers the broadcast.
                    listener.onHomeKey();
                }
            } else if ("recentapps".equals(reason)) {
                // 长按Home键 或者 activity切换键
                Log.i(TAG, "long press home key or activity switch");
            } else if ("lock".equals(reason)) {
                // 锁屏
                Log.i(TAG, "lock");
            } else if ("assist".equals(reason)) {
                // assist
                Log.i(TAG, "assist");
            }
        }
    }

    /**
     * 注册广播
     *
     * @param context
     */
    public static void register(Context context) {
        // Only the first call creates and registers the receiver. Later calls do nothing until
        // `unregister` clears the instance, even when they pass another context.
        Log.i(TAG, "registerHomeKeyReceiver");
        if (instance == null) {
            instance = new HomeWatcherReceiver();

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(instance, intentFilter);
        }
    }

    /**
     * 反注册广播
     *
     * @param context
     */
    public static void unregister(Context context) {
        Log.i(TAG, "unregisterHomeKeyReceiver");
        if (instance != null) {
            // The receiver is unregistered before its listeners are dropped. Clearing `instance`
            // lets a later `register` start fresh with an empty list.
            context.unregisterReceiver(instance);

            if (instance.listeners != null) {
                instance.listeners.clear();
                instance.listeners = null;
            }

            instance = null;
        }
    }

    /**
     * home key event listener
     */
    public interface HomeKeyListener {
        void onHomeKey();
    }

    /**
     * 添加Home键监听者
     *
     * @param listener
     */
    public static void addListener(HomeKeyListener listener) throws Exception {
        // This throws a checked Exception when called before `register` or after `unregister`.
        if (instance == null) {
            throw new Exception("not registered receiver");
        }
        if (instance.listeners == null) {
            // The list is created lazily on first add, since a new receiver starts with none.
            instance.listeners = new ArrayList<>();
        }
        // Duplicates are kept: the same listener added twice is called twice per Home press.
        instance.listeners.add(listener);
    }

    /**
     * remove home key event listener
     *
     * @param listener
     */
    public static void removeListener(HomeKeyListener listener) throws Exception {
        if (instance == null) {
            throw new Exception("not registered receiver");
        }
        if (instance.listeners != null) {
            // `List.remove` drops only the first matching entry and does nothing if the listener
            // is absent.
            instance.listeners.remove(listener);
        }
    }
}
