package co.zalravel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import co.zalravel.tool.SpUtils;

import com.google.android.gcm.GCMRegistrar;

import server.BackendServer;
import server.Store;

/**
 * Plays the part of Android for tests and the start command: starts the backend stand-in, creates
 * the services the app starts, and opens the activities the app starts, one after another.
 */
public class AppHost {
    public static final int PORT = 80;

    public final List<Activity> opened = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** What the app asked other apps to do (the phone's dialer, messaging...), in order. */
    public final List<Intent> outside = new ArrayList<>();

    /** The app as Android installs it: signed, with its declared services bindable. */
    public AppHost() {
        android.content.pm.PackageInfo info = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
        // Android plays the app's sounds (ringback, tones) for as long as they last.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static void startBackend() {
        try {
            BackendServer.start(PORT);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not listen on port " + PORT, e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens an activity as Android does for the given intent. */
    public Activity open(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // An activity that finishes in onCreate is destroyed without being started.
            if (controller.get().isFinishing()) {
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible();
                running.add(controller);
            }
            opened.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the launcher. Session recording is chosen at random on a first launch of a release
     * build; a launch here keeps it off unless a test stored is_draveza itself.
     */
    public Activity launch(Class<? extends Activity> type) {
        if (!SpUtils.contains2("is_draveza")) {
            SpUtils.putBoolean2("is_draveza", false);
        }
        return open(new Intent(app(), type).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper, creates started services and opens started activities until quiet. */
    public Activity settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
        return current();
    }

    /** Settles until the condition holds or the time is up; returns whether it holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        destroyFinished();
        deliverPushes();
        ShadowApplication application = shadowOf(app());
        Intent service;
        while ((service = application.getNextStartedService()) != null) {
            startService(service);
        }
        Intent next;
        while ((next = application.getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                open(next);
            } else {
                outside.add(next);
            }
        }
        for (Activity activity : new ArrayList<>(opened)) {
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                if (started.getComponent() != null) {
                    open(started);
                } else {
                    outside.add(started);
                }
            }
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Pauses, stops and destroys the activities that have finished, as Android does. */
    private void destroyFinished() {
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = running.get(i);
            if (controller.get().isFinishing()) {
                running.remove(i);
                controller.pause().stop().destroy();
            }
        }
    }

    /** Hands the app the pushes the backend stand-in sent its user, once due, as GCM does. */
    private void deliverPushes() {
        Store.User user = Store.get().byHashkey(SpUtils.getString2("hashkey"));
        Store.Push push;
        while (user != null && (push = user.nextDuePush()) != null) {
            Bundle data = new Bundle();
            for (Map.Entry<String, String> extra : push.data.entrySet()) {
                data.putString(extra.getKey(), extra.getValue());
            }
            GCMRegistrar.deliverMessage(app(), data);
        }
    }

    private void startService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            for (Service running : services) {
                if (running.getClass() == type) {
                    running.onStartCommand(intent, 0, services.size());
                    return;
                }
            }
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size()).get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the services the host created, as Android does when the app's process ends. */
    public void stopServices() {
        for (Service service : services) {
            service.onDestroy();
        }
        services.clear();
    }

    /**
     * Creates a service the app binds to and hands its binder to the app's later bindService
     * calls, as Android does for a service that is already running.
     */
    public <T extends Service> T bindable(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        services.add(service);
        Intent intent = new Intent(app(), type);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), type), service.onBind(intent));
        return service;
    }

    /** The newest opened activity that is not finishing. */
    public Activity current() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).isFinishing()) {
                return opened.get(i);
            }
        }
        return null;
    }

    /** The texts of the shown TextViews of an activity, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
