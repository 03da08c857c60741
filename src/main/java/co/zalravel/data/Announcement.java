package co.zalravel.data;

/**
 * One notice of the announcement list.
 */
public class Announcement {
    private String id;
    private String title;
    private String date;
    private String message;

    public Announcement(String id, String title, String date, String message) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }
}
