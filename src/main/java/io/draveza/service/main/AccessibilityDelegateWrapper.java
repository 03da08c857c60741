package io.draveza.service.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import io.draveza.service.main.listener.PositionCallback;

/**
 * Stands in for a view's accessibility delegate to learn when the view is clicked: on the click
 * event the callback gets the view's position in its parent (-1 without a parent). That event, and
 * every other call, then goes to the original delegate, or is handled as the view would without one.
 */
public class AccessibilityDelegateWrapper extends View.AccessibilityDelegate {

    /** The view's own delegate, or a plain one, whose calls do what the view does without one. */
    private final View.AccessibilityDelegate originalDelegate;
    private final PositionCallback callback;

    public AccessibilityDelegateWrapper(View.AccessibilityDelegate originalDelegate, PositionCallback callback) {
        this.originalDelegate = originalDelegate != null ? originalDelegate : new View.AccessibilityDelegate();
        this.callback = callback;
    }

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            int position = (host.getParent() instanceof ViewGroup) ? ((ViewGroup) host.getParent()).indexOfChild(host) : -1;
            callback.onPosition(position);
        }

        originalDelegate.sendAccessibilityEvent(host, eventType);
    }

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        originalDelegate.sendAccessibilityEventUnchecked(host, event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return originalDelegate.dispatchPopulateAccessibilityEvent(host, event);
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        originalDelegate.onPopulateAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        originalDelegate.onInitializeAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        originalDelegate.onInitializeAccessibilityNodeInfo(host, info);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return originalDelegate.onRequestSendAccessibilityEvent(host, child, event);
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
        return originalDelegate.getAccessibilityNodeProvider(host);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        return originalDelegate.performAccessibilityAction(host, action, args);
    }
}
