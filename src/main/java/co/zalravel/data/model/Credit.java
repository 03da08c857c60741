/*
 * Credit reply: amount as float and its unit string.
 */
package co.zalravel.data.model;

public class Credit extends CommonBase {
    public Row row;

    public class Row {
        public float credit;
        public String credit_unit;
    }
}
