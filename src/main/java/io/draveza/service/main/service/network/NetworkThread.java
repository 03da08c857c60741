package io.draveza.service.main.service.network;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.DravezaManager;
import io.draveza.service.main.http.RequestParams;
import io.draveza.service.main.diagnostics.DeviceUtils;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.model.ActionTimer;
import io.draveza.service.main.screen.ScreenInfo;
import io.draveza.service.main.screen.ScreenshotInfo;
import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.session.ScreenShotManager;
import io.draveza.service.main.session.Session;
import io.draveza.service.main.session.SessionManager;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Worker thread that takes Messages from an unbounded blocking queue and runs one request per
 * message, chosen by its what code. A retry adds a copy to the tail, so everything already queued
 * runs before the retried message.
 */
public class NetworkThread extends Thread {
    private static final String TAG = NetworkThread.class.getSimpleName();

    /**
     * Limit shared by two counters: uploadRetryCount for codes 21 and 23, and sessionRetryCount
     * for code 22. Both are reset only in initSetting.
     */
    private static final int UPLOAD_RETRY = 5;
    private static final int RETRY_DELAY = 5000;
    private static final int FIELDTEST_MODE = 0x0002;

    private Context context;
    /**
     * Scratch reference only. Each enqueue creates a new Message, so overwriting this field never
     * changes a message already in the queue.
     */
    private Message msg;
    private BlockingQueue<Message> messsageQueue;
    private Thread thread;
    private int sessionRetryCount;
    private int uploadRetryCount;
    private boolean stopServiceOnExit;

    private ArrayList<Session> pendingSessionList;

    public NetworkThread(Context _dravezaContext) {
        context = _dravezaContext;
        sessionRetryCount = 0;
        uploadRetryCount = 0;

        messsageQueue = new LinkedBlockingQueue<>();
        // sleep is static, so every thread.sleep call pauses the calling thread. This field is
        // otherwise used only as the target of interrupt in initSetting.
        thread = new Thread();
    }

    private void enqueueWhat(int _what) {
        enqueueMessage(_what, null);
    }

    /**
     * Runs only for an unsent session whose file exists. Success removes the session and stops the
     * service. Failure waits, bumps uploadRetryCount and re-queues the same session, so
     * getTransferStatus stops the retries once the count reaches UPLOAD_RETRY.
     */
    private void requestForceSessionClose(final int _what, final Session session) {

        try {
            if ( session != null && !session.isEnded()) {
                RequestParams params = new RequestParams();
                File file = session.getGzipFile();
                if ( file != null && file.exists()) {
                    params.put("f", file);
                    params.put("d", JsonBuilder.buildSessionCloseJson(context, session).toString());
                    ApiClient.sendSession(session, _what, params, new ResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            SessionManager.getInstance().deleteSession(session);

                            context.stopService(new Intent(context, DravezaService.class));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                            try {
                                uploadRetryCount++;
                                thread.sleep(RETRY_DELAY);
                                enqueueMessage(_what, session);
                            } catch ( Exception e ) {
                                ErrorReporter.reportException("requestForceSessionClose", e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("requestForceSessionClose", e);
        }
    }

    /**
     * Runs only while the object is still registered and its page's ScreenInfo is found under the
     * package name. The PNG is deleted only on success, and a failure is reported but not retried.
     */
    private void requestUploadObjScreenShot(final int _what, final ScreenshotInfo info) {

        try {
            if ( ScreenShotManager.getInstance().checkObjScreenShot(info.getPackageName(), info.getClassName()) ) {
                File file = info.getFile();
                ScreenInfo screenInfo = ScreenShotManager.getInstance().getScreenInfoMap().get(info.getPackageName());

                if ( file != null && file.exists() && screenInfo != null ) {
                    RequestParams params = new RequestParams();
                    params.put("d", JsonBuilder.buildObjScreenUploadJson(screenInfo, info).toString());
                    params.put("f", file, "image/png");
                    ApiClient.sendForm(_what, params, new ResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            info.deleteFile();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                            ErrorReporter.reportSendFailure(statusCode, "requestUploadObjScreenShot");
                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("requestUploadObjScreenShot", e);
        }
    }

    /**
     * Runs only for a registered page with an existing JPEG. The file is deleted on success; a
     * failure is reported but not retried.
     */
    private void requestUploadScreenShot(final int _what, final ScreenInfo screenInfo) {

        try {
            if ( ScreenShotManager.getInstance().checkScreenShot(screenInfo.getPageKey()) ) {
                File file = screenInfo.getScreenShotFile();
                if ( file != null && file.exists() ) {
                    RequestParams params = new RequestParams();
                    params.put("d", JsonBuilder.buildScreenUploadJson(screenInfo).toString());
                    params.put("f", file, "image/jpeg");
                    ApiClient.sendForm(_what, params, new ResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            screenInfo.deleteScreenShot();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                            ErrorReporter.reportSendFailure(statusCode, "requestUploadScreenShot");
                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("requestUploadScreenShot", e);
        }
    }

    private void enqueueMessage(int what, Object _obj) {
        msg = new Message();
        msg.what = what;
        msg.obj = _obj;

        messsageQueue.add(msg);
    }

    // network type 3 blocks everything; state 2 only passes on network type 2
    private boolean isTransferAllowed(int netState, int state) {

        // States 0 and 3 also block. Examples: network 1 with state 1 passes, network 1 with state
        // 2 fails, network 2 with state 2 passes.
        if ( netState != 3
                && state != 3
                && state != 0 ) {

            if ( netState == 2 || state != 2 ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the message should run now, and false when it was dropped or re-queued.
     * Any positive type drops every message whether or not it has expired, because the second
     * check catches whatever the first lets through.
     */
    private boolean getTransferStatus(Message _msg, int netState) {
        ActionTimer actionTimer = DeviceInfo.getInstance().getEventListener();

        try {
            if (actionTimer.getType() == FIELDTEST_MODE && System.currentTimeMillis() < actionTimer.getExpiry()) {

                if ( stopServiceOnExit ) {
                    context.stopService(new Intent(context, DravezaService.class));
                }

                return false;
            }

            if (actionTimer.getType() > 0) {

                if ( stopServiceOnExit ) {
                    context.stopService(new Intent(context, DravezaService.class));
                }

                return false;
            }

            switch (_msg.what) {
                // Code 20 is re-queued without limit while the network type is 3; no counter is
                // involved.
                case 20:
                    if ( netState == 3 ) {
                        thread.sleep(RETRY_DELAY);
                        enqueueCopy(_msg);
                        return false;
                    }
                    break;

                case 21:
                case 23:
                    int state = actionTimer.getStep(0);

                    // Reaching the limit clears the whole queue, not just this message.
                    if (uploadRetryCount >= UPLOAD_RETRY) {
                        messsageQueue.clear();
                        try {
                            if ( DravezaManager.getState() != 1 ) {
                                context.stopService(new Intent(context, DravezaService.class));
                            }
                        } catch ( Exception e ) {
                            ErrorReporter.reportException("getTransferStatus", e);
                        }
                        return false;
                    }
                    else if (!isTransferAllowed(netState, state)) {
                        uploadRetryCount++;
                        thread.sleep(RETRY_DELAY);
                        enqueueCopy(_msg);
                        return false;
                    }
                    break;
                case 22:

                    int sessionstate = actionTimer.getStep(0);

                    // This counter grows on every pass, successful ones included. With a limit of
                    // 5, at most four code-22 messages get through until initSetting resets it.
                    sessionRetryCount++;

                    if (sessionRetryCount >= UPLOAD_RETRY) {
                        if ( DravezaManager.getState() != 1 ) {
                            context.stopService(new Intent(context, DravezaService.class));
                        }
                        return false;
                    }
                    else if (!isTransferAllowed(netState, sessionstate)) {
                        thread.sleep(RETRY_DELAY);
                        enqueueCopy(_msg);
                        return false;
                    }

                    break;
                case 24:
                    int gesturestate = actionTimer.getStep(2);

                    // Codes 24 and 28 are dropped without a retry when blocked.
                    if (!isTransferAllowed(netState, gesturestate)) {
                        return false;
                    }
                    break;
                case 28:
                    int recordstate = actionTimer.getStep(1);

                    if (!isTransferAllowed(netState, recordstate)) {
                        return false;
                    }
                    break;
            }
            return true;
        } catch (Exception e) {
            ErrorReporter.reportException("getTransferStatus", e);
            // An error during the check lets the message run rather than losing it.
            return true;
        }
    }

    /**
     * requestTime is taken just before the send so that parseServerSetting can correct for half
     * the round trip. A failed open is retried without limit, but only while the manager state is
     * 1.
     */
    private void requestSessionOpen(final int _what) {

        try {
            Session session = SessionManager.getInstance().getCurrentSession();
            StringEntity jsonEntity = new StringEntity(JsonBuilder.buildSessionOpenJson(session).toString(), "UTF-8");

            final long requestTime = SystemClock.elapsedRealtime();
            ApiClient.sendJson(context, _what, jsonEntity, new ResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        ActionTimer actionTimer = JsonBuilder.parseServerSetting(requestTime, response);
                        if ( actionTimer.getStep(1) != 3 ) {
                            DravezaManager.getInstance().sendMessageCode(7);
                        }
                        if ( actionTimer.getStep(2) != 3 ) {
                            enqueueWhat(24);
                        }

                        // parseServerSetting returns the instance it got from getEventListener, so
                        // this stores the same object back.
                        DeviceInfo.getInstance().setEventListener(actionTimer);
                    } catch ( Exception e ) {
                        ErrorReporter.reportException("requestSeessionOpen2", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    try {
                        if ( DravezaManager.getState() == 1 ) {
                            ErrorReporter.reportSendFailure(statusCode, "requestSeessionOpen");
                            thread.sleep(RETRY_DELAY);
                            enqueueWhat(_what);
                        }
                    } catch ( Exception e ) {
                        ErrorReporter.reportException("requestSeessionOpen3", e);
                    }
                }
            });
        } catch (Exception e) {
            ErrorReporter.reportException("requestSeessionOpen4", e);
        }
    }

    /**
     * Serves both the current session (code 21) and the pending list (code 22). For 22, success or
     * a missing file removes the head and queues 22 again to send the next one. For 21, success
     * stops the service unless the state is 1. A failure adds to the counter that matches the code
     * and re-queues.
     */
    private void requestSession(final int _what, final Session session) {

        try {
            File file = session.getGzipFile();

            if ( file != null && file.exists()) {
                RequestParams params = new RequestParams();

                params.put("f", file);
                params.put("d", JsonBuilder.buildSessionCloseJson(context, session).toString());

                ApiClient.sendSession(session, _what, params, new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (_what == 22) {
                                pendingSessionList.remove(session);
                                enqueueWhat(_what);
                            } else {
                                if ( DravezaManager.getState() != 1 ) {
                                    context.stopService(new Intent(context, DravezaService.class));
                                }
                            }
                            SessionManager.getInstance().deleteSession(session);
                        } catch ( Exception e ) {
                            if ( DravezaManager.getState() != 1 ) {
                                context.stopService(new Intent(context, DravezaService.class));
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        try {
                            ErrorReporter.reportSendFailure(statusCode, "requestSession");
                            thread.sleep(RETRY_DELAY);
                            if ( _what == 22 ) {
                                sessionRetryCount++;
                            } else {
                                uploadRetryCount++;
                            }
                            enqueueWhat(_what);
                        } catch ( Exception e ) {
                            ErrorReporter.reportException("requestSeessionOpen3", e);
                        }
                    }
                });

            } else if (_what == 22) {
                pendingSessionList.remove(session);
                SessionManager.getInstance().deleteSession(session);
                enqueueWhat(_what);
            }
        } catch (Exception e) {
            // Only a SocketException is retried here. Any other exception stops the service unless
            // the state is 1.
            if ( e instanceof SocketException ) {
                if ( _what == 22 ) {
                    sessionRetryCount++;
                } else {
                    uploadRetryCount++;
                }
                enqueueWhat(_what);
            }
            else if (DravezaManager.getState() != 1) {
                context.stopService(new Intent(context, DravezaService.class));
            }
            ErrorReporter.reportException("requestSession2", e);
        }
    }

    private void requestSessionClose(final int _what) {
        try {
            if (DeviceInfo.getInstance().getEventListener().isInitialized()) {

                Session session = SessionManager.getInstance().getCurrentSession();
                requestSession(_what, session);

            } else if (DravezaManager.getState() != 1) {
                context.stopService(new Intent(context, DravezaService.class));
            }
            // Clearing after the send drops everything queued before the close. Retries enqueued
            // later by the callbacks are kept.
            messsageQueue.clear();
        } catch (Exception e) {
            ErrorReporter.reportException("requestSessionClose", e);
        }
    }

    /**
     * The list is loaded once and reused until initSetting sets it back to null. Each code-22
     * message sends only the head; the callback queues the next one.
     */
    private void requestResendSession(int _what) {

        try {
            // 한개씩만 보내자..
            if (pendingSessionList == null) {
                pendingSessionList = SessionManager.getInstance().getOpenSessions();
            }

            if ( !pendingSessionList.isEmpty()) {
                requestSession(_what, pendingSessionList.get(0));
            }
        } catch (Exception e) {
            ErrorReporter.reportException("requestResendSession", e);
        }
    }

    private void requestScreenshotInfo(final int _what) {

        try {
            Session session = SessionManager.getInstance().getCurrentSession();
            StringEntity jsonEntity = new StringEntity(JsonBuilder.buildSessionBaseJson(session).toString(), "UTF-8");
            ApiClient.sendJson(context, _what, jsonEntity, new ResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        // If "method" or "take" is missing, all three manager calls below are
                        // skipped.
                        int configuration = response.getInt("method");
                        int capture = response.getInt("take");
                        ArrayList<ScreenInfo> screenInfoList = JsonBuilder.parseScreenList(response);
                        ArrayList<ScreenshotInfo> screenshotInfoList = JsonBuilder.parseScreenObjectList(response);

                        ScreenShotManager.getInstance().configure(configuration, capture, screenInfoList, screenshotInfoList);
                        ScreenShotManager.getInstance().sendAllScreenShot();
                        ScreenShotManager.getInstance().sendAllObjScreenShot();
                    } catch ( Exception e ) {
                        ErrorReporter.reportException("requestScreenshotInfo", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    ErrorReporter.reportSendFailure(statusCode, "requestScreenshotInfo");
                }
            });
        } catch (Exception e) {
            ErrorReporter.reportException("requestScreenshotInfo2", e);
        }
    }

    private void uploadAppIcon(final int _what) {

        try {
            File file = DeviceInfo.getInstance().getAppIconFile();
            if ( file != null && file.exists()) {
                RequestParams params = new RequestParams();
                params.put("d", JsonBuilder.buildAppIconUploadJson().toString());
                params.put("f", file);
                ApiClient.sendForm(_what, params, new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        DeviceInfo.getInstance().deleteAppIcon();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        ErrorReporter.reportSendFailure(statusCode, "uploadAppIcon");
                    }
                });
            }
        } catch (Exception e) {
            ErrorReporter.reportException("uploadAppIcon", e);
        }
    }

    /**
     * Queues a new instance because the message passed in has already been taken from the queue.
     */
    public void enqueueCopy(Message _msg) {
        msg = new Message();
        msg.copyFrom(_msg);

        messsageQueue.add(msg);
    }

    /**
     * Resets the counters, the pending list and the queue before updating and saving the timer.
     * The interrupt targets the thread field, not this worker.
     */
    public void initSetting(boolean stopService) {

        try {
            sessionRetryCount = 0;
            uploadRetryCount = 0;

            this.stopServiceOnExit = stopService;

            pendingSessionList = null;
            if ( messsageQueue != null ) messsageQueue.clear();
            if ( thread != null ) {
                thread.interrupt();
            }

            ActionTimer actionTimer = DeviceInfo.getInstance().getEventListener();
            actionTimer.tick(stopService);
            actionTimer.save(context);
        } catch ( Exception e ) {
            ErrorReporter.reportException("initSetting", e);
        }
    }

    @Override
    public void run() {
        super.run();
        try {
            // Looper.prepare throws if the thread already has a Looper, so run must execute only
            // once per thread. The loop never ends normally; any escaping exception clears the
            // queue and ends the worker for good.
            Looper.prepare();
            while (true) {
                Message _msg = messsageQueue.take();

                // The network type is read fresh for each message, so a retry sees the current
                // connection.
                final int netState = DeviceUtils.getNetworkType(context);
                if ( !getTransferStatus(_msg, netState) ) {
                    continue;
                }

                // Codes 25, 23 and 27 need an obj of the matching type; otherwise the message is
                // dropped silently.
                switch (_msg.what) {
                    case 20:
                        requestSessionOpen(_msg.what);
                        break;
                    case 21:
                        requestSessionClose(_msg.what);
                        break;
                    case 25:
                        if (_msg.obj instanceof ScreenInfo) {
                            requestUploadScreenShot(_msg.what, (ScreenInfo) _msg.obj);
                        }
                        break;
                    case 23:
                        if ( _msg.obj instanceof Session ) {
                            requestForceSessionClose(_msg.what, (Session) _msg.obj);
                        }
                        break;
                    case 22:
                        requestResendSession(_msg.what);
                        break;
                    case 27:
                        if ( _msg.obj instanceof ScreenshotInfo ) {
                            requestUploadObjScreenShot(_msg.what, (ScreenshotInfo) _msg.obj);
                        }
                        break;
                    case 28:
                        uploadAppIcon(_msg.what);
                        break;
                    case 24:
                        requestScreenshotInfo(_msg.what);
                        break;
                }
            }
        } catch (Exception e) {
            messsageQueue.clear();
            ErrorReporter.reportException("network run", e);
            if ( stopServiceOnExit ) {
                context.stopService(new Intent(context, DravezaService.class));
            }
        }
    }
}
