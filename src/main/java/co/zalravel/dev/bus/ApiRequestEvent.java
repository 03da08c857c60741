package co.zalravel.dev.bus;

/**
 * One line for LogService. keyType names the feed it belongs to, "random_call" or "smart_call".
 */
public class ApiRequestEvent {
    public String message;
    public String keyType;

    public ApiRequestEvent(String message, String keyType) {
        this.message = message;
        this.keyType = keyType;
    }
}
