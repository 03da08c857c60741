// Stand-in for the Sinch SDK's ClientRegistration (not served by any registry): the app's answer to
// SinchClientListener.onRegistrationCredentialsRequired. register(signature, sequence) completes the start of
// the client that asked; it can be used once.
package com.sinch.android.rtc;

public final class ClientRegistration {

    private final SinchClient client;
    private boolean used = false;

    ClientRegistration(SinchClient client) {
        this.client = client;
    }

    /**
     * The signature and sequence come from the app's own backend. The stand-in can't check the signature
     * against a Sinch service; an empty one fails the start.
     */
    public synchronized void register(String signature, long sequence) {
        if (used) {
            throw new IllegalStateException("this registration was already used");
        }
        used = true;
        client.onRegistered(signature, sequence);
    }
}
