/*
 * Channel list reply: total_count plus channel entries with title, name, like count, images, ruby,
 * and tutor and match flags. The inner Date shadows java.util.Date here; its $date is a long.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class ChannelList extends CommonBase {
    public Row row;

    public class Row {
        public int total_count;
        public ArrayList<Channel> channel_list;
    }

    public class Channel {
        public Id _id;
        public String title;
        public String name;
        public int like_count;
        public Date update_date;
        public String image;
        public String image_icon;
        public int ruby;
        public boolean tutor;
        public boolean match;
    }

    public class Date {
        public long $date;
    }


    public class Id {
        public String $oid;
    }
}
