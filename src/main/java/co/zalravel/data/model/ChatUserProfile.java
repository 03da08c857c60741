/*
 * Profile reply for a chat user: country, rating, name, school, gender, birth year, nested city,
 * job, about text, distance, raw image arrays and a reported flag.
 */
package co.zalravel.data.model;

import com.google.gson.JsonArray;

public class ChatUserProfile extends CommonBase {
    public Row row;

    public class Row {
        public String country;
        public float rating;
        public String name;
        public String school;
        public String gender;
        public int year;
        public City city;
        public String job;
        public String aboutme;
        public float distance;
        public JsonArray images;
        public JsonArray images_icon;
        public boolean reported;
    }

    public class City {
        public String city;
        public String lang;
        public float x;
        public float y;
    }
}
