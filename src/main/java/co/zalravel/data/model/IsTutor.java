/*
 * Tutor status reply: credit, group, PayPal email and status string.
 */
package co.zalravel.data.model;

public class IsTutor extends CommonBase {
    public Row row;

    public class Row {
        public float credit;
        public String group;
        public String paypal_email;
        public String status;
    }
}
