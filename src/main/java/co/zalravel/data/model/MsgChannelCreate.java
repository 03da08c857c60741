/*
 * Channel creation reply: remaining ruby, channel url and client id.
 */
package co.zalravel.data.model;

public class MsgChannelCreate extends CommonBase {
    public Row row;

    public class Row {
        public float remain_ruby;
        public String channel_url;
        public String client_id;
    }
}
