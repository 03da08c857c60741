package co.zalravel.data.model;

/**
 * Primitive fields read as false or 0 when their keys are absent.
 */
public class ChannelCheck extends CommonBase {
    public Row row;

    public class Row {
        public boolean channel;
        public Data data;
        /** A guest's call going on on the channel, as the host sees it, or null. */
        public PcallJoin.Row join;
    }

    public class Data {
        public Id _id;
        public int ruby;
        public String title;
    }

    public class Id {
        public String $oid;
    }
}
