package co.zalravel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;

import server.BackendServer;

/**
 * Plays the part of Android for tests and the start command: starts the backend stand-in, creates
 * the services the app starts, and opens the activities the app starts, one after another.
 */
public class AppHost {
    public static final int PORT = 80;

    public final List<Activity> opened = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** The activities opened and not yet ended, of this test and of the ones before it. */
    private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** The services created and not yet ended, of this test and of the ones before it. */
    private static final List<ServiceController<? extends Service>> serviceControllers = new ArrayList<>();

    /** The application of this test process (see keepOneApplication). */
    private static Application processApplication;

    /** The app as Android installs it: signed, with its declared services bindable. */
    public AppHost() {
        keepOneApplication();
        endLeftovers();
        android.content.pm.PackageInfo info = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
        // The main screen binds the Sinch service on every open (KeypadFragment.onCreateView).
        bindable(co.zalravel.premium.SinchService.class);
    }

    /**
     * Android makes one Application per process; Robolectric makes one per test, while the app's
     * classes keep the first one in static fields (BridgeApplication.getInstance() at class load).
     * So the first one stays the app's instance, working on this test's context.
     */
    private static void keepOneApplication() {
        if (processApplication == null) {
            processApplication = app();
            return;
        }
        try {
            Field base = ContextWrapper.class.getDeclaredField("mBase");
            base.setAccessible(true);
            base.set(processApplication, app().getBaseContext());
            Field instance = BridgeApplication.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, processApplication);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /**
     * Opens an activity as Android does for the given intent. A running singleTask activity, or one
     * asked to the front (or to the top while on top), gets the intent in onNewIntent instead; a
     * singleTask one also ends the activities above it.
     */
    public Activity open(Intent intent) {
        ComponentName component = intent.getComponent();
        ActivityController<? extends Activity> running = running(component, intent);
        if (running != null) {
            int index = opened.indexOf(running.get());
            if (launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (Activity above : opened.subList(index + 1, opened.size())) {
                    above.finish();
                }
            }
            opened.add(opened.remove(index));
            running.newIntent(intent);
            return running.get();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            opened.add(controller.get());
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> running(ComponentName component, Intent intent) {
        int mode = launchMode(component);
        boolean toFront = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        boolean toTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (ActivityController<? extends Activity> controller : controllers) {
            Activity activity = controller.get();
            if (activity.getClass().getName().equals(component.getClassName()) && !activity.isFinishing()
                    && (toFront || toTop && activity == current())) {
                return controller;
            }
        }
        return null;
    }

    private static int launchMode(ComponentName component) {
        try {
            return app().getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /**
     * Ends the activities and services an earlier test left running, as a new process starts
     * without them; the screens that keep their fragments in static fields can then be opened
     * again. What fails in their ending (their receivers went with that test's Robolectric
     * environment) is left with them.
     */
    private static void endLeftovers() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException gone) {
                // the earlier test's environment is gone
            }
        }
        controllers.clear();
        for (ServiceController<? extends Service> service : serviceControllers) {
            try {
                service.destroy();
            } catch (RuntimeException gone) {
                // the earlier test's environment is gone
            }
        }
        serviceControllers.clear();
    }

    /**
     * Ends the opened activities, newest first, as Android does when their task is closed; screens
     * that keep their fragments in static fields can then be opened again.
     */
    public void closeAll() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) {
                controllers.get(i).pause().stop().destroy();
            }
        }
        controllers.clear();
        opened.clear();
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
                open(next);
            }
        }
        for (Activity activity : opened) {
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                if (started.getComponent() != null) {
                    open(started);
                }
            }
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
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
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            serviceControllers.add(controller);
            services.add(controller.startCommand(0, services.size()).get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a service the app binds to and hands its binder to the app's later bindService
     * calls, as Android does for a service that is already running.
     */
    public <T extends Service> T bindable(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        serviceControllers.add(controller);
        T service = controller.get();
        services.add(service);
        Intent intent = new Intent(app(), type);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), type), service.onBind(intent));
        return service;
    }

    /**
     * Draws the activity's window frame after frame for the given time, as Android does; what moves
     * in draw (a scroll, a drawer sliding open) gets to its end.
     */
    public static void drawFrames(Activity activity, long millis) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (long frame = 0; frame < millis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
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
