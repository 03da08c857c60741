/*
 * Retry timing: each retry lengthens the timeout by a factor and ends with
 * RetryLimitExceededException once the allowed count is used up.
 */
package co.zalravel.tool.file.download;

public class BackoffRetryPolicy implements RetryPolicy {
    private int retryCount;
    private int currentTimeout;
    private final int maxRetries;
    private final float backoffMultiplier;

    public BackoffRetryPolicy() {
        // Defaults are a 5000 timeout, one retry and a multiplier of 1.0, which doubles the
        // timeout on each retry.
        this(5000, 1, 1.0f);
    }

    public BackoffRetryPolicy(int initialTimeout, int maxRetries, float backoffMultiplier) {
        this.currentTimeout = initialTimeout;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeout;
    }

    // Grows the timeout by the multiplier and fails once the retry limit is passed.
    @Override
    public void retry() throws RetryLimitExceededException {
        retryCount++;
        // Adds currentTimeout times the multiplier, and the compound assignment truncates the
        // result back to int.
        currentTimeout += (currentTimeout * backoffMultiplier);
        // With the defaults, the first call sets retryCount to 1 and the timeout to 10000 and
        // passes. The second call sets them to 2 and 20000 and throws. The timeout grows even on
        // the call that throws.
        if (!hasAttemptsLeft()) {
            throw new RetryLimitExceededException();
        }
    }

    protected boolean hasAttemptsLeft() {
        // Because of <=, exactly maxRetries retries succeed and the next one fails. With
        // maxRetries 0, the first retry fails.
        return (retryCount <= maxRetries);
    }
}
