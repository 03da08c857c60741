package co.zalravel.data.model;

/**
 * remain_ruby and used_ruby are floats, so they can hold fractions.
 */
public class ChatMatchRuby extends CommonBase {
    public Row row;

    public class Row {
        public float remain_ruby;
        public float used_ruby;
    }
}
