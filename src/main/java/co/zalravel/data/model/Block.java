/*
 * Reply whose row holds a list of users, each with client id, icon image, name and phone.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class Block extends CommonBase {
    public Row row;

    public class Row {
        public ArrayList<User> users;
    }

    public class User {
        public String client_id;
        public String image_icon;
        public String name;
        public String phone;
    }
}
