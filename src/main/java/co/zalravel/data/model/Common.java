/*
 * Minimal reply base holding only an int code; VoiceMessageList extends it.
 */
package co.zalravel.data.model;

public class Common {
    public int code;
}
