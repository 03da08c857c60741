package co.zalravel.data;

/**
 * One phone number of a contact on the profile screen, with what a premium call to it needs.
 */
public class ContactItem {
    /** The number as shown. */
    public String number;
    /** Label of the number's type (home, phone, office, other). */
    public String type;
    private String source;
    /** The number with its country code, as dialed by a premium call. */
    public String countryCode;
    /** Name of the contact, shown as the premium call's title. */
    public String callerNumber;

    public ContactItem(String number, String type, String source, String standardNumber, String name) {
        this.number = number;
        this.type = type;
        this.source = source;
        this.countryCode = standardNumber;
        this.callerNumber = name;
    }
}
