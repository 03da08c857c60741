/*
 * Ranking reply with total_cnt and last_page for paging, the caller's own entry in user, and a
 * ranking list. User and Ranking have identical fields but are distinct types.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class ChatCreditRanking extends CommonBase {
    public Row row;

    public class Row {
        public int total_cnt;
        public boolean last_page;
        public User user;
        public ArrayList<Ranking> ranking;
    }

    public class User {
        public String client_id;
        public String name;
        public String image_icon;
        public float credit;
        public int no;
    }

    public class Ranking {
        public String client_id;
        public String name;
        public String image_icon;
        public float credit;
        public int no;
    }
}
