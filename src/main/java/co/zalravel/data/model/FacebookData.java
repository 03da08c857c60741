/*
 * Shape of a Facebook Graph user profile read as JSON: id, locale, hometown and location, bio,
 * education, gender, email, likes, first name, picture, albums, work and birthday. Nested classes
 * follow the Graph object layout.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class FacebookData {
    public String id;
    public String locale;
    public IdName hometown;
    public IdName location;
    public String bio;
    public ArrayList<Education> education;
    public String gender;
    public String email;
    public Likes likes;
    public String first_name;
    public Picture picture;
    public Album albums;
    public ArrayList<Work> work;
    public String birthday;

    /**
     * Employer and position are id/name pairs; start_date is kept as a string.
     */
    public class Work {
        public IdName employer;
        public IdName position;
        public String description;
        public String start_date;
    }

    /**
     * Album list with paging cursors; before and after are opaque strings for fetching
     * neighbouring pages.
     */
    public class Album {
        public ArrayList<Data> data;
        public Paging paging;
        public class Data {
            public String id;
            public String name;
            public String created_time;
        }
        public class Paging {
            public Cursors cursors;
            public class Cursors {
                public String before;
                public String after;
            }
        }
    }

    /**
     * School and year are both id/name pairs; concentration can hold several.
     */
    public class Education {
        public IdName school;
        public String type;
        public ArrayList<IdName> concentration;
        public IdName year;
    }

    /**
     * Shared id/name pair reused for hometown, location, school, employer and similar references.
     */
    public class IdName {
        public String id;
        public String name;
    }

    /**
     * Liked pages as id/name entries in data.
     */
    public class Likes {
        public ArrayList<Data> data;
        public class Data {
            public String id;
            public String name;
        }
        public class Paging {
            public Cursors cursors;
            public class Cursors {
                public String before;
                public String after;
            }
        }
    }

    /**
     * Picture data holds the image url and whether it is a silhouette placeholder.
     */
    public class Picture {
        public Data data;
        public class Data {
            public boolean is_silhouette;
            public String url;
        }
    }
}
