package io.draveza.service.main;

/**
 * Told by ActivityExitChecker that the app has had no started activity for the check interval.
 */
public interface TimeoutListener {
    void onTimeout();
}
