/*
 * Call settings reply: the credit to ruby exchange rate and currency, a tip amount, and default
 * and per-group channel values.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class PcallSetting extends CommonBase {

    public Row row;

    public class Row {
        public CreditAruby credit_aruby;

        public float credit_tip;

        public int default_paid_channel;
        public ArrayList<Integer> group_paid_channel;
    }


    public class CreditAruby {
        public float exchange_rate;
        public String currency;
    }
}
