/*
 * Reply telling whether ruby is insufficient, how much is needed, and the channel url.
 */
package co.zalravel.data.model;

public class MsgVersionCheck extends CommonBase {

    public Row row;

    public class Row {
        public boolean ruby_insufficient;
        public float need_ruby;
        public String channel_url;
    }
}
