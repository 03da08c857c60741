package io.draveza.service.main;

import android.app.Activity;
import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import io.draveza.service.main.diagnostics.DeviceUtils;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.model.TouchEvent;

/**
 * Sits between an activity's window and its original callback, which still gets every call. It
 * reports each touch to the message handler twice: at the down (message 2), so the touched views
 * can be found, and at the up (message 3) with the finished gesture. Both carry the down's action
 * time, which keys the recorded action. The back and menu keys are reported as message 15.
 */
public class WindowCallbackWrapper implements Window.Callback {

    private static final int ACTION_TAP = 8193;
    private static final int ACTION_LONG_TAP = 8194;
    private static final int ACTION_SWIPE = 8195;

    private static final int KEY_BACK = 0;
    private static final int KEY_MENU = 1;

    private final Activity activity;
    private final Window.Callback callback;
    private final Handler handler;

    private MotionEvent downEvent;
    private long downTime;
    private int pointerCount;

    public WindowCallbackWrapper(Activity activity, Window.Callback callback, Handler handler) {
        this.activity = activity;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            recordTouch(event);
        } catch (Exception e) {
            ErrorReporter.reportException("dispatchTouchEvent", e);
        }
        return callback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                send(15, KEY_BACK);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                send(15, KEY_MENU);
            }
        }
        return callback.dispatchKeyEvent(event);
    }

    private void recordTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downEvent = MotionEvent.obtain(event);
                downTime = DeviceInfo.getInstance().getActionTime();
                pointerCount = 1;
                send(2, newTouchEvent(ACTION_TAP));
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pointerCount = Math.max(pointerCount, event.getPointerCount());
                break;

            case MotionEvent.ACTION_UP:
                if (downEvent != null) {
                    int actionType;
                    if (DeviceUtils.getSwipeDirection(downEvent, event) != 0) {
                        actionType = ACTION_SWIPE;
                    } else if (event.getEventTime() - downEvent.getEventTime() >= ViewConfiguration.getLongPressTimeout()) {
                        actionType = ACTION_LONG_TAP;
                    } else {
                        actionType = ACTION_TAP;
                    }
                    TouchEvent touchEvent = newTouchEvent(actionType);
                    touchEvent.setEndEvent(MotionEvent.obtain(event));
                    touchEvent.setPointerIndex(event.getActionIndex());
                    touchEvent.setPointerCount(pointerCount);
                    send(3, touchEvent);
                }
                break;
        }
    }

    /**
     * The target is the activity's class and the two numbers are the window's width and height,
     * which the recorded object keeps as its class name and size.
     */
    private TouchEvent newTouchEvent(int actionType) {
        View decorView = activity.getWindow().getDecorView();
        return new TouchEvent(downTime, actionType, downEvent, activity.getClass().getSimpleName(), decorView.getWidth(), decorView.getHeight());
    }

    /**
     * Handled on this thread, as DravezaManager.sendMessage does, so the touch is recorded before
     * the window dispatches it.
     */
    private void send(int what, Object obj) {
        if (handler != null) {
            handler.handleMessage(handler.obtainMessage(what, obj));
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return callback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return callback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return callback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return callback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return callback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return callback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return callback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return callback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return callback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        callback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        callback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        callback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        callback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        callback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        callback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return callback.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return callback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback actionModeCallback) {
        return callback.onWindowStartingActionMode(actionModeCallback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback actionModeCallback, int type) {
        return callback.onWindowStartingActionMode(actionModeCallback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        callback.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        callback.onActionModeFinished(mode);
    }
}
