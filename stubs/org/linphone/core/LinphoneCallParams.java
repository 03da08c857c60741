// Stand-in for the Linphone SDK's LinphoneCallParams (not served by any registry): the media
// choices of one side of a call, copied as Linphone copies them.
package org.linphone.core;

public class LinphoneCallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;
    private int audioBandwidth;

    LinphoneCallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    LinphoneCallParams copy() {
        LinphoneCallParams copy = new LinphoneCallParams(videoEnabled);
        copy.lowBandwidth = lowBandwidth;
        copy.audioBandwidth = audioBandwidth;
        return copy;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enable) {
        this.lowBandwidth = enable;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidth;
    }

    /**
     * Upper limit for the audio stream in kbit/s; 0 means no limit.
     */
    public void setAudioBandwidth(int value) {
        this.audioBandwidth = value;
    }
}
