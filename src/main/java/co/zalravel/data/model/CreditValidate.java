/*
 * Reply carrying a single validation flag.
 */
package co.zalravel.data.model;

public class CreditValidate extends CommonBase {
    public Row row;

    public class Row {
        public boolean validation;
    }
}
