/*
 * Rating reply: ruby amount, remaining ruby and a daily-limit flag.
 */
package co.zalravel.data.model;

public class ChatRating extends CommonBase {
    public Row row;

    public class Row {
        public float ruby;
        public float remain_ruby;
        public boolean daily_limit_reached;
    }
}
