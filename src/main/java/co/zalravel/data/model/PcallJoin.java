/*
 * Call join reply: joined id, both parties' profiles, a number and a like flag. ChannelCheck
 * reuses PcallJoin.Row for its join field.
 */
package co.zalravel.data.model;

import com.google.gson.JsonArray;

public class PcallJoin extends CommonBase {

    public Row row;

    /**
     * user and other use distinct but nearly identical profile types; only field order differs.
     */
    public class Row {
        public String joined_id;
        public User user;
        public Other other;
        public String number;
        public boolean is_like;
    }

    /**
     * Profile of the other party, with images kept as a raw JsonArray and ruby as an int.
     */
    public class Other {
        public String client_id;
        public String name;
        public JsonArray images;
        public String country;
        public int ruby;
        public String gender;
        public String aboutme;
        public float rating;
        public String birth;
        public String school;
        public String job;
        public float tutor_credit;
        public String app_ver;
        public String os_type;
    }

    /**
     * Profile of the joining user; same fields as Other, so both parse from the same JSON keys.
     */
    public class User {
        public String client_id;
        public String name;
        public JsonArray images;
        public String country;
        public String gender;
        public String aboutme;
        public float rating;
        public String birth;
        public int ruby;
        public String job;
        public String school;
        public float tutor_credit;
        public String app_ver;
        public String os_type;
    }
}
