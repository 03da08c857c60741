package co.zalravel.data.model;

import java.util.ArrayList;

/**
 * Base for most replies: an int result plus orders, each with a cmd, update version and
 * force-update flag.
 */
public class CommonBase {
    public int result;
    public ArrayList<Orders> orders;

    public class Orders {
        public String cmd;
        public String update_ver;
        public boolean update_force;
    }
}
