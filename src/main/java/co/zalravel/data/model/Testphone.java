/*
 * Reply carrying a single testphone flag.
 */
package co.zalravel.data.model;

public class Testphone {
    public Row row;

    public class Row {
        public boolean testphone;
    }
}
