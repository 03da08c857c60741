/*
 * Report reply: whether ruby was used and the remaining ruby.
 */
package co.zalravel.data.model;

public class ChatReport extends CommonBase {
    public Row row;

    public class Row {
        public boolean ruby_used;
        public float remain_ruby;
    }
}
