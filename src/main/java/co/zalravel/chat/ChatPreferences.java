package co.zalravel.chat;

/**
 * Whether the random chat has to stay entered while the main screen pauses: set when the recent
 * chat screen is about to open in round mode, cleared once that screen has resumed.
 */
public class ChatPreferences {
    private static ChatPreferences instance;

    private boolean roundMode;

    public static synchronized ChatPreferences getInstance() {
        if (instance == null) {
            instance = new ChatPreferences();
        }
        return instance;
    }

    public void setRoundMode(boolean roundMode) {
        this.roundMode = roundMode;
    }

    /**
     * Same flag as setRoundMode: the round screen is active.
     */
    public void setActive(boolean active) {
        this.roundMode = active;
    }

    public boolean shouldKeepChat() {
        return roundMode;
    }
}
