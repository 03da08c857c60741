/*
 * Review list reply: reviews sit in a top-level rows list rather than row. Each has date, float
 * rate, name, content and two phone strings.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class ReviewResult extends CommonBase {
    public ArrayList<Row> rows;

    public class Row {
        public String reg_date;
        public float rate;
        public String name;
        public String content;
        public String phone_local;
        public String phone_user;
    }
}
