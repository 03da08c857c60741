/*
 * Reply with a float duration and last_event string. The TIMEOUT and NOCREDIT string constants are
 * declared alongside.
 */
package co.zalravel.data.model;

public class Duration {
    public Row row;


    public class Row {
        public float duration;
        public String last_event;
    }

    public static final String TIMEOUT = "TIMEOUT";
    public static final String NOCREDIT = "NOCREDIT";
}
