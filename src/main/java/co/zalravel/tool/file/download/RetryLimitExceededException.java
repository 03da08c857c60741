package co.zalravel.tool.file.download;

/**
 * Thrown by a RetryPolicy when a download has used up its retries.
 */
public class RetryLimitExceededException extends Exception {

    public RetryLimitExceededException() {
        super("Retry limit exceeded");
    }
}
