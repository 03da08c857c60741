package co.zalravel.tool.file.download;

/**
 * Timeout and retry budget of one download.
 */
public interface RetryPolicy {

    /**
     * Connect and read timeout for the next attempt, in milliseconds.
     */
    int getCurrentTimeout();

    /**
     * Called after a failed attempt; throws when no attempt is left.
     */
    void retry() throws RetryLimitExceededException;
}
