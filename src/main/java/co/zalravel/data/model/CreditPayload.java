/*
 * Reply carrying a single payload string.
 */
package co.zalravel.data.model;

public class CreditPayload extends CommonBase {
    public Row row;

    public class Row {
        public String payload;
    }
}
