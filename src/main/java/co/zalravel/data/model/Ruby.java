/*
 * Reply with an int amount and the remaining ruby.
 */
package co.zalravel.data.model;

public class Ruby extends CommonBase{

    public Row row;

    public class Row {
        public int amount;
        public float remain_ruby;
    }
}
