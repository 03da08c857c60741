/*
 * A serializable bag of contact, call-log and SIP account data, built through several constructors
 * that each fill a different subset of fields and leave the rest at Java defaults. Name lookups go
 * through formatName, which returns the first non-empty value among imageUrl, personName,
 * displayName and a fallback. getDisplayTitle, getLabel and the full constructor's hashedId all
 * derive from it. callState drives the incoming, outgoing and missed tests, and toString dumps the
 * fields by reflection while leaving out sipPassword.
 */
package co.zalravel.data;

import co.zalravel.tool.KoreanKeypadUtils;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;

public class CallRecord implements Serializable {

    public String hashedId;
    public String sipUserName;
    public String sipPassword;
    public String sipDomain;
    public String sipTransport;
    public String sipProxy;
    public String sipRealm;
    public String sipExtra;
    public String number;
    public String normalizedNumber;
    public String personName;
    public String displayName;
    public int dialCount = 0;
    public String imageUrl;
    public int type;
    public String createdDate;
    public String ringtone;
    public String vibration;
    public String memo;
    public String priority;
    public int count;
    public String sipUri;
    public String sipHost;
    public int retries;
    public long timestamp;
    public int errorCode;
    public int accountId;
    public int userId;
    public int serverId;
    public int stateFlags;
    public boolean isSecure = false;
    public int retryCount = 0;
    public int failCount = 0;  // failure count
    public String extraInfo;
    public String remoteTag;
    public String localTag;
    public String mediaTag;
    /**
     * 0 means incoming, 1 outgoing and 2 missed, per the is* methods; constructors that do not set
     * it leave 0, so those records test as incoming.
     */
    public int callState;


    public CallRecord(int accountId, int userId, int serverId, String number,
                      String normalizedNumber, String personName, int type) {
        // Fills everything except the image, hashedId and tag fields; ringtone and vibration
        // become "default" and priority becomes "1".
        this.accountId = accountId;
        this.userId = userId;
        this.serverId = serverId;
        this.number = number;
        this.normalizedNumber = normalizedNumber;
        this.personName = personName;
        this.type = type;
        this.displayName = "";
        this.createdDate = "";
        this.ringtone = "default";
        this.vibration = "default";
        this.memo = "";
        this.count = 0;
        this.sipUri = "";
        this.sipHost = "";
        this.retries = 0;
        this.timestamp = 0;
        this.errorCode = 0;
        this.stateFlags = 0;
        this.priority = "1";
    }

    public CallRecord(int accountId, int userId, int serverId, String number,
                      String normalizedNumber, String personName, String displayName, String imageUrl,
                      int type, String date, String ringtone, String vibration, String memo, String priority, int count,
                      String sipUri, String sipHost, int retries, long timestamp, int errorCode, int stateFlags,
                      boolean isSecure, String localTag, String remoteTag, String mediaTag, int callState) {
        this.accountId = accountId;
        this.userId = userId;
        this.serverId = serverId;
        this.number = number;
        this.normalizedNumber = normalizedNumber;
        this.personName = personName;
        this.displayName = displayName;
        this.imageUrl = imageUrl;
        this.type = type;
        this.createdDate = date;
        this.ringtone = ringtone;
        this.vibration = vibration;
        this.memo = memo;
        this.priority = priority;
        this.count = count;
        this.sipUri = sipUri;
        this.sipHost = sipHost;
        this.retries = retries;
        this.timestamp = timestamp;
        this.errorCode = errorCode;
        this.stateFlags = stateFlags;
        // Computed from formatName(""), so it depends on imageUrl, personName and displayName
        // being assigned above; no other constructor fills hashedId.
        this.hashedId = KoreanKeypadUtils.extractInitialConsonants(formatName("").toUpperCase());
        this.dialCount = 0;
        this.isSecure = isSecure;
        this.localTag = localTag;
        this.remoteTag = remoteTag;
        this.mediaTag = mediaTag;
        this.callState = callState;
    }

    public CallRecord(String normalizedNumber, String displayName, String ringtone) {
        // number is derived from the normalized value, and vibration receives the same value as
        // ringtone.
        this.number = PhoneNumberTools.formatForDevice(normalizedNumber);
        this.normalizedNumber = normalizedNumber;
        this.memo = "";
        this.ringtone = ringtone;
        this.vibration = ringtone;
        this.displayName = displayName;
        this.priority = "1";
    }

    public CallRecord(String number, String personName) {
        this.number = number;
        // normalizedNumber is derived from the given number; callState stays 0.
        this.normalizedNumber = PhoneNumberTools.normalizeForUserOrEmpty(number);
        this.personName = personName;
        this.memo = "";
        this.ringtone = "default";
        this.vibration = "default";
        this.stateFlags = 0;
        this.priority = "1";
    }

    public CallRecord(String number) {
        this.number = number;
        this.normalizedNumber = PhoneNumberTools.normalizeForUserOrEmpty(number);
        this.memo = "";
        this.ringtone = "default";
        this.vibration = "default";
        this.priority = "1";
    }

    public CallRecord(String sipUserName, String sipPassword, String sipDomain, String sipTransport, String sipProxy, String sipRealm, String sipExtra) {
        // Only the SIP account fields are set; number, the name fields and priority remain null.
        this.sipUserName = sipUserName;
        this.sipPassword = sipPassword;
        this.sipDomain = sipDomain;
        this.sipTransport = sipTransport;
        this.sipProxy = sipProxy;
        this.sipRealm = sipRealm;
        this.sipExtra = sipExtra;
    }

    public boolean isIncoming() {
        return this.callState == 0;
    }

    public boolean isMissed() {
        return this.callState == 2;
    }

    public boolean isOutgoing() {
        return this.callState == 1;
    }

    public String getDisplayTitle() {
        return formatName("");
    }

    public String formatName(String fallback) {
        // imageUrl is checked before the names, so a record with an image URL returns it as its
        // title. Example: empty imageUrl, empty personName and displayName "Home" give "Home".
        return StringUtils.firstNonEmpty(imageUrl, personName, displayName, fallback);
    }

    @Override
    public String toString() {
        HashMap<String, String> map = new HashMap<String, String>();

        Class<?> cls = CallRecord.class;
        // getDeclaredFields lists only fields declared on CallRecord, in no guaranteed order, and
        // HashMap adds its own ordering on top.
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            String name = f.getName();
            // Keeps the password out of the produced text.
            if ("sipPassword".equals(name)) {
                continue;
            }
            try {
                // A null field makes toString() throw NullPointerException, which the catch
                // swallows, so null fields are simply missing from the map; primitives appear
                // through their boxed values.
                map.put(name, f.get(this).toString());
            } catch (Exception e) {
                // ignore
            }
        }

        return "Class " + cls.getName() + "\n" + map;
    }

    public String getLabel() {
        // Example: title "Home" and number "0212345678" give "Home[0212345678]".
        return getDisplayTitle() + "[" + number + "]";
    }
}
