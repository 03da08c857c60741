// Stand-in for the Linphone SDK's LinphoneAddress (not served by any registry): a parsed SIP
// address ("Name" <sip:user@domain>), kept as its parts.
package org.linphone.core;

public class LinphoneAddress {
    private final String userName;
    private final String domain;
    private String displayName;

    LinphoneAddress(String userName, String domain, String displayName) {
        this.userName = userName;
        this.domain = domain;
        this.displayName = displayName;
    }

    /**
     * Reads "sip:user@domain", "sips:user@domain" or either one inside "Name" <...>; anything else
     * is refused.
     */
    static LinphoneAddress parse(String address) throws LinphoneCoreException {
        String uri = address == null ? "" : address.trim();
        String name = null;
        int open = uri.indexOf('<');
        if (open >= 0 && uri.endsWith(">")) {
            name = uri.substring(0, open).trim().replace("\"", "");
            uri = uri.substring(open + 1, uri.length() - 1);
        }
        int colon = uri.indexOf(':');
        String scheme = colon < 0 ? "" : uri.substring(0, colon);
        if (!scheme.equals("sip") && !scheme.equals("sips")) {
            throw new LinphoneCoreException("Cannot parse SIP address [" + address + "]");
        }
        String rest = uri.substring(colon + 1);
        int at = rest.indexOf('@');
        String user = at < 0 ? null : rest.substring(0, at);
        String host = rest.substring(at + 1);
        if (host.isEmpty()) {
            throw new LinphoneCoreException("No domain in SIP address [" + address + "]");
        }
        return new LinphoneAddress(user, host, name == null || name.isEmpty() ? null : name);
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        String uri = "sip:" + (userName == null ? "" : userName + "@") + (domain == null ? "" : domain);
        return displayName == null ? uri : "\"" + displayName + "\" <" + uri + ">";
    }
}
