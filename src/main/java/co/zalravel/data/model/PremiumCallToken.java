/*
 * Token reply: a signature string and an int nonce.
 */
package co.zalravel.data.model;

public class PremiumCallToken extends CommonBase{

    public Row row;

    public class Row {
        public String signature;
        public int nonce;
    }
}
