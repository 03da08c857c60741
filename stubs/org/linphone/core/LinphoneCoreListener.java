// Stand-in for the Linphone SDK's LinphoneCoreListener (not served by any registry): what the
// stand-in core reports to its owner, always on the main thread. The stand-in core reports call
// states and registration states; the other callbacks stand for engine features it does not have
// (chat, presence, events, media), so they default to doing nothing.
package org.linphone.core;

import java.nio.ByteBuffer;

public interface LinphoneCoreListener {

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);

    default void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
    }

    default void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
    }

    default void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
    }

    default void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {
    }

    default void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {
    }

    default void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state) {
    }

    default void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {
    }

    default void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state) {
    }

    default void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state) {
    }

    default void show(LinphoneCore lc) {
    }

    default void displayStatus(LinphoneCore lc, String message) {
    }

    default void displayMessage(LinphoneCore lc, String message) {
    }

    default void displayWarning(LinphoneCore lc, String message) {
    }

    default void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress) {
    }

    default void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) {
    }

    default int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) {
        return 0;
    }

    default void authInfoRequested(LinphoneCore lc, String realm, String username, String domain) {
    }

    default void friendListRemoved(LinphoneCore lc, LinphoneFriendList list) {
    }

    default void friendListCreated(LinphoneCore lc, LinphoneFriendList list) {
    }

    default void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend friend, String url) {
    }

    default void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend friend) {
    }

    default void uploadProgressIndication(LinphoneCore lc, int offset, int total) {
    }

    default void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info) {
    }

    default void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
    }

    default void isComposingReceived(LinphoneCore lc, LinphoneChatRoom room) {
    }

    default void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data) {
    }

    default void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {
    }

    default void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {
    }
}
