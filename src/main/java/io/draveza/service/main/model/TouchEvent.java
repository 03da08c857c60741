package io.draveza.service.main.model;

import android.view.MotionEvent;

/**
 *  작업대상 이벤트
 */
public class TouchEvent {

    /**
     * pointerIndex and pointerCount stay 0, and endEvent stays null, until their setters are
     * called.
     */
    private long time;
    private int pointerIndex;
    private int pointerCount;

    private int actionType;

    private MotionEvent startEvent;

    private MotionEvent endEvent;

    private int viewId;
    private int viewType;
    private String target;

    /**
     * Stores the same fields as the (long, int, ...) overload; only the parameter order differs.
     * With two int arguments the call is ambiguous and will not compile, so one must be typed
     * long.
     */
    public TouchEvent(int actionType, long time, MotionEvent startEvent, String objTarget,  int viewId, int viewType){
        this.actionType = actionType;
        this.startEvent = startEvent;
        this.viewId = viewId;
        this.viewType = viewType;
        this.target = objTarget;
        this.time = time;
    }

    public TouchEvent(long time, int actionType, MotionEvent startEvent, String objTarget,  int viewId, int viewType){
        this.actionType = actionType;
        this.startEvent = startEvent;
        this.viewId = viewId;
        this.viewType = viewType;
        this.target = objTarget;
        this.time = time;
    }

    public String getTarget() {
        return target;
    }

    public void setPointerIndex(int pointerIndex) { this.pointerIndex = pointerIndex;}

    public void setEndEvent(MotionEvent endEvent) {  this.endEvent = endEvent; }

    public int getActionType() {
        return actionType;
    }

    public void setPointerCount(int pointerCount) {  this.pointerCount = pointerCount; }

    public MotionEvent getStartEvent() {
        return startEvent;
    }

    public MotionEvent getEndEvent() {
        return endEvent;
    }

    public long getTime() {
        return time;
    }

    public int getViewId() {
        return viewId;
    }

    public int getViewType() {
        return viewType;
    }

    public int getPointerIndex() {
        return pointerIndex;
    }

    public int getPointerCount() {
        return pointerCount;
    }

}
