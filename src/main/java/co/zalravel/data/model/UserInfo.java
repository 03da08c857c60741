/*
 * User info reply: remaining ruby, country and rating.
 */
package co.zalravel.data.model;

public class UserInfo extends CommonBase{
    public Row row;

    public class Row {
        public float remain_ruby;
        public String country;
        public float rating;
    }
}
