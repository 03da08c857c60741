/*
 * Startup values reply, not based on CommonBase: invite reward, join button flags, English level
 * ruby costs and seconds, and per-mode total counts.
 */
package co.zalravel.data.model;

public class InitializingValue {
    public Row row;

    public class Row {
        public float ruby_invite_join;
        public boolean join_btn;
        public boolean fb_join_btn;
        public int ruby_student_en_intermediate;
        public int ruby_student_en_advanced;
        public int student_en_intermediate_second;
        public int student_en_advanced_second;
        public int en_intermediate_total_cnt;
        public int en_advanced_total_cnt;
        public int random_total_cnt;
    }
}
