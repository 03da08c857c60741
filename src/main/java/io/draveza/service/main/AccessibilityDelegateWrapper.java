package io.draveza.service.main;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import io.draveza.service.main.listener.PositionCallback;

/**
 * Stands in for a view's accessibility delegate to learn when the view is clicked: on the click
 * event the callback gets the view's position in its parent (-1 without a parent). Every event is
 * then passed to the original delegate, or handled as the view would without one.
 */
public class AccessibilityDelegateWrapper extends View.AccessibilityDelegate {

    private final View.AccessibilityDelegate originalDelegate;
    private final PositionCallback callback;

    public AccessibilityDelegateWrapper(View.AccessibilityDelegate originalDelegate, PositionCallback callback) {
        this.originalDelegate = originalDelegate;
        this.callback = callback;
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            int position = (host.getParent() instanceof ViewGroup) ? ((ViewGroup) host.getParent()).indexOfChild(host) : -1;
            callback.onPosition(position);
        }

        if (originalDelegate != null) {
            originalDelegate.sendAccessibilityEvent(host, eventType);
        } else {
            super.sendAccessibilityEvent(host, eventType);
        }
    }
}
