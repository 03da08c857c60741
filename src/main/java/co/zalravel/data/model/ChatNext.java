/*
 * Match reply: matched flag, match and peer ids, and the peer's full profile. Images, icons and
 * likes stay as raw Gson JsonArray values, and ruby and friend state are appended at the end.
 */
package co.zalravel.data.model;

import com.google.gson.JsonArray;

public class ChatNext extends CommonBase {
    public Row row;

    public class Row {
        public boolean matched;
        public String matched_id;
        public String other_id;
        public String other_domain;
        public String rcall_first_time;
        public String client_id;
        public String name;
        public String birth;
        public String gender;
        public JsonArray images;
        public JsonArray images_icon;
        public String country;
        public float distance;
        public int year;
        /**
         * City holds a name, language code and float x/y coordinates, nested rather than flat.
         */
        public City city;
        public String school;
        public String job;
        public String aboutme;
        public String group;
        public float rating;
        public float tutor_credit;
        public String app_ver;
        public String join_date;
        public int enter_tutor_count;
        public int enter_student_count;
        public boolean blocked;
        public int blocked_days;
        public JsonArray fb_likes;

        /**
         * These four fields follow the profile and describe ruby balances and call state for this
         * match.
         */
        public float remain_ruby;
        public boolean is_friend;
        public float other_ruby;
        public boolean do_call;
    }

    public class City {
        public String city;
        public String lang;
        public float x;
        public float y;
    }
}
