/*
 * Reply carrying a single float credit value.
 */
package co.zalravel.data.model;

public class EndChannel extends CommonBase{
    public Row row;

    public class Row{
        public float credit;
    }
}
