/*
 * Voice message list reply based on Common: rows carry time, ids, sender name, id and images, file
 * hash and name, and a float duration.
 */
package co.zalravel.data.model;

import java.util.ArrayList;

public class VoiceMessageList extends Common{

    public ArrayList<Message> rows;

    public class Message {
        public String time;
        public String message_id;
        public String from_name;
        public String from;
        public String from_image_icon;
        public String from_image;
        public String filehash;
        public String filename;
        public float duration;
    }
}
