package co.zalravel.data.model;

import java.util.ArrayList;

/**
 * Voice call Send 결과 정보
 */
public class VoiceSend extends Common {
    /**
     * One row per sent voice call, pairing its message_id with its ref_id.
     */
    public ArrayList<Row> rows;
    public class Row {
        public String message_id;
        public String ref_id;
    }
}
