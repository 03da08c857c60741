/*
 * Search reply: rows of places with name, road address, tel and phone strings.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class SearchEngineModel extends CommonBase {
    public ArrayList<Row> rows;

    public class Row {
        public String name;
        public String roadAddress;
        public String tel;
        public String phone;
    }
}
