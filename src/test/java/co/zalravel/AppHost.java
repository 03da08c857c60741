package co.zalravel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import co.zalravel.tool.SpUtils;

import server.BackendServer;

/**
 * Plays the part of Android for tests and the start command: starts the backend stand-in, creates
 * the services the app starts, and opens the activities the app starts, one after another.
 */
public class AppHost {
    public static final int PORT = 80;
    private static final String WINDOWS_SHOWN = "robolectric.areWindowsMarkedVisible";

    public final List<Activity> opened = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** The activities the app started that were kept closed (see {@link #keepClosed}). */
    public final List<Intent> keptClosed = new ArrayList<>();
    private final List<String> typesKeptClosed = new ArrayList<>();
    /** The activities of the test that runs now; the next test starts without them. */
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** The app as Android installs it: signed, with its declared services bindable. */
    public AppHost() {
        endEarlierActivities();
        pointStaticsAtThisApplication();
        android.content.pm.PackageInfo info = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
        System.clearProperty(WINDOWS_SHOWN);
        // the sounds the app plays (its raw resources, ringtones) are there, as on a device
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Shows the windows of the activities opened from now on, as a device's screen does (Robolectric
     * keeps them hidden), so views that run only while seen, like a Chronometer, run. For this test.
     */
    public AppHost showWindows() {
        System.setProperty(WINDOWS_SHOWN, "true");
        return this;
    }

    /** The app's starts of this screen are kept in {@link #keptClosed} instead of opened. */
    public AppHost keepClosed(Class<? extends Activity> type) {
        typesKeptClosed.add(type.getName());
        return this;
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
            ActivityController<? extends Activity> controller = track(Robolectric.buildActivity(type, intent)).setup();
            opened.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each test runs in a new application, as a new process would; the app's classes keep the
     * application of an earlier test in static fields (e.g. {@code static final app =
     * BridgeApplication.getInstance()}) and its screens in singletons. Those fields are pointed at
     * this test's application, and the screens are dropped.
     */
    private static void pointStaticsAtThisApplication() {
        Application current = app();
        ClassLoader loader = AppHost.class.getClassLoader();
        try {
            java.lang.reflect.Method findLoaded = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
            findLoaded.setAccessible(true);
            java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            java.nio.file.Path classes = java.nio.file.Paths.get("target", "classes");
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(classes)) {
                for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                    String name = classes.relativize(file).toString();
                    if (!name.endsWith(".class") || !(name.startsWith("co/") || name.startsWith("io/") || name.startsWith("org/linphone"))) {
                        continue;
                    }
                    Class<?> type = (Class<?>) findLoaded.invoke(loader, name.substring(0, name.length() - 6).replace('/', '.'));
                    if (type == null) {
                        continue;
                    }
                    for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                        if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                            continue;
                        }
                        Object base = unsafe.staticFieldBase(field);
                        long offset = unsafe.staticFieldOffset(field);
                        Object value = unsafe.getObject(base, offset);
                        if (value instanceof Application && field.getType().isAssignableFrom(current.getClass())) {
                            unsafe.putObject(base, offset, current);
                        } else if (value instanceof Activity || value instanceof android.support.v4.app.Fragment
                                || value instanceof android.app.Fragment || value instanceof View
                                || value instanceof android.app.Dialog) {
                            // screens of an earlier test's application are gone in a new process
                            unsafe.putObject(base, offset, null);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the next test end an activity this test built itself, as it ends those opened here. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        running.add(controller);
        return controller;
    }

    /**
     * Ends the activities earlier tests left open, as a new start of the app has none: the app's
     * singleton fragments leave their old activity, so a new one can show them. One that failed
     * to start may fail to end; it is dropped all the same.
     */
    private static void endEarlierActivities() {
        for (ActivityController<? extends Activity> controller : running) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                // it ended with its test
            }
        }
        running.clear();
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
        ShadowApplication application = shadowOf(app());
        Intent service;
        while ((service = application.getNextStartedService()) != null) {
            startService(service);
        }
        Intent next;
        while ((next = application.getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                openUnlessKeptClosed(next);
            }
        }
        for (Activity activity : opened) {
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                if (started.getComponent() != null) {
                    openUnlessKeptClosed(started);
                }
            }
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void openUnlessKeptClosed(Intent intent) {
        if (typesKeptClosed.contains(intent.getComponent().getClassName())) {
            keptClosed.add(intent);
        } else {
            open(intent);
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
