// Stand-in for the Linphone SDK's LinphoneCallStats (not served by any registry): the bandwidth
// measured on one stream of a call. The stand-in moves no media; while the call's streams run, it
// counts each stream as carrying its nominal rate both ways (audio 32 kbit/s, video 256 kbit/s),
// audio sends nothing while the microphone is muted, and any other state measures 0 kbit/s.
package org.linphone.core;

public class LinphoneCallStats {
    static final float AUDIO_KBITS = 32;
    static final float VIDEO_KBITS = 256;

    private final LinphoneCall call;
    private final boolean video;

    LinphoneCallStats(LinphoneCall call, boolean video) {
        this.call = call;
        this.video = video;
    }

    private boolean running() {
        return call.state == LinphoneCall.State.StreamsRunning
                && (!video || call.currentParams.getVideoEnabled());
    }

    public float getDownloadBandwidth() {
        return running() ? (video ? VIDEO_KBITS : AUDIO_KBITS) : 0;
    }

    public float getUploadBandwidth() {
        if (!running() || (!video && call.core.isMicMuted())) {
            return 0;
        }
        return video ? VIDEO_KBITS : AUDIO_KBITS;
    }
}
