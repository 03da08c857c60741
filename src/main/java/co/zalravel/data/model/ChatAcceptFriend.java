/*
 * Reply whose row holds one user's profile: id, name, image pair, phone, app version and OS type.
 * User is static, so it can be built without an outer instance.
 */
package co.zalravel.data.model;

public class ChatAcceptFriend extends CommonBase {
    public Row row;

    public static class User {
        public String client_id;
        public String name;
        public String image;
        public String image_icon;
        public String phone;
        public String app_ver;
        public String os_type;
    }

    public class Row {
        public User user;
    }
}
