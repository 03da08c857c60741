/*
 * Reply whose row carries only an id, held as the $oid string.
 */
package co.zalravel.data.model;

public class ChannelUpdate extends CommonBase {
    public Row row;

    public class Row {
        public Id _id;
    }

    public class Id {
        public String $oid;
    }
}
