package co.zalravel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.ContactCache;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import server.BackendServer;
import server.Tls;

/**
 * Plays the part of Android for tests and the start command: starts the backend stand-in, creates
 * the services the app starts, and opens the activities the app starts, one after another.
 */
public class AppHost {
    public static final int PORT = 80;
    private static final String WINDOWS_SHOWN = "robolectric.areWindowsMarkedVisible";

    public final List<Activity> opened = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** The activities of the test that runs now; the next test starts without them. */
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** The opened activity that is resumed (the top one), and those stopped under an opaque one. */
    private Activity resumed;
    private final Set<Activity> stopped = new HashSet<>();
    /** The services of the test that runs now; the next test starts without them. */
    private static final List<ServiceController<? extends Service>> runningServices = new ArrayList<>();
    /** Bindable services not created yet (see {@link #bindable}). */
    private final Map<String, ServiceController<? extends Service>> waitingForBind = new HashMap<>();
    /** Services created by the app's bind; the app never unbinds them, so a stop leaves them running. */
    private final List<Service> bound = new ArrayList<>();

    /** What the app asked other apps to do (the phone's dialer, messaging...), in order. */
    public final List<Intent> outside = new ArrayList<>();
    /** Intents of started activities that the host was told to hold back (see {@link #hold}). */
    public final List<Intent> held = new ArrayList<>();
    private final List<String> holding = new ArrayList<>();
    private AddressBook addressBook;
    private long lastStep;
    /** The application of the test that runs now. */
    private static Application application;

    /** The app as Android installs it: signed, with its declared services bindable. */
    public AppHost() {
        endEarlierActivities();
        // An earlier test's app is gone as a killed process is: what it asked is not answered here.
        if (application != null && application != app() && requests(application) != null) {
            requests(application).cancelAll(request -> true);
        }
        application = app();
        pointStaticsAtThisApplication();
        android.content.pm.PackageInfo info = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("00")};
        // The main screen binds the Sinch service on every open (KeypadFragment.onCreateView), and a
        // first launch of a release build may turn on session recording, which binds its service.
        bindable(co.zalravel.premium.SinchService.class);
        bindable(io.draveza.service.main.service.DravezaService.class);
        Robolectric.buildContentProvider(CallLogBook.class).create(CallLog.AUTHORITY);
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

    public static void startBackend() {
        Tls.trustOnThisDevice();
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
     * Opens an activity as Android does for the given intent, after pausing the resumed one. A
     * running singleTask activity, or one asked to the front (or to the top while on top), gets the
     * intent in onNewIntent instead (started again first if it was stopped); a singleTask one also
     * ends the activities above it. Then the activities are arranged as Android does ({@link #arrange}).
     */
    public Activity open(Intent intent) {
        ComponentName component = intent.getComponent();
        Activity running = runningFor(component, intent);
        if (resumed != null) {
            controllers.get(resumed).pause();
            resumed = null;
        }
        if (running != null) {
            int index = opened.indexOf(running);
            if (launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (Activity above : opened.subList(index + 1, opened.size())) {
                    above.finish();
                }
            }
            opened.add(opened.remove(index));
            if (stopped.remove(running)) {
                controllers.get(running).restart();
            }
            controllers.get(running).newIntent(intent);
            arrange();
            return running;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = track(Robolectric.buildActivity(type, intent)).create();
            // An activity that finishes in onCreate is destroyed without being started or resumed.
            boolean finished = controller.get().isFinishing();
            if (finished) {
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume();
            }
            // Services the activity started get their start command before the main looper runs on
            // (and so before a connection to them), as Android queues them.
            startServices();
            opened.add(controller.get());
            if (!finished) {
                controller.visible().topActivityResumed(true);
                controllers.put(controller.get(), controller);
                resumed = controller.get();
            }
            arrange();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does Android's part after activities opened or finished: the top one is resumed (started again
     * if it was stopped); under it the others are paused, and stopped unless the top one is
     * translucent; finished ones are stopped and destroyed.
     */
    private void arrange() {
        Activity top = current();
        if (resumed != null && resumed != top) {
            controllers.get(resumed).pause();
            resumed = null;
        }
        ActivityController<? extends Activity> controller = controllers.get(top);
        if (controller != null && resumed != top) {
            if (stopped.remove(top)) {
                controller.restart();
            }
            controller.resume();
            resumed = top;
        }
        for (Activity activity : new ArrayList<>(opened)) {
            if (activity == top || !controllers.containsKey(activity)) {
                continue;
            }
            if (activity.isFinishing()) {
                stop(activity).destroy();
                controllers.remove(activity);
            } else if (top == null || !translucent(top)) {
                stop(activity);
            }
        }
    }

    /** Stops the activity (pausing it first if resumed) unless it is stopped; returns its controller. */
    private ActivityController<? extends Activity> stop(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.get(activity);
        if (activity == resumed) {
            controller.pause();
            resumed = null;
        }
        if (stopped.add(activity)) {
            controller.stop();
        }
        return controller;
    }

    private static boolean translucent(Activity activity) {
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        boolean translucent = theme.getBoolean(0, false);
        theme.recycle();
        return translucent;
    }

    private Activity runningFor(ComponentName component, Intent intent) {
        int mode = launchMode(component);
        boolean toFront = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        boolean toTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (Activity activity : opened) {
            if (activity.getClass().getName().equals(component.getClassName()) && !activity.isFinishing()
                    && controllers.containsKey(activity) && (toFront || toTop && activity == current())) {
                return activity;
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
     * Ends the opened activities, newest first, as Android does when their task is closed; the
     * screens that keep their fragments in static fields can then be opened again in this test.
     */
    public void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (controllers.containsKey(opened.get(i))) {
                stop(opened.get(i)).destroy();
                controllers.remove(opened.get(i));
            }
        }
        opened.clear();
    }

    /** Activities of this type are recorded in {@link #held} when started, not opened. */
    public AppHost hold(Class<? extends Activity> type) {
        holding.add(type.getName());
        return this;
    }

    /** Whether an activity of this type was started and held back. */
    public boolean started(Class<? extends Activity> type) {
        for (Intent intent : held) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    private void start(Intent intent) {
        if (holding.contains(intent.getComponent().getClassName())) {
            held.add(intent);
        } else {
            open(intent);
        }
    }

    /**
     * Each test runs in a new application, as a new process would; the app's classes keep the
     * application of an earlier test in static fields (e.g. {@code static final app =
     * BridgeApplication.getInstance()}), its system services and its screens in singletons. Those
     * fields are pointed at this test's application and its services, and the screens are dropped.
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
                        } else if (value != null && current.getSystemServiceName(field.getType()) != null) {
                            // a system service (AlarmManager, ...) as this application gets it
                            unsafe.putObject(base, offset, current.getSystemService(field.getType()));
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
     * to start may fail to end; it is dropped all the same. Their services end too.
     */
    private static void endEarlierActivities() {
        for (ActivityController<? extends Activity> controller : running) {
            try {
                if (!controller.get().isDestroyed()) {
                    controller.destroy();
                }
            } catch (RuntimeException e) {
                // it ended with its test
            }
        }
        running.clear();
        for (ServiceController<? extends Service> service : runningServices) {
            try {
                service.destroy();
            } catch (RuntimeException e) {
                // it ended with its test
            }
        }
        runningServices.clear();
    }

    /** Opens the launcher. */
    public Activity launch(Class<? extends Activity> type) {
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

    /**
     * Runs the action (one that opens a screen) and settles while answers from other threads wait,
     * as on a phone, where a new screen is laid out before the network answers what it asked as it
     * opened; the backend stand-in answers within the time Robolectric takes to lay a screen out.
     */
    public Activity settleBeforeAnswers(Runnable action, long millis) {
        synchronized (Looper.getMainLooper().getQueue()) {
            action.run();
            return settle(millis);
        }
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

    /** Settles until every HTTP request the app put on its request queue has been answered. */
    public boolean waitForRequests(long millis) {
        return waitFor(() -> requestsInFlight(app()) == 0, millis);
    }

    private static int requestsInFlight(Application app) {
        try {
            com.android.volley.RequestQueue queue = requests(app);
            if (queue == null) {
                return 0;
            }
            java.lang.reflect.Field current = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            java.util.Set<?> requests = (java.util.Set<?>) current.get(queue);
            synchronized (requests) {
                return requests.size();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's HTTP request queue, or null before its first request. */
    private static com.android.volley.RequestQueue requests(Application app) {
        try {
            java.lang.reflect.Field queueField = co.zalravel.app.BridgeApplication.class.getDeclaredField("requestQueue");
            queueField.setAccessible(true);
            return (com.android.volley.RequestQueue) queueField.get(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void step() {
        // While the app waits for an answer from the network, its clock keeps the network's pace,
        // as a phone's does; with nothing asked, it runs ahead.
        long now = System.currentTimeMillis();
        long elapsed = requestsInFlight(app()) > 0 ? Math.min(100, now - lastStep) : 100;
        lastStep = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        stopServices();
        startServices();
        arrange();
        ShadowApplication application = shadowOf(app());
        Intent next;
        while ((next = application.getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                start(next);
            } else {
                outside.add(next);
            }
        }
        for (Activity activity : new ArrayList<>(opened)) {
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                if (started.getComponent() != null) {
                    start(started);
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

    /**
     * Gives the started services their start command. Services already running get it first, since
     * creating a new one runs the main looper, where a connection the app made to them waits: on
     * Android a started service has its start command before the connection to it.
     */
    private void startServices() {
        List<Intent> later = new ArrayList<>();
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            if (isRunning(service.getComponent().getClassName())) {
                startService(service);
            } else {
                later.add(service);
            }
        }
        for (Intent intent : later) {
            startService(intent);
        }
    }

    /**
     * Ends the services the app stopped, or that stopped themselves, but those the app is bound to,
     * as Android does. Run before the step's starts: Robolectric records stops apart from starts,
     * so a service stopped and started again within one step keeps running.
     */
    private void stopServices() {
        List<String> stopping = new ArrayList<>();
        Intent stop;
        while ((stop = shadowOf(app()).getNextStoppedService()) != null) {
            stopping.add(stop.getComponent().getClassName());
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(runningServices)) {
            Service service = controller.get();
            if ((stopping.contains(service.getClass().getName()) || shadowOf(service).isStoppedBySelf())
                    && services.contains(service) && !bound.contains(service)) {
                services.remove(service);
                runningServices.remove(controller);
                controller.destroy();
            }
        }
    }

    private boolean isRunning(String className) {
        if (waitingForBind.containsKey(className)) {
            return true;
        }
        for (Service running : services) {
            if (running.getClass().getName().equals(className)) {
                return true;
            }
        }
        return false;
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
            // A bindable service is created when the app first binds or starts it, without running
            // the main looper (as ServiceController.create does), where the app's connection to it
            // waits: on Android the service is created and has its start command before that.
            ServiceController<? extends Service> controller = waitingForBind.remove(type.getName());
            if (controller != null) {
                runningServices.add(controller);
                services.add(controller.get());
                bound.add(controller.get());
                controller.get().onCreate();
                controller.get().onStartCommand(intent, 0, services.size());
                return;
            }
            controller = Robolectric.buildService(type, intent).create();
            runningServices.add(controller);
            services.add(controller.startCommand(0, services.size()).get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /*
     * unbindService does not call onServiceDisconnected on Android (only a crashed service does);
     * set before the constructor ends earlier tests' activities, which unbind their services.
     */
    {
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Lets the app bind to a service: its binder goes to the app's bindService calls, and the
     * service is created when the app binds (a bind is recorded as a start), as Android does.
     */
    public <T extends Service> T bindable(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type);
        waitingForBind.put(type.getName(), controller);
        T service = controller.get();
        Intent intent = new Intent(app(), type);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), type), service.onBind(intent));
        return service;
    }

    /** Leaves the app as the Home key does: every opened activity still started is paused and stopped. */
    public void home() {
        for (Activity activity : opened) {
            if (controllers.containsKey(activity)) {
                stop(activity);
            }
        }
        controllers.clear();
    }

    /**
     * An SMS from this number reaches the phone: the SMS_RECEIVED broadcast with one GSM
     * SMS-DELIVER PDU, as the radio hands it to the system.
     */
    public void receiveSms(String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {deliverPdu(from, text)});
        intent.putExtra("format", "3gpp");
        app().sendBroadcast(intent);
    }

    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages waiting
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        writeSemiOctets(pdu, digits);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit default alphabet
        writeSemiOctets(pdu, new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()) + "00");
        try {
            byte[] packed = GsmAlphabet.stringToGsm7BitPacked(text); // starts with the septet count
            pdu.write(packed, 0, packed.length);
        } catch (EncodeException e) {
            throw new IllegalArgumentException(text, e);
        }
        return pdu.toByteArray();
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
    }

    /** Adds a contact with one phone number to the phone's address book. */
    public void addContact(String name, String number) {
        if (addressBook == null) {
            addressBook = Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY).get();
        }
        addressBook.contacts.add(new String[] {name, number});
    }

    /**
     * A contact as the app's contact sync keeps it in the app's database and cache: a US number of no
     * user of the app (no push id).
     */
    public void addSyncedContact(String name, String number, int id) {
        Map<String, String> row = new HashMap<>();
        row.put("name", name);
        row.put("contact", number);
        row.put("standard_number", "1" + number);
        row.put("contact_id", String.valueOf(id));
        row.put("raw_contact_id", String.valueOf(id));
        row.put("gcm_reg_id", "");
        BridgeDatabase.getInstance(app()).insertAddress(row);
        ContactCache.getInstance().reload();
        ContactCache.getInstance().initialize();
        assertTrue(waitFor(() -> !ContactCache.getInstance().isLoading(), 3000));
    }

    /** The address book's phone numbers table (ContactsContract.CommonDataKinds.Phone); its other tables are empty. */
    public static class AddressBook extends ContentProvider {
        final List<String[]> contacts = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] columns = projection != null ? projection : new String[] {ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            MatrixCursor cursor = new MatrixCursor(columns);
            if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                return cursor;
            }
            for (int i = 0; i < contacts.size(); i++) {
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    switch (columns[c]) {
                        case ContactsContract.CommonDataKinds.Phone._ID:
                        case ContactsContract.CommonDataKinds.Phone.CONTACT_ID:
                            row[c] = String.valueOf(i + 1);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME:
                            row[c] = contacts.get(i)[0];
                            break;
                        case ContactsContract.CommonDataKinds.Phone.NUMBER:
                            row[c] = contacts.get(i)[1];
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED:
                            row[c] = "0";
                            break;
                        default:
                            row[c] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The phone's call log (CallLog.Calls), in a table of its own, newest call first as a phone's
     * call-log provider gives it when no order is asked.
     */
    public static class CallLogBook extends ContentProvider {
        private SQLiteDatabase calls;

        @Override
        public boolean onCreate() {
            calls = SQLiteDatabase.create(null);
            calls.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
                    + " type INTEGER, new INTEGER, name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return calls.query("calls", projection, selection, selectionArgs, null, null,
                    sortOrder != null ? sortOrder : CallLog.Calls.DEFAULT_SORT_ORDER);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, calls.insert("calls", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return calls.delete("calls", selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return calls.update("calls", values, selection, selectionArgs);
        }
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
