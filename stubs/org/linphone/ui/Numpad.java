// Stand-in for the Linphone Android app's ui.Numpad (the Linphone app is not served by any
// registry): the dial pad view. The app only shows, hides and animates it, which the plain layout
// does; the stand-in adds no keys.
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Numpad extends LinearLayout {

    public Numpad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
