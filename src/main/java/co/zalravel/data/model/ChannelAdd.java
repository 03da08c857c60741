/*
 * Reply whose row carries only an id, held as its $oid string.
 */
package co.zalravel.data.model;

public class ChannelAdd extends CommonBase {

    public Row row;

    public class Row {
        public Id _id;
    }


    public class Id {
        public String $oid;
    }
}
