/*
 * Wraps one Otto bus that enforces main-thread use, plus a Handler bound to the main looper,
 * behind static methods that create the single instance lazily on first call. register and
 * unregister go straight to the bus, so they must be called on the main thread. postOnMainThread
 * can be called from any thread.
 */
package co.zalravel.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BusHelper {
  private static BusHelper instance;
  /**
   * ThreadEnforcer.MAIN makes Otto throw when register, unregister or post runs off the main
   * thread.
   */
  private Bus bus = new Bus(ThreadEnforcer.MAIN);
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  private BusHelper() {}

  public static BusHelper getInstance() {
    if (instance == null) {
      synchronized (BusHelper.class) {
        if (instance == null) {
          instance = new BusHelper();
        }
      }
    }
    return instance;
  }

  public static void register(Object object) {
    getInstance().bus.register(object);
  }

  public static void unregister(Object object) {
    getInstance().bus.unregister(object);
  }

  // Posts directly when already on the main thread, otherwise hands the post to the main looper.
  public static void postOnMainThread(final Object event) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      getInstance().bus.post(event);
    }
    else {
      getInstance().mainHandler.post(new Runnable() {
        @Override
        public void run() {
          getInstance().bus.post(event);
        }
      });
    }
  }
}
