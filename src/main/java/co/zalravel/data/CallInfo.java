/*
 * Holds the timing and quality figures of one call, filled in step by step as the call moves on.
 * Each mark method measures the time since stateChangeTime, stores it in one field and restarts
 * stateChangeTime, so the connecting, ringing and connected periods come out as consecutive
 * slices. The expected order is connect or fail, then ringing stopped, then call ended. Guards on
 * isOutgoing, state and fields that are already filled keep each slice from being overwritten
 * later. markCallEnded also reads the account domain and averages bandwidth from the in-call
 * activity when it is active.
 */
package co.zalravel.data;

import android.os.SystemClock;
import android.util.Log;

import co.zalravel.tool.PackageUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.InZalraVelActivity;

import org.linphone.LinphonePreferences;

public class CallInfo {
    public static transient String TAG = CallInfo.class.getSimpleName();

    public String peerAddress;
    public String registeredPhone = SpUtils.getString2("registered_phone");
    public String peerNotificyTag;
    public boolean isOutgoing;                         // direction
    public String domain;                           // accountDomain
    public int state;                               // state
    public long startTime;
    /**
     * Base time taken from elapsedRealtime for every duration here; each mark method that records
     * a slice resets it to now.
     */
    public transient long stateChangeTime;
    public long connectingTime;
    public long ringingTime;
    public long connectDuration;
    public int failCode;                            // 실패원인
    public boolean isEncrypted;
    public boolean isVideoCapable;
    public boolean isMicReady;
    public int sentPerSecond = 0;
    public int receivedPerSecond = 0;
    public String lastError = "";

    /**
     * startTime is wall-clock time, while stateChangeTime uses elapsedRealtime, so measured slices
     * do not jump if the device clock is changed.
     */
    public CallInfo(String addr, boolean isOut, int state) {
        this.peerAddress = addr;
        this.isOutgoing = isOut;
        this.state = state;
        this.startTime = System.currentTimeMillis();
        this.stateChangeTime = SystemClock.elapsedRealtime();
        // isVideoCapable takes the mobile-data check and isMicReady takes the Wi-Fi check; both
        // are sampled once here and never refreshed.
        this.isVideoCapable = TelephonyAudioHelper.isMobileDataConnected();
        this.isMicReady = TelephonyAudioHelper.isWifiConnected();

        Log.d(TAG, "CallInfo(" + this.peerAddress + "," + isOut + "," + state + ")");
    }

    public CallInfo(CallRecord record) {
        // Treats the call as outgoing.
        this(record, true);
    }

    public CallInfo(CallRecord record, boolean isOut) {
        // Outgoing calls use the normalized number and others use the raw one. state is fixed at
        // 2, which passes the state % 4 == 2 checks in markFailed and markConnected.
        this.peerAddress = isOut ? record.normalizedNumber : record.number;
        this.isOutgoing = isOut;
        this.state = 2;
        this.startTime = System.currentTimeMillis();
        this.stateChangeTime = SystemClock.elapsedRealtime();
        this.isVideoCapable = TelephonyAudioHelper.isMobileDataConnected();
        this.isMicReady = TelephonyAudioHelper.isWifiConnected();
        Log.d(TAG, "CallInfo(Address(" + this.peerAddress + "," + isOut + ")");
    }

    // Call fail 체크 (발신 중 첫 실패만 기록)
    public void markFailed(int errorCode) {
        // Only the first failure of an outgoing call whose state modulo 4 is 2 (2, 6, ...) is
        // kept; later calls find failCode non-zero and change nothing. Example: stateChangeTime
        // 10000 and now 13500 give connectingTime 3500 ms.
        if (this.isOutgoing && this.state % 4 == 2 && this.failCode == 0) {
            this.connectingTime = SystemClock.elapsedRealtime() - this.stateChangeTime;

            this.stateChangeTime = SystemClock.elapsedRealtime();
            this.failCode = errorCode;
        }
        Log.d(TAG, "checkFail(" + errorCode + ")");
    }

    // 일반 전화로 전환
    public void markChangedToNormal(CallRecord record) {
        // Clears isOutgoing, so markFailed, markConnected and the bandwidth part of markCallEnded
        // no longer apply, and both clocks restart from the switch.
        this.isOutgoing = false;
        this.peerAddress = record.number;
        this.startTime = System.currentTimeMillis();
        this.stateChangeTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "checkChangeToNormal(" + record + ")");
    }

    // connecting 완료
    public void markConnected() {
        // Same guard as markFailed without the failCode check; if both run, the later one
        // overwrites connectingTime.
        if (this.isOutgoing && this.state % 4 == 2)
        {
            this.connectingTime = SystemClock.elapsedRealtime() - this.stateChangeTime;
            this.stateChangeTime = SystemClock.elapsedRealtime();
        }
        Log.d(TAG, "checkConnectingComplete()");
    }

    // 벨이 끊김
    public void markRingingStopped() {
        // Records ringing only once, because ringingTime stays 0 until set. Applies to outgoing
        // calls and to any call whose state modulo 4 is 0 or 1.
        if ((this.isOutgoing || this.state % 4 == 1 || this.state % 4 == 0) && this.ringingTime == 0) {
            this.ringingTime = SystemClock.elapsedRealtime() - this.stateChangeTime;
            this.stateChangeTime = SystemClock.elapsedRealtime();
        }
        Log.d(TAG, "checkRingingStop()");
    }

    // 연결 시간 및 upload / download bitrate 체크
    public void markCallEnded() {
        // connectDuration acts as a done flag, so a second end event keeps the first figures; a
        // failed outgoing call leaves it at 0.
        if (connectDuration == 0) {
            if (this.isOutgoing) {
                if (this.failCode == 0) {
                    this.connectDuration = SystemClock.elapsedRealtime() - this.stateChangeTime;
                    this.domain = LinphonePreferences.instance().getAccountDomain(0);
                    if (InZalraVelActivity.isActive()) {
                        int totalSent = InZalraVelActivity.getInstance().getTotalUploadBandwidth();
                        int totalRecv = InZalraVelActivity.getInstance().getTotalDownloadBandwidth();
                        int sampleCount = InZalraVelActivity.getInstance().getStatsSampleCount();
                        if (sampleCount != 0) {
                            // Integer averages over the collected samples, e.g. total 1000 over 3
                            // samples gives 333; with no samples both stay 0.
                            this.sentPerSecond = totalSent / sampleCount;
                            this.receivedPerSecond = totalRecv / sampleCount;
                        }
                    }
                }
            } else {
                this.connectDuration = SystemClock.elapsedRealtime() - this.stateChangeTime;
            }
        }
        Log.d(TAG, "checkCallEnd() " + receivedPerSecond + " / " + sentPerSecond);
    }

    @Override
    public String toString() {
        return PackageUtils.describe(this);
    }
}
