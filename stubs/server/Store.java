// Part of the backend stand-in: the state it keeps in memory, shared by the API areas.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Store {

    /** A user as the server knows them, created by SMS auth and completed by sign-up. */
    public static class User {
        public int id;
        public String phone;
        public String hashkey;
        public String country = "";
        public String name = "";
        public String enName;
        public String gender;
        public String birth;
        public String school;
        public String job;
        public String aboutme;
        public String lang;
        public List<String> images = new ArrayList<>();
        public List<String> imagesIcon = new ArrayList<>();
        public String sipId;
        public String sipPassword;
        public boolean signedUp;
        public boolean useMsg = true;
        public String tutorStatus;
        public String tutorGroup;
        public Map<String, String> device = new ConcurrentHashMap<>();
        /** Rubies held: bought, given as rewards, spent in chats. */
        public int ruby;
        /** Credit earned from the rubies others pay in chats and channels; the credit ranking orders by it. */
        public float tutorCredit;
        /** Whether the store review reward (play_review) was given. */
        public boolean reviewRewarded;
    }

    private static final Store instance = new Store();

    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** SMS codes waiting for a check, by phone number. */
    public final Map<String, String> pendingCodes = new ConcurrentHashMap<>();
    /** The SMS texts the server "sent", by destination number (no SMS gateway here). */
    public final Map<String, List<String>> smsOutbox = new ConcurrentHashMap<>();
    /** Numbers marked as test phones. */
    public final List<String> testPhones = new ArrayList<>();
    /** Posted join-tracking stages, in order. */
    public final List<Map<String, String>> joinTracking = new ArrayList<>();
    public final String sipDomain = "sip.zalravel.example";
    private final AtomicInteger nextId = new AtomicInteger(1);

    public static Store get() {
        return instance;
    }

    public User byPhone(String phone) {
        return phone == null ? null : users.get(phone);
    }

    public User byHashkey(String hashkey) {
        if (hashkey == null || hashkey.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (hashkey.equals(user.hashkey)) {
                return user;
            }
        }
        return null;
    }

    public User byId(int id) {
        for (User user : users.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    /** The user with this number, created with fresh credentials on first sight. */
    public synchronized User userFor(String phone) {
        User user = users.get(phone);
        if (user == null) {
            user = new User();
            user.id = nextId.getAndIncrement();
            user.phone = phone;
            user.hashkey = UUID.randomUUID().toString().replace("-", "");
            user.sipId = phone;
            user.sipPassword = UUID.randomUUID().toString().substring(0, 8);
            users.put(phone, user);
        }
        return user;
    }
}
