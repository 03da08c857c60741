// Stand-in for the Linphone Android app's LinphonePreferences (the Linphone app is not served by
// any registry): the settings the app gives (ringtone, debug, auto start, video choices) are kept
// in memory for the process; the accounts are the proxy configs of the running core
// (LinphoneManager), so none are there before LinphoneService is ready.
package org.linphone;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

public class LinphonePreferences {
    private static LinphonePreferences instance;

    private volatile String ringtone;
    private volatile boolean autoStart;
    private volatile boolean videoEnabled;
    private volatile boolean initiateVideoCall;
    private volatile boolean automaticallyAcceptVideoRequests;
    private final boolean animationsEnabled = true;

    public static synchronized LinphonePreferences instance() {
        if (instance == null) {
            instance = new LinphonePreferences();
        }
        return instance;
    }

    private LinphoneProxyConfig getAccount(int n) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            return null;
        }
        LinphoneProxyConfig[] accounts = lc.getProxyConfigList();
        return n < accounts.length ? accounts[n] : null;
    }

    public int getAccountCount() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        return lc == null ? 0 : lc.getProxyConfigList().length;
    }

    /**
     * Turns registration of account n on (registers it) or off (unregisters it).
     */
    public void setAccountEnabled(int n, boolean enabled) {
        LinphoneProxyConfig account = getAccount(n);
        if (account != null) {
            account.enableRegister(enabled);
        }
    }

    public boolean isAccountEnabled(int n) {
        LinphoneProxyConfig account = getAccount(n);
        return account != null && account.registerEnabled();
    }

    public String getAccountDomain(int n) {
        LinphoneProxyConfig account = getAccount(n);
        return account == null ? null : account.getDomain();
    }

    public void deleteAccount(int n) {
        LinphoneProxyConfig account = getAccount(n);
        if (account != null) {
            LinphoneManager.getLc().removeProxyConfig(account);
        }
    }

    /**
     * Adds an account to the core, which registers it with its domain:
     * new AccountBuilder(lc).setUsername(id).setPassword(password).setDomain(domain).saveNewAccount().
     */
    public static class AccountBuilder {
        private final LinphoneCore lc;
        private String username;
        private String password;
        private String domain;

        public AccountBuilder(LinphoneCore lc) {
            this.lc = lc;
        }

        public AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public void saveNewAccount() {
            lc.addProxyConfig(new LinphoneProxyConfig("sip:" + username + "@" + domain, password));
        }
    }

    public void setRingtone(String path) {
        this.ringtone = path;
    }

    /**
     * The file (or ringtone URI) incoming calls ring with, as last given by setRingtone; for tests.
     */
    public String getRingtone() {
        return ringtone;
    }

    public void setDebugEnabled(boolean enabled) {
        LinphoneCoreFactory.instance().setDebugMode(enabled, "Linphone");
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Also turns video capture and display on or off on the running core.
     */
    public void enableVideo(boolean enabled) {
        this.videoEnabled = enabled;
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.enableVideo(enabled, enabled);
        }
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setInitiateVideoCall(boolean initiate) {
        this.initiateVideoCall = initiate;
    }

    public void setAutomaticallyAcceptVideoRequests(boolean accept) {
        this.automaticallyAcceptVideoRequests = accept;
    }

    public boolean shouldAutomaticallyAcceptVideoRequests() {
        return automaticallyAcceptVideoRequests;
    }

    public boolean areAnimationsEnabled() {
        return animationsEnabled;
    }
}
