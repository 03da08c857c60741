/*
 * Ping reply telling whether the other side has exited.
 */
package co.zalravel.data.model;

public class ChatPing extends CommonBase{
    public Row row;

    public class Row{
        public boolean other_exited;
    }
}
