/*
 * Recent-partner list reply: each RecentItem holds a last timestamp, rcall id, profile fields, raw
 * image arrays and a live flag.
 */
package co.zalravel.data.model;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChatRecent extends CommonBase {
    public Row row;

    public class Row {
        public ArrayList<RecentItem> recent;
    }

    /**
     * Static, so items can be created and passed around without a ChatRecent instance.
     */
    public static class RecentItem {
        public Last last;
        public String rcall_id;
        public String name;
        public String gender;
        public int year;
        public City city;
        public String school;
        public String job;
        public float rating;
        public JsonArray images;
        public JsonArray images_icon;
        public String aboutme;
        public String country;
        public boolean is_live;
    }

    public class Last {
        /**
         * Maps the JSON key "$date" onto a legal Java field name, since "$date" cannot be written
         * as a Gson field here.
         */
        @SerializedName("$date")
        public long date;
    }

    /**
     * Same shape as ChatNext.City but a separate type, so values are not interchangeable.
     */
    public class City {
        public String city;
        public String lang;
        public float x;
        public float y;
    }
}
