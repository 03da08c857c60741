/*
 * Dispatches the numbered codes produced by DravezaManager. Codes below 20 call the ScreenTracker
 * built in the constructor, and a fixed set of codes from 20 up is handed to the bound
 * DravezaService. It subclasses Handler on a background looper, but DravezaManager.sendMessage
 * calls handleMessage directly, so the work runs on whichever thread made the call. An exception
 * in any branch is caught and reported, never thrown back to the caller.
 */
package io.draveza.service.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;

import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.model.ActivityTarget;
import io.draveza.service.main.model.TouchEvent;
import io.draveza.service.main.screen.ContentData;
import io.draveza.service.main.screen.CrashInfoModel;
import io.draveza.service.main.screen.ErrorInfo;
import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.service.tracker.ScreenTracker;

public class MessageHandler extends Handler {

    /**
     * A cached copy that each isServiceReady call refreshes before it is used.
     */
    private DravezaService service;
    private ScreenTracker eventTracker;

    public MessageHandler(Activity activity, Looper looper){
        super(looper);
        // The tracker receives this handler so it can pass messages back through it.
        eventTracker = new ScreenTracker(activity, this);
    }

    /**
     * Looks the service up again each time, since the binding can connect or drop between
     * messages.
     */
    private boolean isServiceReady(){
        service = DravezaManager.getService();
        return service != null && service.isService();
    }

    @Override public void handleMessage(Message msg){
        // The base Handler implementation does nothing, so this call does not affect dispatch.
        super.handleMessage(msg);
        try {
            // codes below 20 are handled locally, the rest are forwarded to the service
            if(msg.what < 20){
                // Codes 0, 12 and 19 have no case and are ignored without a report, unlike unknown
                // codes from 20 up.
                switch(msg.what){
                    case 1:
                        if(msg.obj instanceof Activity) eventTracker.onActivityChange((Activity)msg.obj);
                        break;

                    case 2:
                        if(msg.obj instanceof TouchEvent) {
                            TouchEvent touchEvent = (TouchEvent) msg.obj;
                            // A touch without a start event is dropped, so only gestures that
                            // began with a down reach onTouchDown.
                            if(touchEvent != null && touchEvent.getStartEvent() != null) eventTracker.onTouchDown((TouchEvent) msg.obj);
                        }
                        break;

                    case 3:
                        if(msg.obj instanceof TouchEvent) eventTracker.onTouchEvent((TouchEvent) msg.obj);
                        break;

                    case 4:
                        eventTracker.captureScreenshot(true);
                        eventTracker.captureViewObjects(true);
                        break;

                    // Code 5 is shared by trackView and trackIntValue, and the object's type picks
                    // the branch.
                    case 5:
                        if(msg.obj instanceof View){
                            eventTracker.addTrackedView((View) msg.obj);
                        } else if(msg.obj instanceof Integer){
                            eventTracker.addExcludedId(((Integer) msg.obj).intValue());
                        }
                        break;

                    case 6:
                        eventTracker.onAppQuit();
                        break;

                    case 7:
                        eventTracker.setAppIcon();
                        break;

                    case 8:
                        if(msg.obj instanceof ActivityTarget) {
                            ActivityTarget at = (ActivityTarget) msg.obj;
                            eventTracker.setCustomScreen(at.getActivity(), at.getLabel());
                        }
                        break;

                    case 9:
                        if(msg.obj instanceof CrashInfoModel) eventTracker.addCrashEvent((CrashInfoModel) msg.obj);
                        break;

                    case 10:
                        eventTracker.onBackground();
                        break;

                    case 11:
                        if(msg.obj instanceof ContentData) eventTracker.addContentEvent((ContentData) msg.obj);
                        break;

                    case 13:
                        if(eventTracker != null) eventTracker.reset();
                        break;

                    case 14:
                        if(msg.obj instanceof ViewPager) eventTracker.setViewPager((ViewPager) msg.obj);
                        break;

                    case 15:
                        if(msg.obj instanceof Integer) eventTracker.onKeyButtonEvent((Integer) msg.obj);
                        break;

                    case 16:
                        if(msg.obj instanceof ErrorInfo)eventTracker.addStatsEvent((ErrorInfo) msg.obj);
                        break;

                    case 17:
                        eventTracker.saveSession();
                        break;

                    case 18:
                        if(msg.obj instanceof View) eventTracker.addSecretView((View) msg.obj);
                        break;
                }

            } else {
                switch (msg.what) {
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 25:
                    case 27:
                    case 28:
                        // The Message itself is passed to the service. When the service is unbound
                        // or not running, the event is dropped without a report.
                        if(isServiceReady()) {
                            service.addEvent(msg);
                        }
                        break;
                    default:
                        // Unknown codes from 20 up are reported with the code in the tag and no
                        // exception.
                        ErrorReporter.reportException("handleMessage"+ msg.what , null);
                        break;
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("handleMessage2", e);
        }
    }
}
