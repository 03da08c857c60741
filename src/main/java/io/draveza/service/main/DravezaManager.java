/*
 * Holds the single process-wide instance that starts and resumes tracking for an app. start2
 * checks the API key, the Internet and network-state permissions, the declared service and
 * ViewPager listener support, then creates a session, starts and binds DravezaService, installs a
 * crash handler and builds the MessageHandler. The public static entry points turn calls into
 * numbered message codes and pass them to MessageHandler through sendMessage, but only once
 * instance exists. initState goes from 0 to 1 on start, to 2 when the exit timer fires, and back
 * to 1 when start2 runs again. Running activities are counted in the ActivityExitChecker, and
 * stopSession uses that count to decide when to report going to the background.
 */
package io.draveza.service.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import io.draveza.service.main.diagnostics.ApiRegistry;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.diagnostics.ViewReflection;
import io.draveza.service.main.model.ActivityTarget;
import io.draveza.service.main.screen.ContentData;
import io.draveza.service.main.session.ScreenShotManager;
import io.draveza.service.main.session.Session;
import io.draveza.service.main.session.SessionManager;
import io.draveza.service.main.key.IDravezaAPI;
import io.draveza.service.main.key.TDCAPI;
import io.draveza.service.main.key.DravezaAPI;
import io.draveza.service.main.service.DravezaService;

public class DravezaManager {

    /**
     * Read and written without synchronization. getState reports 0 until instance exists, and the
     * exit timer sets 2 so that the next start2 takes the resume branch.
     */
    private int initState = 0;  //0 : created, 1 : started, 2 : finished
    private static DravezaManager instance = null;
    /**
     * Static so the connection callback can set it and MessageHandler can read it through
     * getService. It stays null until onServiceConnected and becomes null again after a
     * disconnect.
     */
    private static DravezaService service;

    /**
     * Null until initHandler runs, and while it is null sendMessage drops every message silently.
     */
    private Handler handler;
    private ActivityExitChecker sessionTimer;

    public static int getState(){
        if(instance == null) return 0;
        else return instance.initState;
    }

    public static void setState( int state ){
        if(instance != null)instance.initState = state;
    }

    /**
     * An empty key makes initWithKey pass a null api, so checkApiKey falls back to the manifest
     * meta-data.
     */
    public static void init(Activity activity) { initWithKey(activity, ""); }

    public static void initWithApi(Activity activity, @Nullable IDravezaAPI api) { start2( activity, api ); }

    public static void initWithKey(Activity activity, @Nullable String apiKey) {
        initWithApi(activity, (TextUtils.isEmpty(apiKey)) ? null : new DravezaAPI(apiKey));
    }

    /***
     * ViewPager tracker method
     * @param viewPager
     */
    public static void trackViewPager(@Nullable ViewPager viewPager){
        // Skipped when the support library lacks the page listener API, before start, or for a
        // null pager. Code 14 reaches ScreenTracker.setViewPager.
        if(ViewReflection.hasViewPagerPageListener() && instance != null && viewPager != null)
            instance.sendMessage(14, viewPager);
    }

    /***
     * tracking target view
     * @param view target view
     */
    public static void trackView(View view) {
        // Shares code 5 with trackIntValue, and MessageHandler tells them apart by the object's
        // type: a View goes to addTrackedView.
        if(instance != null) instance.sendMessage(5, view);
    }

    /***
     * 특정 element의 value 정의 ( ex : login( value : success/fail) );
     * @param item : element name
     * @param value : element value
     */
    public static void setContent(String item, String value){
        try {
            if (instance != null) instance.sendMessage(11, new ContentData(item, value));
        } catch (Exception e) {
            ErrorReporter.reportException("setContent", e);
        }
    }

    /***
     * 개발자 모드인 경우 screenshot capture를 요청함
     */
    public static void enableDevMode(){
        // Acts only while started (state 1) and when the registered API reports dev mode. Code 4
        // captures both a screenshot and the view objects.
        if(instance != null && getState() == 1 && DeviceInfo.getInstance().api.isDevMode()){
            instance.sendMessageCode(4);
        }
    }

    public static void trackIntValue(int redId){
        // The boxed Integer makes code 5 go to addExcludedId instead of addTrackedView.
        if(instance != null) instance.sendMessage(5, redId);
    }

    /**
     * onResume같은 시점에서 호출할 수 있는 method, 시작되지 않은 상태라면 먼저 초기화함
     * @param activity
     */
    public static void onStart(Activity activity) {
        try {
            // When already started, the activity is only counted, its window wrapped and code 1
            // sent.
            if(getState() == 1) {
                instance.sessionTimer.addActivity(activity);
                instance.addTracking(activity);
                instance.sendMessage(1, activity);
            } else {
                // init goes through start2 with a null api, and start2 itself ends by calling
                // onStart once state is 1. If start2 returns early, instance may still be null and
                // the resulting exception is reported below.
                init(activity);
                instance.sessionTimer.addActivity(activity);
                instance.addTracking(activity);
                instance.sendMessage(1, activity);
            }
        } catch (Exception e) {
            ErrorReporter.reportException("onStart", e);
        }
    }

    /***
     * dravezaStart가 들어갔을시 초기화 및 Activity start 호출
     * @param activity
     * @param api
     */
    public static void start2(Activity activity, @Nullable IDravezaAPI api) {
        try {
            // On a fresh start, each failing check returns early and leaves state 0, so a later
            // onStart retries the whole sequence.
            if(getState() == 0) {
                //init api_key
                if(!checkApiKey(activity, api)) {
                    Log.e("DravezaLog", "API key is not set. Please insert the API key into your AndroidManifest.xml.");
                    return;
                }
                //check permission
                if(!checkInternetPermission(activity)) return;
                //check service
                if(!checkServiceDeclared(activity)) {
                    Log.e("DravezaLog", "Draveza Service is not set. Please insert the Draveza Service into your AndroidManifest.xml.");
                    return;
                }
                //check support library version for view pager
                if(!ViewReflection.hasViewPagerPageListener()) {
                    Log.e("DravezaLog", "You need v4 support library v.22.2.0 and up in order to use Draveza.");
                    return;
                }
                //check Session exist
                SessionManager.getInstance().init(activity);
                Session session = SessionManager.getInstance().createSession();
                // A null session aborts before instance is created, so every public call stays a
                // no-op.
                if(session == null) return;
                //service 시작

                instance = new DravezaManager();
                // Set to 1 before the handler exists, because the closing onStart call relies on
                // it to take the started branch.
                instance.initState = 1;
                ScreenShotManager.getInstance().init();
                // register activity life cycle
                if(Build.VERSION.SDK_INT >= 14) activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleCallbacks());
                //app info
                DeviceInfo.getInstance().setAppInfo(session.getStartElapsed());
                // message handler run
                instance.initService(activity);
                // The handler must exist before code 13 below, which resets the screen tracker, or
                // sendMessage would drop it.
                instance.initHandler(activity);
                // exception handler
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
                //timer
                instance.initSessionTimer();
                instance.sendMessageCode(13);
            } else if(getState() == 2) { //복귀 상황

                //check session exist
                SessionManager.getInstance().init(activity);
                ScreenShotManager.getInstance().init();
                Session session = SessionManager.getInstance().createSession();
                if(session == null) return;
                // service check
                instance.initService(activity);
                instance.initState = 1;
                ErrorReporter.resetErrorIndex();
                DeviceInfo.getInstance().setAppInfo(session.getStartElapsed());
                // reset api
                if(api != null) ApiRegistry.getInstance(activity).setApi(api);
                //service check 2
                if(service != null && service.isService()) {
                    instance.sendMessageCode(13);
                    instance.sendMessageCode(20);
                    instance.sendMessageCode(22);
                }
            }
            // Both branches, and a call made while already in state 1, finish by registering the
            // activity.
            onStart(activity);
        } catch (Exception e) {
            ErrorReporter.reportException("dravezaStart", e);
         }
    }

    /***
     * 커스텀으로 화면의 이름을 정할 경우 사용
     * @param activity : target activity to apply label
     * @param label : label name
     */
    public static void trackScreen(Activity activity, String label) {
        if(instance != null) instance.sendMessage(8, new ActivityTarget(activity, label));
    }

    public static void addSecretView(@Nullable View secretView) {
        try {
            if (instance != null) instance.sendMessage(18, secretView);
        } catch (Exception e) {
            ErrorReporter.reportException("addSecretView", e);
        }
    }

    public static @Nullable DravezaService getService() { return (service != null) ? service : null; }

    /**
     * onStop시 호출하는 method, API 14 미만에서만 session 종료 처리를 함
     * @param activity
     */
    public static void onActivityStop(Activity activity) {
        // Below API 14 start2 registers no lifecycle callbacks, so the app must report the stop
        // through this call.
        if(Build.VERSION.SDK_INT < 14) stopSession(activity);
    }

    /***
     * DravezaService에 연결을 담당하는 object
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs when binding completes. Codes 20 and 22 are at or above 20, so MessageHandler
        // forwards them to the service that was just stored.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((DravezaService.LocalBinder) binder).getService();
            instance.sendMessageCode(20);
            instance.sendMessageCode(22);
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    /***
     * api check, application의 metaData를 읽어서 사용할 수 있는 api key가 있는지 check
     * @param activity
     * @param api, api key 객체
     * @return
     */
    private static  boolean checkApiKey(Activity activity, IDravezaAPI api){
        // Without an explicit api the manifest meta-data supplies one. An explicit api skips the
        // lookup and is registered directly.
        if(api == null) {
            String dravezaKey = "dravezaApiKey";
            String dravezaTDC = "dravezaTDCProjectKey";
            ApplicationInfo ai = null;
            int keyCount = 0;
            try {
                try { ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);} catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    String tdcProjectKey = (String) bundle.get(dravezaTDC);
                    String dravezaApiKey = (String) bundle.get(dravezaKey);
                    // If both meta-data keys are set, the Draveza key is assigned last and wins.
                    // The duplicate is only logged.
                    if (!TextUtils.isEmpty(tdcProjectKey)) {
                        keyCount++;
                        api = new TDCAPI(tdcProjectKey);
                    }
                    if (!TextUtils.isEmpty(dravezaApiKey)) {
                        keyCount++;
                        api = new DravezaAPI(dravezaApiKey);
                    }
                }
                // No usable key fails the start, and that includes a missing meta-data bundle.
                if (keyCount > 1) Log.i("DravezaLog", "Api Key duplicated");
                else if (keyCount == 0) return false;
            } catch (Exception e) {
                ErrorReporter.reportException("checkApiKey", e);
                return false;
            }
        }
        ApiRegistry.getInstance(activity).setApi(api);
        return true;
    }

    private static boolean checkInternetPermission(Activity activity){
        boolean isChecked = false;
        try{
            PackageManager localPackageManager = activity.getPackageManager();
            int internetPermission = localPackageManager.checkPermission("android.permission.INTERNET", activity.getPackageName());
            int networkpermission = localPackageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", activity.getPackageName());
            // Only the first missing permission is logged, and any exception leaves the result
            // false.
            if(internetPermission != PackageManager.PERMISSION_GRANTED ) {
                Log.e("DravezaLog", "Please insert <uses-permission android:name=\"android.permission.INTERNET\" /> into your AndroidManifest.xml.");
            } else if (networkpermission != PackageManager.PERMISSION_GRANTED) {
                Log.e("DravezaLog", "Please insert <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" /> into your AndroidManifest.xml.");
            } else {
                isChecked = true;
            }
        } catch (Exception e) {
        }
        return isChecked;
    }

    /***
     * service가 선언되었는지 check
     * @param activity
     * @return
     */
    private static boolean checkServiceDeclared(Activity activity){
        boolean isSet = false;
        try{
            PackageInfo pack = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SERVICES);
            ServiceInfo[] serv = pack.services;
            if(serv != null){
                for(ServiceInfo s : serv) {
                    // Matched by substring of the simple class name, so any declared service whose
                    // name contains it passes.
                    if(s.name.contains(DravezaService.class.getSimpleName())) {
                        isSet = true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ne){
            isSet = false;
        } catch  (NullPointerException npe) {
            isSet = false;
        } catch (Exception e) {
            ErrorReporter.reportException("dravezaInitCheck", e);
            isSet = false;
        }
        return isSet;
    }

    public static void stopSession(final Activity activity) {
        try{
            if(instance != null && instance.sessionTimer != null) {
                // Each stop removes the activity and sends code 17, which saves the session.
                instance.sessionTimer.removeActivity(activity);
                instance.sendMessageCode(17);
                if(instance.sessionTimer.hasNoActivities()) {
                    // The 500 ms wait and recheck give a following activity time to register
                    // first, so switching between activities does not send code 10 (background).
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try{
                                sleep(500);
                                if(instance.sessionTimer.hasNoActivities()) {
                                    instance.sendMessageCode(10);
                                }
                            } catch (Exception e) {
                                ErrorReporter.reportException("activityStop run", e);
                            }
                        }
                    }.start();
                }
            }
        }catch(Exception e){
            ErrorReporter.reportException("activityStop", e);
        }
    }

    public static DravezaManager getInstance(){
        return instance;
    }

    public static void setLogLevel(int checkInterval){
        // Ignored before start; the int is stored as DeviceInfo's checkIntervalSeconds.
        if(getState() != 0) {
            DeviceInfo.getInstance().checkIntervalSeconds = checkInterval;
        }
    }

    /**
     * background HandlerThread 위에서 message handler를 생성한다.
     * @param activity
     */
    private void initHandler(Activity activity){
        // This background-priority thread's looper serves only messages posted to the handler,
        // because sendMessage calls handleMessage directly.
        HandlerThread handlerThread = new HandlerThread(MessageHandler.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);

        handlerThread.start();
        handler = new MessageHandler(activity, handlerThread.getLooper());
    }

    public static boolean isStarted(){
        return instance != null;
    }

    public void sendMessage(int messageType, Object job){
        if(handler != null) {
            Message msg = handler.obtainMessage(messageType, job);
            // Called directly instead of enqueued, so the job runs on the caller's thread before
            // this returns. The pooled message carries messageType as what and job as obj.
            handler.handleMessage(msg);
        }
    }

    public void sendMessageCode(int messageType) {
        sendMessage(messageType, null);
    }

    private void addTracking(Activity activity){
        try {
            Window window = activity.getWindow();
            Window.Callback callback = window.getCallback();
            // Skips a window that is already wrapped, so repeated onStart calls for one activity
            // do not stack wrappers.
            if (!(callback instanceof WindowCallbackWrapper)) {
                window.setCallback(new WindowCallbackWrapper(activity, callback, handler));
            }
        } catch (Exception e) {
            ErrorReporter.reportException("addTracking", e);
        }
    }

    /**
     * Synchronized and null-checked so only one ActivityExitChecker is ever built. Its timeout
     * sends code 6 (app quit) and sets state 2.
     */
    private synchronized void initSessionTimer() {
        if(sessionTimer == null) {
            sessionTimer = new ActivityExitChecker(new TimeoutListener() {
                @Override public void onTimeout() {
                    instance.sendMessageCode(6);
                    instance.initState = 2;
                }
            });
        }
    }
    
    private void initService(Activity activity){
        try{
            boolean isRunning = false;
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Looks for a running service whose class name contains the service's simple name and
            // whose process name equals the package name.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
                if(service.service.getClassName().contains(DravezaService.class.getSimpleName()) && service.process.equals(activity.getPackageName())) {
                    isRunning = true;
                }
            }
            // The service is started only when not found, and bound in both cases through the
            // application context, so the binding does not depend on this activity.
            if(!isRunning){
                //not start service
                Intent mIntent = new Intent(activity.getApplicationContext(), DravezaService.class);
                activity.getApplicationContext().startService(mIntent);
                activity.getApplicationContext().bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Intent mIntent = new Intent(activity.getApplicationContext(), DravezaService.class);
                activity.getApplicationContext().bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch(Exception e){
            ErrorReporter.reportException("serviceInit", e);
        }
    }
}
