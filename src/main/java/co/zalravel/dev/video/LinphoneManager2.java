/*
 * Sets up a Linphone core on Android and keeps it running: the constructor copies bundled raw
 * resources into the app's internal files directory, creates the core from two config files there,
 * sets paths, CPU count, user agent and video device, and then calls iterate every 20 ms on a
 * Timer thread. The order matters because the config files must exist before the core reads them,
 * and every configure step needs a non-null core. If core creation or the resource copy throws,
 * the error is only logged, so the timer is never started, the static instance is never set and
 * core may be null. The class is its own core listener; every callback is empty except callState,
 * which logs.
 */
package co.zalravel.dev.video;

import android.content.Context;
import android.content.pm.PackageManager;

import co.zalravel.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

/**
 * Listener to receive core (and correlated objects -> calls) state changed callbacks
 */
public class LinphoneManager2 implements LinphoneCoreListener {
    /**
     * Used for the files directory, package info and the core's Android context.
     */
    private Context context;
    private LinphoneCore core;
    /**
     * Owns the background thread that drives the core through iterate.
     */
    private Timer scheduler;
    private static LinphoneManager2 instance;

    public LinphoneManager2(Context context) {
        this.context = context;

        LinphoneCoreFactory.instance().setDebugMode(true, "Linphone");

        try {
            // This is the app's internal files directory, which is also where RawFileCopier writes
            // through openFileOutput, so the paths built from it match the copied files.
            String basePath = context.getFilesDir().getAbsolutePath();
            // Must run before the core is created so that both config files already exist on disk.
            copyResources(basePath);

            // The first path is the default config, copied only when missing so that later edits
            // survive restarts; the second is the factory config, overwritten on every start.
            core = LinphoneCoreFactory.instance().createLinphoneCore(this,
                    basePath + "/.linphonerc", basePath + "/linphonerc",
                    null, context

            );
            configureCore(basePath);
            configureUserAgent();

            selectDefaultCamera();

            // Scheduling starts only after configuration, so iterate never runs on a
            // half-configured core; listener callbacks fired from inside iterate run on that timer
            // thread, not the UI thread.
            scheduleIterate();
            // Assigned only on the success path, after the core is running.
            instance = this;
            core.setNetworkReachable(true);
        } catch (LinphoneCoreException e) {
            Log.e("TAG", "Linphone core creation failed", e);
        } catch (IOException e) {
            Log.e("TAG", "Linphone resource copy failed", e);
        }
    }

    private void scheduleIterate() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Each tick lets the core process its pending network and media work and fire
                // listener callbacks.
                core.iterate();
            }
        };

        scheduler = new Timer("LinphoneMini scheduler");
        // Delay 0 and period 20 ms give about 50 iterations a second; Timer.schedule is
        // fixed-delay, so a slow iteration pushes the following ticks back instead of bunching
        // them up.
        scheduler.schedule(task, 0, 20);
    }

    /**
     * configure linphone core user-agent
     */
    private void configureUserAgent() {
        try {
            // Falls back to versionCode when versionName is null, e.g. versionCode 7 becomes the
            // string "7".
            String pVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (pVersionName == null) {
                pVersionName = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            }
            core.setUserAgent("LinphoneMiniAndroid", pVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }
    }

    public void selectDefaultCamera() {
        // The id passed to setVideoDevice comes from the first front-facing camera, else from the
        // last camera in the array. If the array is empty, it stays 0.
        AndroidCameraConfiguration.AndroidCamera[] devices = AndroidCameraConfiguration.retrieveCameras();
        int count = 0;
        for (AndroidCameraConfiguration.AndroidCamera androidCamera : devices) {
            // The loop variable holds a camera id, not a count. With cameras {id 0 back, id 1
            // front} the loop breaks at id 1; with two back cameras {0, 1} it ends on 1.
            count = androidCamera.id;
            if (androidCamera.frontFacing) {
                Log.d("TAG", "setFrontCamAsDefault : " + androidCamera.id);
                break;
            }
        }
        Log.d("TAG", "setFrontCamAsDefault 2: " + count);
        core.setVideoDevice(count);
    }

    /**
     * Copy linphone application raw resources
     *
     * @param basePath file system base path for application files
     * @throws IOException if some process has failed
     */
    private void copyResources(String basePath) throws IOException {
        // These files are written only when absent, so copies already in the files directory are
        // kept.
        RawFileCopier.copyRawIfMissing(context, R.raw.oldphone_mono, basePath + "/oldphone_mono.wav");
        RawFileCopier.copyRawIfMissing(context, R.raw.ringback, basePath + "/ringback.wav");
        RawFileCopier.copyRawIfMissing(context, R.raw.toy_mono, basePath + "/toy_mono.wav");
        RawFileCopier.copyRawIfMissing(context, R.raw.linphonerc_default, basePath + "/.linphonerc");
        // The factory config is rewritten on every start; getName reduces the path to "linphonerc"
        // because copyRawToFile takes a name relative to the files directory.
        RawFileCopier.copyRawToFile(context, R.raw.linphonerc_factory, new File(basePath + "/linphonerc").getName());
        RawFileCopier.copyRawIfMissing(context, R.raw.lpconfig, basePath + "/lpconfig.xsd");
        RawFileCopier.copyRawIfMissing(context, R.raw.rootca, basePath + "/rootca.pem");
    }

    /**
     * configure linphone core once instanced
     *
     * @param basePath file system base path for application files
     */
    private void configureCore(String basePath) {

        core.setContext(context);
        // A null ring path means no ring file is set on the core.
        core.setRing(null);
        core.setRootCA(basePath + "/rootca.pem");
        core.setPlayFile(basePath + "/toy_mono.wav");
        core.setChatDatabasePath(basePath + "/linphone-history.db");
        int availableCores = Runtime.getRuntime().availableProcessors();
        // Passes the device's processor count so the core can size its threaded work to it.
        core.setCpuCount(availableCores);
    }

    /**
     * Every listener callback below is empty except callState.
     */
    @Override
    public void globalState(LinphoneCore linphoneCore, LinphoneCore.GlobalState globalState, String s) {
    }

    @Override
    public void callStatsUpdated(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneCallStats linphoneCallStats) {
    }

    @Override
    public void callEncryptionChanged(LinphoneCore linphoneCore, LinphoneCall linphoneCall, boolean b, String s) {
    }

    @Override
    public void notifyReceived(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneAddress linphoneAddress, byte[] bytes) {
    }

    @Override
    public void notifyReceived(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, String s, LinphoneContent linphoneContent) {
    }

    @Override
    public void transferState(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneCall.State state) {
    }

    @Override
    public void infoReceived(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneInfoMessage linphoneInfoMessage) {
    }

    @Override
    public void subscriptionStateChanged(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, SubscriptionState subscriptionState) {
    }

    @Override
    public void publishStateChanged(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, PublishState publishState) {
    }

    @Override
    public void show(LinphoneCore linphoneCore) {
    }

    @Override
    public void displayStatus(LinphoneCore linphoneCore, String s) {

    }

    @Override
    public void displayMessage(LinphoneCore linphoneCore, String s) {
    }

    @Override
    public void displayWarning(LinphoneCore linphoneCore, String s) {
    }

    @Override
    public void fileTransferProgressIndication(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int i) {
    }

    @Override
    public void fileTransferRecv(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, byte[] bytes, int i) {
    }

    @Override
    public int fileTransferSend(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, ByteBuffer byteBuffer, int i) {
        // Always reports 0 bytes written to the buffer.
        return 0;
    }

    @Override
    public void authInfoRequested(LinphoneCore linphoneCore, String s, String s1, String s2) {
    }

    @Override
    public void friendListRemoved(LinphoneCore linphoneCore, LinphoneFriendList linphoneFriendList) {
    }

    @Override
    public void friendListCreated(LinphoneCore linphoneCore, LinphoneFriendList linphoneFriendList) {
    }

    @Override
    public void newSubscriptionRequest(LinphoneCore linphoneCore, LinphoneFriend linphoneFriend, String s) {
    }

    @Override
    public void notifyPresenceReceived(LinphoneCore linphoneCore, LinphoneFriend linphoneFriend) {
    }

    @Override
    public void uploadProgressIndication(LinphoneCore linphoneCore, int i, int i1) {
    }

    @Override
    public void uploadStateChanged(LinphoneCore linphoneCore, LinphoneCore.LogCollectionUploadState logCollectionUploadState, String s) {
    }

    @Override
    public void dtmfReceived(LinphoneCore linphoneCore, LinphoneCall linphoneCall, int i) {
    }

    @Override
    public void callState(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneCall.State state, String s) {

        // Logs each call state change together with its message.
        Log.d("TAG", "Call state: " + state + "(" + s + ")");
    }

    @Override
    public void isComposingReceived(LinphoneCore linphoneCore, LinphoneChatRoom linphoneChatRoom) {
    }

    @Override
    public void ecCalibrationStatus(LinphoneCore linphoneCore, LinphoneCore.EcCalibratorStatus ecCalibratorStatus, int i, Object o) {
    }

    @Override
    public void messageReceived(LinphoneCore linphoneCore, LinphoneChatRoom linphoneChatRoom, LinphoneChatMessage linphoneChatMessage) {
    }

    @Override
    public void registrationState(LinphoneCore linphoneCore, LinphoneProxyConfig linphoneProxyConfig, LinphoneCore.RegistrationState registrationState, String s) {
    }

    @Override
    public void configuringStatus(LinphoneCore linphoneCore, LinphoneCore.RemoteProvisioningState remoteProvisioningState, String s) {
    }

    /**
     * Returns null if core creation failed in the constructor.
     */
    public LinphoneCore getCore() {
        return this.core;
    }
}
