/*
 * Log entry for a billing step: request and response text plus a Receipt whose string fields
 * mirror an in-app purchase record.
 */
package co.zalravel.data.model;

public class BillingLog {

    public String step;
    public String request;
    public String response;
    public Receipt purchase_info;

    public static class Receipt {
        public String orderId;
        public String packageName;
        public String productId;
        public String purchaseTime;
        public String purchaseState;
        public String developerPayload;
        public String purchaseToken;
    }
}
