// Stand-in for the Sinch SDK's PushPair (not served by any registry): the push payload a call would ask the
// app to send to an offline callee. The stand-in never asks for one (calls go to phone numbers or to started
// clients), so it is only the type that CallListener names.
package com.sinch.android.rtc;

public interface PushPair {
}
