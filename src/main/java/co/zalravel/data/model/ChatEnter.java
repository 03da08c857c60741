/*
 * Settings reply for entering chat: country, minimum version, counts, ruby amounts, timing values,
 * rcall login strings, block status and profile flags, all flattened into one row.
 */
package co.zalravel.data.model;

public class ChatEnter extends CommonBase {
    public Row row;

    public class Row {
        public String country;
        public String min_version;
        public int enter_tutor_count;
        public int enter_student_count;
        /**
         * The ruby_* amounts mix float and int fields, so callers reading them must use each
         * field's own type.
         */
        public float ruby_report;
        public float ruby_select_country;
        public float ruby_select_gender;
        public float ruby_select_year;
        public int ruby_rating_group;
        public int ruby_rating_daily_max;
        public int ruby_report_daily_free;
        public float ruby_rating;
        public float ruby_review;
        public float ruby_accept_friend;
        public float tutor_credit;
        /**
         * Timing fields are plain numbers with no unit in the code. Some are float and some int.
         */
        public float sip_connection_timeout;
        public int match_ruby_delay;
        public float next_again_second;
        public float log_after_push_second;
        public int rating_after_second;
        public int next_min_delay;
        public int report_cnt;
        public boolean log_save;
        /**
         * Three strings held exactly as received from the reply.
         */
        public String rcall_id;
        public String rcall_pw;
        public String rcall_domain;
        public int ruby_student_en_intermediate;
        public int ruby_student_en_advanced;
        public int student_en_intermediate_second;
        public int student_en_advanced_second;
        /**
         * blocked, blocked_days and blocked_warning arrive together; days is an int count.
         */
        public boolean blocked;
        public int blocked_days;
        public boolean blocked_warning;
        public int inactive_user_days;
        public int inactive_reward_ruby;
        public boolean extra_profile_required;
        public int total_match_count;
    }
}
