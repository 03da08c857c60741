/*
 * Place search reply with typed mixes: x, y, call_count and avg_rate are strings, while locs and
 * distance are doubles.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class SearchResult extends CommonBase {
    public ArrayList<Row> rows;

    public class Row {
        public String phone;
        public String address;
        public String type;
        public String x;
        public String y;
        public String tel;
        public String name;
        public String thumUrl;
        public String call_count;
        public String avg_rate;
        public ArrayList<String> category;
        public String roadAddress;
        public ArrayList<Double> locs;
        public double distance;
        /**
         * call_count_search is an int, unlike the string call_count above.
         */
        public int call_count_search;
        public String rvw_cnt;
    }
}
