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

    @Override
    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        if (originalDelegate != null) {
            originalDelegate.sendAccessibilityEventUnchecked(host, event);
        } else {
            super.sendAccessibilityEventUnchecked(host, event);
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        if (originalDelegate != null) {
            return originalDelegate.dispatchPopulateAccessibilityEvent(host, event);
        } else {
            return super.dispatchPopulateAccessibilityEvent(host, event);
        }
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        if (originalDelegate != null) {
            originalDelegate.onPopulateAccessibilityEvent(host, event);
        } else {
            super.onPopulateAccessibilityEvent(host, event);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        if (originalDelegate != null) {
            originalDelegate.onInitializeAccessibilityEvent(host, event);
        } else {
            super.onInitializeAccessibilityEvent(host, event);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        if (originalDelegate != null) {
            originalDelegate.onInitializeAccessibilityNodeInfo(host, info);
        } else {
            super.onInitializeAccessibilityNodeInfo(host, info);
        }
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        if (originalDelegate != null) {
            return originalDelegate.onRequestSendAccessibilityEvent(host, child, event);
        } else {
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
        if (originalDelegate != null) {
            return originalDelegate.getAccessibilityNodeProvider(host);
        } else {
            return super.getAccessibilityNodeProvider(host);
        }
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        if (originalDelegate != null) {
            return originalDelegate.performAccessibilityAction(host, action, args);
        } else {
            return super.performAccessibilityAction(host, action, args);
        }
    }
}
