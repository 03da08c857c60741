package co.zalravel.data.model;

/**
 * The three counts and tutor_credit are separate values in the response.
 */
public class ChatExit extends CommonBase {
    public Row row;

    public class Row {
        public float tutor_credit;
        public int random_total_cnt;
        public int en_intermediate_total_cnt;
        public int en_advanced_total_cnt;
    }
}
