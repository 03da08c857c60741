package co.zalravel.chat;

import org.linphone.LinphoneManager;

/**
 * Whether the random chat has to stay entered while the main screen pauses: set when the recent
 * chat screen is about to open in round mode, cleared once that screen has resumed; and while a
 * call rings in, whose screen pauses the main screen before it answers the matched partner.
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
        return roundMode || LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() > 0;
    }
}
