package co.zalravel.data.model;

import java.util.ArrayList;

/**
 * Voice push payload: files list whose messages name the ref sender and images, file hash and
 * name, last_message_id and a float duration.
 */
public class VoicePush {

    public ArrayList<Message> files;

    public class Message {
        public String time;
        public String message_id;
        public String ref_name;
        public String ref_image_icon;
        public String ref_image;
        public String ref;
        public String filehash;
        public String filename;
        public String last_message_id;
        public float duration;
    }
}
