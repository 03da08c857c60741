// Stand-in for the Facebook SDK 4.x's CallbackManager (not served by any registry as a plain library). The
// stand-in's login shows no Facebook screen, so no activity result belongs to it: LoginManager answers the
// callbacks registered with it directly, and onActivityResult handles nothing.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    /** Returns whether the result was a Facebook one; with the stand-in, never. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
