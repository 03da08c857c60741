package co.zalravel.tool;

import android.util.Log;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.LinphoneCore;

/**
 * Keeps the SIP accounts of the Linphone core in line with the account stored at sign-up
 * ("sip_id", "sip_password", "sip_domain"). The app uses a single account, index 0.
 */
public class AccountCounter {
    public static final String TAG = AccountCounter.class.getSimpleName();

    /**
     * Number of SIP accounts in the running core; 0 while the Linphone service is not ready.
     */
    public int getCount() {
        return LinphonePreferences.instance().getAccountCount();
    }

    /**
     * Counts the accounts. More than one is left over from an earlier registration, so they are
     * replaced by the stored account.
     */
    public int count() {
        int count = getCount();
        Log.d(TAG, "account count : " + count);
        if (count > 1) {
            update();
        }
        return count;
    }

    /**
     * Removes every SIP account, so this device no longer registers.
     */
    public void reset() {
        LinphonePreferences preferences = LinphonePreferences.instance();
        for (int i = preferences.getAccountCount() - 1; i >= 0; i--) {
            preferences.deleteAccount(i);
        }
    }

    /**
     * Adds the account id@domain with its password to the running core.
     */
    public void configure(String id, String password, String domain) {
        new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
                .setUsername(id)
                .setPassword(password)
                .setDomain(domain)
                .saveNewAccount();
    }

    /**
     * Replaces the accounts with the stored one. A user who is not registered, or has no stored
     * account, is left with none. Nothing changes while the core is not running.
     */
    public void update() {
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null) {
            return;
        }
        reset();
        String id = SpUtils.getString2("sip_id");
        String password = SpUtils.getString2("sip_password");
        String domain = SpUtils.getString2("sip_domain");
        if (SpUtils.getBoolean2("is_registered") && !StringUtils.isEmptyOrNull(id)
                && !StringUtils.isEmptyOrNull(password) && !StringUtils.isEmptyOrNull(domain)) {
            configure(id, password, domain);
        }
    }

    /**
     * Sets the stored account again and registers it, e.g. once the service is back after a
     * regular call.
     */
    public void execute() {
        update();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.refreshRegisters();
        }
    }
}
