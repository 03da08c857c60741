/*
 * Product list reply, not based on CommonBase: each item has id, title, description, float price,
 * price unit and currency.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class CreditItems {
    public Row row;

    public class Row {
        public ArrayList<Item> items;
    }

    public class Item {
        public String product_id;
        public String title;
        public String description;
        public float price;
        public String price_unit;
        public String currency;
    }
}
