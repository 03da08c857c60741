package io.draveza.service.main.screen;

import android.view.MotionEvent;

import io.draveza.json.JsonSerializer2;
import io.draveza.json.core.output.JsonWriter;
import io.draveza.json.converter.Serializer;
import io.draveza.service.main.diagnostics.DeviceUtils;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.model.TouchEvent;
import io.draveza.service.main.screen.element.ObjectInfo;
import io.draveza.service.main.screen.element.ReportItem;
import io.draveza.service.main.screen.element.ViewInfo;

/**
 * One entry in an action flow: a type, a time and a detail payload that ActionFlowSerializer
 * writes under "m".
 */
public class ActionFlowModel {

    private int type;
    private long time;

    private String pageName;
    private String pageTitle;
    private boolean frozen;

    private ReportItem detail;

    public ActionFlowModel(){
    }

    public ActionFlowModel(int type, long time){
        this.type = type;
        this.time = time;
    }

    public ActionFlowModel(int type, long time, ContentData detail){
        this.type = type;
        this.time = time;
        this.detail = detail;
    }

    public ActionFlowModel(int type, long time, ErrorInfo item){
        this.type = type;
        this.time = time;
        this.detail = item;
    }

    public ActionFlowModel(int type, long time, ScreenInfo detail){
        this.type = type;
        this.time = time;
        this.detail = detail;
    }

    /**
     * The time comes from getAvailableMemory, which CrashInfoModel(Throwable) fills with
     * DeviceInfo's action time.
     */
    public ActionFlowModel(int type, CrashInfoModel model){
        this.type = type;
        this.time = model.getAvailableMemory();
        this.detail = model;
    }

    /**
     * Needs a non-null start event. Raw screen coordinates are used, owner and description are
     * null, and index is -1.
     */
    public ActionFlowModel(TouchEvent event) {
        this.type = event.getActionType();
        this.time = event.getTime();
        this.detail = new ObjectInfo( event.getStartEvent().getRawX(), event.getStartEvent().getRawY(), event.getTarget(), event.getViewId(), event.getViewType(), null, null, -1);
    }

    public ActionFlowModel(TouchEvent event, boolean cascadingEvent) {
        // A frozen model ignores every later update() call, and its detail carries -1 coordinates.
        if(cascadingEvent){   //need to freeze cascading event
            this.frozen = true;
            this.type = event.getActionType();
            this.time = event.getTime();
            this.detail = new ObjectInfo( -1,-1, event.getTarget(), event.getViewId(), event.getViewType(), null, null, -1);
        }else{
            this.type = event.getActionType();
            this.time = event.getTime();
            this.detail = new ObjectInfo( event.getStartEvent().getRawX(), event.getStartEvent().getRawY(), event.getTarget(), event.getViewId(), event.getViewType(), null, null, -1);
        }
    }

    public ActionFlowModel(ScreenshotInfo screenshotInfo, TouchEvent event){
        this.type = event.getActionType();
        this.time = event.getTime();
        this.pageName = screenshotInfo.getClassName();
        this.pageTitle = screenshotInfo.getTitle();
        MotionEvent startEvent = event.getStartEvent();
        this.detail = new ObjectInfo( startEvent.getRawX(), startEvent.getRawY(), event.getTarget(), event.getViewId(), event.getViewType(), pageName, pageTitle, screenshotInfo.getIndex());
    }

    /**
     * The type is assigned before the detail is rebuilt, so if the rebuild throws, the new type
     * stays paired with the old detail.
     */
    private void updateGesture(TouchEvent touchEvent){
        try{
            this.type = touchEvent.getActionType();
            // 8195 also needs an end event and produces a ViewInfo with both points and the swipe
            // direction. Other types produce an ObjectInfo from the start point.
            if(this.type == 8195){
                MotionEvent startEvent = touchEvent.getStartEvent();
                MotionEvent endEvent = touchEvent.getEndEvent();
                int direction = DeviceUtils.getSwipeDirection(startEvent, endEvent);
                this.detail = new ViewInfo(startEvent.getRawX(), startEvent.getRawY(), endEvent.getRawX(), endEvent.getRawY(), touchEvent.getViewId(), touchEvent.getViewType(),
                        touchEvent.getPointerIndex(),touchEvent.getPointerCount(),touchEvent.getTarget(), direction, pageName, pageTitle);

            }else{
                MotionEvent startEvent = touchEvent.getStartEvent();
                this.detail = new ObjectInfo( startEvent.getRawX(), startEvent.getRawY(), touchEvent.getTarget(), touchEvent.getViewId(), touchEvent.getViewType(),  pageName, pageTitle, -1);
            }
        }catch(Exception e){
            ErrorReporter.reportException("ActionFlowModel gestureUpdate", e);
        }
    }

    /**
     * The cast follows the type: 8195 expects a ViewInfo detail and any other type an ObjectInfo.
     * A mismatch or a null detail throws and is reported, and pageName and pageTitle then stay
     * unchanged.
     */
    private void updateObject(ScreenshotInfo screenInfo){
        try{
            if(this.type == 8195){
                ((ViewInfo)this.detail).setOwner(screenInfo.getClassName());
                ((ViewInfo)this.detail).setDescription(screenInfo.getTitle());
                this.pageName = screenInfo.getClassName();
                this.pageTitle = screenInfo.getTitle();
            }else{
                ((ObjectInfo)this.detail).setDescription(screenInfo.getTitle());
                ((ObjectInfo)this.detail).setOwner(screenInfo.getClassName());
                ((ObjectInfo)this.detail).setIndex(screenInfo.getIndex());
                this.pageName = screenInfo.getClassName();
                this.pageTitle = screenInfo.getTitle();
            }
        }catch(Exception e){
            ErrorReporter.reportException("ActionFlowModel objectUpdate", e);
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Dispatches on runtime type, and a ScreenInfo replaces the detail outright. Any other object
     * is ignored, as is every call on a frozen model.
     */
    public void update(Object info){
        try{
            if(!frozen){
                if(info instanceof TouchEvent){
                    updateGesture((TouchEvent)info);
                }else if(info instanceof ScreenshotInfo){
                    updateObject((ScreenshotInfo)info);
                }else if(info instanceof ScreenInfo){
                    this.detail = (ScreenInfo)info;
                }
            }
        }catch(Exception e){
            ErrorReporter.reportException("ActionFlowModel update", e);
        }
    }

    public long getTime() {
        return time;
    }

    public ReportItem getDetail() {
        return detail;
    }

    public static class DetailWriter implements Serializer<ReportItem> {
        public void write(ReportItem model, String field, boolean appendDelimiter, final JsonWriter writer){
            // A null detail writes nothing, not even the field name. appendDelimiter is unused
            // here, and exceptions are discarded.
            if(model != null){
                try{
                    writer.writeFieldName(field);
                    writer.writeRawValue(JsonSerializer2.serialize(model));
                }catch(Exception e){}
            }
        }

    }

}
