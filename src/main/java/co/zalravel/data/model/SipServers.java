/*
 * Server list reply: row.sip_servers holds entries with one domain string each; the class name is
 * lowercase.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class SipServers extends CommonBase {
    public Row row;

    public class Row {
        public ArrayList<sipServers> sip_servers;
    }

    public class sipServers {
        public String domain;
    }
}
