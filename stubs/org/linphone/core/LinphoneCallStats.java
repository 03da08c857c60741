// Stand-in for the Linphone SDK's LinphoneCallStats (not served by any registry): the bandwidth
// measured on one stream of a call. The stand-in sends and receives no media, so what it measures
// stays at 0 kbit/s.
package org.linphone.core;

public class LinphoneCallStats {
    private float downloadBandwidth;
    private float uploadBandwidth;

    public float getDownloadBandwidth() {
        return downloadBandwidth;
    }

    public float getUploadBandwidth() {
        return uploadBandwidth;
    }
}
