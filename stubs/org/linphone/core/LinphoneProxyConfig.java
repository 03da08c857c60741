// Stand-in for the Linphone SDK's LinphoneProxyConfig (not served by any registry): one SIP
// account (identity, domain, password) and its registration state on the stand-in core.
package org.linphone.core;

public class LinphoneProxyConfig {
    private final String identity;
    private final String domain;
    final String password;
    private boolean registerEnabled = true;
    LinphoneCore core;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    /**
     * identity is the account's address, e.g. "sip:1234@sip.example.org"; its domain is the
     * server the account registers with.
     */
    public LinphoneProxyConfig(String identity, String password) {
        this.identity = identity;
        this.password = password;
        String parsedDomain;
        try {
            parsedDomain = LinphoneAddress.parse(identity).getDomain();
        } catch (LinphoneCoreException e) {
            parsedDomain = null;
        }
        this.domain = parsedDomain;
    }

    public String getIdentity() {
        return identity;
    }

    public String getDomain() {
        return domain;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    /**
     * On a core, turning registration on registers the account and turning it off unregisters it.
     */
    public void enableRegister(boolean enable) {
        boolean changed = registerEnabled != enable;
        this.registerEnabled = enable;
        if (changed && core != null) {
            core.saveProxyConfigs();
            if (enable) {
                core.register(this);
            } else {
                core.unregister(this);
            }
        }
    }
}
