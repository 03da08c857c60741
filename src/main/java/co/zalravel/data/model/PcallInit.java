/*
 * Call setup values reply: ruby amounts, limits and ping repeat seconds. Every field here is an
 * int, while ChatEnter declares several same-named fields as float.
 */
package co.zalravel.data.model;

public class PcallInit extends CommonBase {

    public Row row;

    /**
     * ruby_report, ruby_rating, ruby_review and ruby_accept_friend share names with ChatEnter
     * fields but are ints.
     */
    public class Row {
        public int ruby_report;
        public int ruby_rating_daily_max;
        public int ruby_rating_group;
        public int ruby_report_daily_free;
        public int ruby_rating;
        public int ruby_review;
        public int ruby_accept_friend;
        public int inactive_reward_ruby;
        public int inactive_user_days;
        public int pcall_ping_repeat_second;
        public int report_cnt;
    }
}
