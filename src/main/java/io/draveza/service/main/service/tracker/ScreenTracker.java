/*
 * Records how a user moves through an Android app's screens: it builds screen records, buffers
 * user actions ordered by time and writes them to the current session's action-flow writer.
 * Activity changes, custom tags, ViewPager page changes and rotation all go through startScreen,
 * which picks or creates the current ScreenInfo and buffers a screen-start action. Global-layout
 * callbacks drive screenshot and object capture and keyboard open/close detection. Touches are
 * matched to interactive views under the finger, and some clicks are completed later by one-shot
 * listener or accessibility-delegate wrappers. The buffer is flushed on background, session save
 * and app quit, and many methods assume onActivityChange has already set activity and screen.
 */
package io.draveza.service.main.service.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.draveza.service.main.AccessibilityDelegateWrapper;
import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.DravezaManager;
import io.draveza.service.main.listener.ItemClickListener;
import io.draveza.service.main.listener.PositionCallback;
import io.draveza.service.main.diagnostics.ApiRegistry;
import io.draveza.service.main.diagnostics.DeviceUtils;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.diagnostics.ViewReflection;
import io.draveza.service.main.diagnostics.ViewTreeWalker;
import io.draveza.service.main.model.TouchEvent;
import io.draveza.service.main.screen.ActionFlowModel;
import io.draveza.service.main.screen.ContentData;
import io.draveza.service.main.screen.CrashInfoModel;
import io.draveza.service.main.screen.ErrorInfo;
import io.draveza.service.main.screen.ScreenInfo;
import io.draveza.service.main.screen.ScreenshotInfo;
import io.draveza.service.main.session.ScreenShotManager;
import io.draveza.service.main.session.Session;
import io.draveza.service.main.session.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class ScreenTracker {

    /**
     * Receives empty messages after app quit and after the app icon is saved.
     */
    private Handler handler;
    /**
     * Current screen record; most capture and touch methods dereference it, so it must be set by
     * startScreen before they run.
     */
    private ScreenInfo screen = null;
    /**
     * Set by onBackground so the next start on the same activity and tag buffers the screen again
     * instead of doing nothing.
     */
    private boolean fromBackground = false;
    /**
     * Time of the most recently buffered action; persisted on background and session save, and
     * used to time the end-of-session action.
     */
    private long lastActionTime = 0;
    /**
     * Views whose touches are recorded with a flag and whose subtrees are skipped during object
     * capture; deduplicated by identity.
     */
    private List<View> secretViews;
    private Activity activity;
    private long lastListClickTime;
    private long lastAccessibilityTime;
    /**
     * True once a global layout pass has run for the current activity; cleared on activity change
     * and gates dev-mode capture in onLayoutChange.
     */
    private boolean layoutReady = false;
    private List<View> trackedViews;
    private Context context;
    /**
     * Configuration orientation seen at the last screen start; comparing it with the live value is
     * how rotation is detected.
     */
    private int orientation;
    private TreeSet<Integer> excludedIds;
    /**
     * Every ViewPager handed to setViewPager, so findViewPager can find the one belonging to a
     * re-entered activity.
     */
    private ArrayList<ViewPager> viewPagers;
    private ViewPager pager;
    /**
     * True after onLayoutChange has run since the last screen start; startScreen uses it to decide
     * whether a replaced screen's start entry is kept.
     */
    private boolean layoutPending = false;

    /**
     * Pending actions keyed by their time, so iteration and eviction go oldest first; a second
     * action with an equal time replaces the first.
     */
    private TreeMap<Long, ActionFlowModel> actionBuffer;
    /**
     * 1 means the soft keyboard is treated as hidden and 0 as open, matching the comments where
     * each state is set.
     */
    private int keyboardState = 1;
    /**
     * Keyboard height measured when it was last detected as open; a different height later counts
     * as closing.
     */
    private int keyboardHeight = 0;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {

        }

        // State 0 is ViewPager's idle state, so a new screen is started only after a swipe
        // settles; page index 0 becomes tag "ViewPager-1".
        @Override
        public void onPageScrollStateChanged(int state) {
            try {
                if (pager != null && state == 0) {
                    setCustomScreen((Activity) pager.getContext(), "ViewPager-" + (pager.getCurrentItem() + 1));
                }

            } catch (Exception e) {
                ErrorReporter.reportException("onPageScrollStateChanged", e);
            }
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs on every layout pass of the registered root view, so each step here must
            // tolerate being repeated.
            try {
                if (activity != null) {
                    layoutReady = true;
                    // Rotation shows up here first; startScreen(null) then takes its orientation
                    // branch when the activity and tag are unchanged.
                    if (orientation != activity.getApplicationContext().getResources().getConfiguration().orientation) {
                        startScreen(null);
                    }
                    onLayoutChange(null);
                    // 키보드가 올라왔을경우 에 대한 영역 확인 코드.
                    ViewGroup rootView = ((ViewGroup) activity.findViewById(android.R.id.content).getRootView());
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);

                    // Worked case: root height 2000 and visible frame bottom 1200 give keyHeight
                    // 800, above the 300 threshold, so the keyboard counts as open.
                    int screenHeight = rootView.getRootView().getHeight();
                    int keyHeight = screenHeight - r.bottom;

                    if (keyHeight > screenHeight * 0.15 && keyboardState == 1) { // 0.15 ratio is perhaps enough to determine keypad height.
                        // get input manager
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // A large covered area alone is not enough; it counts as a keyboard only
                        // while the input method is accepting text.
                        if (imm.isAcceptingText()) { // verify if the soft keyboard is open
                            keyboardState = 0;
                            //keyboard Open
                            onKeyboardEvent(keyboardState);
                            keyboardHeight = keyHeight;
                        }
                    } else if (keyboardHeight != keyHeight && keyboardState == 0) {
                        keyboardState = 1;
                        //keyboard hide
                        onKeyboardEvent(keyboardState);
                    }

                }
            } catch (Exception e) {
                ErrorReporter.reportException("onGlobalLayout", e);
            }
        }
    };

    /**
     * Collections start empty and no activity is set; onActivityChange must run before touch or
     * capture methods are used.
     */
    public ScreenTracker(Context context, Handler handler) {
        this.handler = handler;
        excludedIds = new TreeSet<>();
        trackedViews = new ArrayList<>(20);
        secretViews = new ArrayList<>(5);
        viewPagers = new ArrayList<>(5);
        actionBuffer = new TreeMap<>();
        this.context = context;
    }

    /**
     * Returns the cached ScreenshotInfo for the view's object name on the current screen,
     * creating, capturing and caching one when the view is visible and on screen; returns null
     * when no name can be found, the bounds check fails or an exception occurs.
     */
    private ScreenshotInfo getViewObjectInfo(View view, int parentLeft, int parentTop, String screenKey, boolean forceScreenShot) {
        ScreenshotInfo info = null;

        String className;
        String objectName = "";
        try {
            if (screen != null && view != null) {
                int id = view.getId();
                // Resource names are looked up only for real ids; ids 1 and 2 are skipped as well
                // as NO_ID.
                if (id != View.NO_ID && id != 1 && id != 2 && view.getResources() != null) {
                    objectName = view.getResources().getResourceName(view.getId());
                }

                if (view instanceof ListView) {
                    // A ListView is recorded as one object, named with a "::ITEM" suffix, and
                    // measured by its first child after the headers.
                    objectName = objectName + (TextUtils.isEmpty(objectName) ? "" : "::ITEM");
                    ListView listView = (ListView) view;
                    int itemCount = listView.getCount();
                    int headerCount = listView.getHeaderViewsCount();
                    if (itemCount - headerCount > 0) {
                        view = listView.getChildAt(headerCount);
                    }
                } else if (view.getClass().getSimpleName().contains("NavigationMenuItemView") && TextUtils.isEmpty(objectName)) {
                    //for Drawerlayout
                    objectName = ViewReflection.getMenuItemTitle(view);
                }

                if (!TextUtils.isEmpty(objectName) && view != null) {
                    // Objects are cached per screen by name, so views sharing a resource id map to
                    // one record.
                    info = screen.getObjects().get(objectName);
                    if (info == null) {
                        int[] locationOnScreen = new int[2];
                        view.getLocationOnScreen(locationOnScreen);

                        // Positions are relative to the given parent offset; captureViewObjects
                        // passes the root view's screen location.
                        int left = locationOnScreen[0] - parentLeft;
                        int top = locationOnScreen[1] - parentTop;
                        Rect rect = new Rect();
                        view.getLocalVisibleRect(rect);
                        int width = rect.width();
                        int height = rect.height();

                        className = view.getClass().getSimpleName();
                        int screenSize;
                        // Page index 1 compares against display width and any other value against
                        // display height; for example left 100 and width 900 fit a 1080-pixel
                        // width since 1000 <= 1080.
                        if (screen.getPageIndex() == 1) {
                            screenSize = DeviceInfo.getInstance().displayMetrics.widthPixels;
                        } else {
                            screenSize = DeviceInfo.getInstance().displayMetrics.heightPixels;
                        }
                        // screenKey must still equal the current page key, so a call made for an
                        // earlier screen creates nothing.
                        if (left > -1 && left + width <= screenSize && view.getVisibility() == View.VISIBLE && width > 0 && height > 0 && screenKey.equals(screen.getPageKey())) {
                            info = new ScreenshotInfo(screen.getPageKey(), objectName, className, left, top, width, height);
                            info.setTitle(getTextOfView(view));
                            captureObjectScreen(info, view, forceScreenShot);
                            screen.getObjects().put(objectName, info);
                        }
                    } else {
                        // An already cached object is captured again only when forced.
                        if (forceScreenShot)
                            captureObjectScreen(info, view, forceScreenShot);
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getViewObjectInfoModel", e);
        }
        return info;
    }


    /**
     * The default screen for an activity has no tag and is keyed by its canonical class name and
     * orientation.
     */
    private ScreenInfo createScreen(Activity activity, int orientation) {
        return getOrCreateScreen(activity.getClass().getCanonicalName(), null, orientation);
    }

    /**
     * Screens are shared through ScreenShotManager's map keyed by name, tag and orientation, so
     * returning to a screen reuses its record; returns null if anything throws.
     */
    private ScreenInfo getOrCreateScreen(String pageName, String pageTag, int orientation) {
        ScreenInfo screenInfo = null;
        try {
            String pageKey = DeviceUtils.buildPageKey(pageName, pageTag, orientation);
            if (ScreenShotManager.getInstance().getScreenInfoMap().containsKey(pageKey)) {
                screenInfo = ScreenShotManager.getInstance().getScreenInfoMap().get(pageKey);
            } else {
                screenInfo = new ScreenInfo(pageName, pageTag, orientation, 0, 0);
                ScreenShotManager.getInstance().getScreenInfoMap().put(pageKey, screenInfo);
            }
            // Refreshed on every lookup, so a reused screen gets a new start time and its start
            // action a new buffer key.
            screenInfo.setTimestamp(DeviceInfo.getInstance().getActionTime());

        } catch (Exception e) {
            ErrorReporter.reportException("getDravezaScreenByKey", e);
        }
        return screenInfo;
    }

    /**
     * Used to drop a screen's start action, keyed by the screen's timestamp, from the buffer.
     */
    private void removeActionBuffer(long timestamp) {
        try {
            if (actionBuffer != null) {
                if (actionBuffer.containsKey(timestamp)) {
                    actionBuffer.remove(timestamp);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("deleteActionBuffer", e);
        }
    }

    /**
     * Writes to the given session without passing through the buffer.
     */
    private void writeActionDirect(Session session, ActionFlowModel actionFlow) {
        try {
            if (session != null && session.getActionFlowWriter() != null) {
                session.getActionFlowWriter().write(actionFlow);
            }
        } catch (Exception e) {
            ErrorReporter.reportException("directWriteActionToFile", e);
        }
    }

    /**
     * Keeps the buffer at no more than 11 entries: with 11 present, the oldest is written out
     * before the new one is added.
     */
    private void addActionBuffer(ActionFlowModel actionFlow) {
        try {
            // Updated before the put, so lastActionTime follows every buffered action even if a
            // later step throws.
            lastActionTime = actionFlow.getTime();
            if (actionBuffer != null) {

                if (actionBuffer.size() > 10) {
                    // Below API 10 there is no pollFirstEntry, so the oldest entry is read and
                    // removed in two steps.
                    if (Build.VERSION.SDK_INT > 9) {
                        ActionFlowModel firstModel = actionBuffer.pollFirstEntry().getValue();
                        writeActionToFile(firstModel);
                    } else {
                        long firstKey = actionBuffer.firstKey();
                        ActionFlowModel firstModel = actionBuffer.get(firstKey);
                        writeActionToFile(firstModel);
                        actionBuffer.remove(firstModel.getTime());
                    }
                }

                actionBuffer.put(actionFlow.getTime(), actionFlow);
            }


        } catch (Exception e) {
            ErrorReporter.reportException("addActionBuffer", e);
        }
    }

    /**
     * Posted to the view's UI thread. this.screen is read when the task runs, and by then it
     * may be a different screen. Forced captures run once per object (saved flag); other captures
     * depend on checkObjScreenShot.
     */
    private void captureObjectScreen(final ScreenshotInfo info, final View view, final boolean forceSave) {
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((!info.isSaved() && forceSave) || ScreenShotManager.getInstance().checkObjScreenShot(ScreenTracker.this.screen.getDisplayName(), info.getClassName())) {
                        view.setDrawingCacheEnabled(true);
                        Bitmap temp = view.getDrawingCache();
                        if (temp != null) {
                            // Drawing cache is turned off once a bitmap has been taken; the saved
                            // flag is set only after a bitmap was obtained, so a failed forced
                            // capture can run again later.
                            Bitmap objectImage = Bitmap.createBitmap(temp);
                            view.setDrawingCacheEnabled(false);
                            info.saveScreenshot(objectImage);
                            ScreenShotManager.getInstance().queueObjScreenShot(info);
                            objectImage.recycle();
                            if(forceSave){
                                info.setSaved(true);
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    ErrorReporter.reportException("getObjectScreen", new Exception("OutOfMemoryError"));
                } catch (Exception e) {
                    ErrorReporter.reportException("getObjectScreen2", e);
                }
            }
        });
    }

    /**
     * Adds data to a buffered action found by its time; once the action has been written out, the
     * update is dropped.
     */
    private void updateActionBuffer(Object object, long timestamp) {
        try {
            if (actionBuffer != null) {
                if (actionBuffer.containsKey(timestamp)) {
                    ActionFlowModel flowModel = actionBuffer.get(timestamp);
                    flowModel.update(object);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("updateActionBuffer3", e);
        }
    }

    /**
     * Chooses the last registered pager whose context has the activity's class, then clears pager
     * if it still belongs to another activity.
     */
    private void findViewPager(Activity activity) {
        try {
            if (!viewPagers.isEmpty()) {
                for (int i = 0; i < viewPagers.size(); i++) {
                    String canonicalName1 = viewPagers.get(i).getContext().getClass().getCanonicalName();
                    String canonicalName2 = activity.getClass().getCanonicalName();
                    if (canonicalName1.equals(canonicalName2)) {
                        pager = viewPagers.get(i);
                    }
                }
            }

            if (pager != null) {
                String canonicalName1 = pager.getContext().getClass().getCanonicalName();
                String canonicalName2 = activity.getClass().getCanonicalName();
                if (!canonicalName1.equals(canonicalName2)) {
                    pager = null;
                }
            }

        } catch (Exception e) {
            ErrorReporter.reportException("initViewPager", e);
        }
    }

    /**
     * Deduplicates by identity so listeners are not tracked twice for one pager.
     */
    private void addViewPager(ViewPager pager) {
        for (ViewPager viewPager : viewPagers) {
            if (viewPager == pager)
                return;
        }
        viewPagers.add(pager);
    }

    /**
     * Writes to whichever session is current at call time; nothing is written when there is no
     * session or writer.
     */
    private void writeActionToFile(ActionFlowModel actionFlow) {
        try {
            Session session = SessionManager.getInstance().getCurrentSession();
            if (session != null && session.getActionFlowWriter() != null) {
                session.getActionFlowWriter().write(actionFlow);
            }
        } catch (Exception e) {
            ErrorReporter.reportException("writeActionToFile", e);
        }
    }

    /**
     * Chooses the current screen from the activity, tag, background flag and orientation, and
     * buffers a start action whenever a screen is chosen.
     */
    private void startScreen(String customTag) {
        try {
            // First screen after reset or start: default screen for the activity at the stored
            // orientation.
            if (screen == null) {
                screen = createScreen(activity, orientation);
                layoutPending = false;
                addActionBuffer(new ActionFlowModel(4353, screen.getTimestamp(), screen));
            } else if (screen.getPageName().equals(activity.getClass().getCanonicalName())) { // Same Activity
                // A tag change means empty to non-empty, or non-empty to anything else including
                // null; for example "ViewPager-1" to "ViewPager-2" starts a new screen.
                if(TextUtils.isEmpty(screen.getPageTag()) && !TextUtils.isEmpty(customTag) || !TextUtils.isEmpty(screen.getPageTag()) && !screen.getPageTag().equals(customTag)){ // Custom tag is different
                    // When no layout pass ran since the previous screen started, that screen's
                    // start action is removed, so a screen replaced before it laid out leaves no
                    // start entry.
                    if(!layoutPending){
                        removeActionBuffer(screen.getTimestamp());
                    }
                    layoutPending = false;
                    screen = getOrCreateScreen(activity.getClass().getCanonicalName(), customTag, orientation);
                    addActionBuffer(new ActionFlowModel(4353, screen.getTimestamp(), screen));
                } else if (fromBackground) {
                    fromBackground = false;
                    // Back from background on the same screen: record the screen again
                    addActionBuffer(new ActionFlowModel(4353, DeviceInfo.getInstance().getActionTime(), screen));
                } else if (orientation != activity.getApplicationContext().getResources().getConfiguration().orientation) { // Same Screen But Orientation is different

                    layoutPending = false;
                    // The stored orientation is updated before the lookup so the new screen is
                    // keyed by the new orientation.
                    orientation = activity.getApplicationContext().getResources().getConfiguration().orientation;
                    screen = getOrCreateScreen(activity.getClass().getCanonicalName(), screen.getPageTag(), orientation);
                    addActionBuffer(new ActionFlowModel(4353, screen.getTimestamp(), screen));
                }

            } else {
                // Another activity with a tag gets a tagged screen; without one it gets the
                // default screen and the background flag is cleared.
                if (!TextUtils.isEmpty(customTag)) {
                    layoutPending = false;
                    screen = getOrCreateScreen(activity.getClass().getCanonicalName(), customTag, orientation);
                    addActionBuffer(new ActionFlowModel(4353, screen.getTimestamp(), screen));
                } else {
                    layoutPending = false;
                    fromBackground = false;
                    screen = createScreen(activity, orientation);
                    addActionBuffer(new ActionFlowModel(4353, screen.getTimestamp(), screen));
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("screenStart", e);
        }
    }

    /**
     * Moves the global layout listener to this activity's root; removing it first keeps one
     * registration, and the pre-16 removal method is used on older APIs.
     */
    private void addLayoutListener(Activity activity) {
        try {
            ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
            if (Build.VERSION.SDK_INT < 16) {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            } else {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        } catch (Exception e) {
            ErrorReporter.reportException("addLayoutChange", e);
        }

    }

    /**
     * True when the view is a secret view or lies inside one, found by walking each secret
     * ViewGroup; the search stops at the first match.
     */
    private boolean isInSecretView(final View view) {
        final List<String> viewIds = new ArrayList<>();

        if (!secretViews.isEmpty()) {
            for (int i = 0; i < secretViews.size() && viewIds.isEmpty(); i++) {
                View secretView = secretViews.get(i);

                if (secretView == view) {
                    String resourceName = String.valueOf(view.getId());
                    viewIds.add(resourceName);

                } else if (secretView instanceof ViewGroup) {
                    ViewTreeWalker.ViewVisitor treeVisitor = new ViewTreeWalker.ViewVisitor() {
                        @Override
                        public void visit(View child) {
                            if (view == child) {
                                viewIds.add(String.valueOf(view.getId()));
                            }
                        }
                    };
                    ViewTreeWalker.of(treeVisitor).walk((ViewGroup) secretView);
                }
            }
            if (viewIds.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the start event's raw coordinates are tested, so a touch that begins inside a secret
     * view is flagged wherever it moves.
     */
    private boolean isTouchInSecretView(TouchEvent touchEvent) {

        if (!secretViews.isEmpty()) {
            for (int i = 0; i < secretViews.size(); i++) {
                View secretView = secretViews.get(i);

                boolean result = DeviceUtils.isPointInView(touchEvent.getStartEvent().getRawX(), touchEvent.getStartEvent().getRawY(), secretView);
                if (result) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Only TextView and its subclasses yield text; any other view gives an empty string.
     */
    private String getTextOfView(View view) {
        String viewText = "";
        try {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                CharSequence text = textView.getText();
                viewText = text.toString();
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getObjectDetailInfo", e);
        }

        return viewText;
    }

    /**
     * A touch only updates the buffered action keyed by the touch time; nothing is recorded when
     * that action is not buffered.
     */
    private void recordTouch(TouchEvent touchEvent) {
        updateActionBuffer(touchEvent, touchEvent.getTime());
    }

    /**
     * Decides whether a view is worth recording: ListViews with item listeners, every EditText and
     * CompoundButton, and otherwise any view with a listener found by reflection; returns false on
     * exceptions.
     */
    private boolean isInteractive(View view) {
        boolean isListener = false;

        try {
            // Views whose class name contains FitWindowsLinearLayout are never treated as
            // interactive.
            if (view.getClass().getName().contains("FitWindowsLinearLayout")) {
                return false;
            } else if (view instanceof ListView) {

                ListView listView = (ListView) view;
                if (listView.getOnItemClickListener() != null ||
                        listView.getOnItemSelectedListener() != null ||
                        listView.getOnItemLongClickListener() != null) {
                    isListener = true;
                } else {
                    isListener = ViewReflection.hasAnyListener(view);
                }
            } else if (view instanceof EditText || view instanceof CompoundButton) {
                isListener = true;
            } else {
                isListener = ViewReflection.hasAnyListener(view);
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getEventInObject", e);
        }

        return isListener;
    }

    /**
     * Writes every buffered action in ascending time order, then empties the buffer; write
     * failures are reported inside writeActionToFile and do not stop the loop.
     */
    private void flushActionBuffer() {
        try {
            if (actionBuffer != null) {
                for (Map.Entry<Long, ActionFlowModel> entry : actionBuffer.entrySet()) {
                    ActionFlowModel actionFlowModel = entry.getValue();
                    writeActionToFile(actionFlowModel);
                }
                actionBuffer.clear();
            }
        } catch (Exception e) {
            ErrorReporter.reportException("addActionBufferAll", e);
        }
    }

    /****
     * Start Exposed Functions
     *****/
    public void reset() {
        // Clears all tracking state so the next onActivityChange takes the first-screen path.
        if (excludedIds != null) {
            excludedIds.clear();
        }
        if (trackedViews != null) {
            trackedViews.clear();
        }

        if (actionBuffer != null) {
            actionBuffer.clear();
        }

        if (viewPagers != null) {
            viewPagers.clear();
        }

        if (secretViews != null) {
            secretViews.clear();
        }
        lastActionTime = 0;

        screen = null;

        fromBackground = false;

        activity = null;
        // The buffer is seeded with a marker action after clearing, which also resets
        // lastActionTime to its time.
        addActionBuffer(new ActionFlowModel(4096, DeviceInfo.getInstance().getActionTime()));

    }

    public void addExcludedId(int id) {
        excludedIds.add(id);
    }

    /**
     * Called when an activity is shown; decides between keeping the current screen, restarting it,
     * or setting up a new activity.
     */
    public void onActivityChange(Activity activity) {
        try {
            // No screen yet: store the activity and orientation, then fall through to full setup.
            if (screen == null) {
                this.activity = activity;
                orientation = activity.getApplicationContext().getResources().getConfiguration().orientation;
            } else {
                String newActivity = activity.getClass().getCanonicalName();
                String oldActivity = this.activity.getClass().getCanonicalName();
                if (newActivity.equals(oldActivity)) {  // Activiy is same
                    // A new instance of the same activity class, for example after recreation,
                    // needs the layout listener on its own root view.
                    if (this.activity != activity) {
                        this.activity = activity;
                        addLayoutListener(activity);
                    }
                    // Same activity, same orientation and not returning from background: nothing
                    // changes.
                    if (!fromBackground && orientation == activity.getApplicationContext().getResources().getConfiguration().orientation) {

                        return;
                    }
                    //BackGround 또는 orientation 이 달라졌을경우 Screen start 한다.
                    startScreen(screen.getPageTag());
                    return;
                } else {
                    // when activity changed
                    this.activity = activity;
                }
            }

            // Full setup for a new activity: layout must run again before capture, secret views of
            // other activities are dropped, and a pager belonging to this activity decides the
            // screen tag.
            layoutReady = false;
            orientation = activity.getApplicationContext().getResources().getConfiguration().orientation;
            DeviceUtils.removeViewsFromOtherActivity(activity, secretViews);
            addLayoutListener(activity);
            findViewPager(activity);
            if (pager != null) {
                setViewPager(pager);
            } else {
                startScreen(null);
            }

        } catch (Exception e) {
            ErrorReporter.reportException("activityChange", e);
        }
    }

    /**
     * Order matters: the activity is brought current first, then the tagged screen is started,
     * then layout capture runs for it; runs of colons collapse, so "a:::b" becomes "a:b".
     */
    public void setCustomScreen(Activity activity, String tag) {
        try {
            tag = tag.replaceAll(":+", ":");
            onActivityChange(activity);
            startScreen(tag);
            onLayoutChange(tag);
        } catch (Exception e) {
            ErrorReporter.reportException("setCustomScreen : " + tag, e);
        }
    }

    /**
     * Starts a screen tagged with the pager's current page and registers the page listener so
     * later swipes start screens too.
     */
    public void setViewPager(ViewPager newPager) {
        try {
            if (activity != null && newPager.getContext().getClass().getCanonicalName().equals(activity.getClass().getCanonicalName())) {
                // On rotation the current tag is kept so startScreen takes its orientation branch.
                if (orientation != activity.getApplicationContext().getResources().getConfiguration().orientation) {
                    newPager.removeOnPageChangeListener(pageChangeListener);
                    newPager.addOnPageChangeListener(pageChangeListener);
                    startScreen(screen.getPageTag());
                } else {
                    newPager.removeOnPageChangeListener(pageChangeListener);
                    newPager.addOnPageChangeListener(pageChangeListener);
                    startScreen("ViewPager-" + (newPager.getCurrentItem() + 1));
                }
            } else {
                // A pager from another activity switches activity first, then starts its page
                // screen.
                onActivityChange((Activity) newPager.getContext());
                // Remove-then-add keeps one listener registration on the pager.
                newPager.removeOnPageChangeListener(pageChangeListener);
                newPager.addOnPageChangeListener(pageChangeListener);
                startScreen("ViewPager-" + (newPager.getCurrentItem() + 1));
            }

            pager = newPager;
            addViewPager(pager);
        } catch (Exception e) {
            ErrorReporter.reportException("setViewPager", e);
        }
    }

    public void addTrackedView(View view) {
        trackedViews.add(view);
    }

    public void onTouchEvent(TouchEvent touchEvent) {
        recordTouch(touchEvent);
    }

    /**
     * Content, crash, stats, key and keyboard events are only buffered once the session manager is
     * ready; content events also need a current screen.
     */
    public void addContentEvent(ContentData data) {
        try {
            if (SessionManager.getInstance().isReady()) {
                if (screen != null) {
                    addActionBuffer(new ActionFlowModel(20484, DeviceInfo.getInstance().getActionTime(), data));
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("addContentEvent", e);
        }
    }

    /**
     * A crash ends the session: the crash action is buffered and onAppQuit flushes everything.
     */
    public void addCrashEvent(CrashInfoModel crashInfoModel) {
        try {
            if (SessionManager.getInstance().isReady()) {
                addActionBuffer(new ActionFlowModel(20485, crashInfoModel));
                onAppQuit();
            }
        } catch (Exception e) {
            ErrorReporter.reportException("addCrashEvent", e);
        }
    }

    /**
     * Exceptions here are ignored rather than reported.
     */
    public void addStatsEvent(ErrorInfo info) {
        try {
            if (SessionManager.getInstance().isReady()) {
                addActionBuffer(new ActionFlowModel(61440, DeviceInfo.getInstance().getActionTime(), info));
            }
        } catch (Exception e) {
        }
    }

    /**
     * keyType 0 and 1 each buffer their own action type; any other value is reported and nothing
     * is buffered.
     */
    public void onKeyButtonEvent(Integer keyType) {
        try {
            if (SessionManager.getInstance().isReady()) {
                if (screen != null) {
                    switch (keyType) {
                        case 0:
                            addActionBuffer(new ActionFlowModel(8200, DeviceInfo.getInstance().getActionTime()));
                            break;
                        case 1:
                            addActionBuffer(new ActionFlowModel(8199, DeviceInfo.getInstance().getActionTime()));
                            break;
                        default:
                            ErrorReporter.reportException("STATS_TYPE", new Exception("keyType : " + keyType));
                            break;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("setKeyButtonActionEvent", e);
        }
    }

    /**
     * After each layout: in dev mode captures the screen image and objects once per screen, then
     * marks that layout ran and records the root size once.
     */
    public void onLayoutChange(String customTag) {
        try {
            if (layoutReady && DeviceInfo.getInstance().api.isDevMode()) {
                if (screen == null) {
                    startScreen(customTag);
                }
                // isInfoSent and isFinished keep the full screenshot and object pass from
                // repeating on every layout.
                if (!screen.isInfoSent()) {
                    captureScreenshot(false);
                }

                if (!screen.isFinished()) {
                    captureViewObjects(false);
                    screen.setFinished(true);
                }
            }

            /****** Detect Layout Change *******/
            layoutPending = true;
            // Size is taken once, when still 0 x 0, and written into the buffered start action
            // keyed by the screen timestamp.
            if (screen.getSize().getHeight() == 0 && screen.getSize().getWidth() == 0) {
                ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
                int screenWid = rootView.getWidth();
                int screenHig = rootView.getHeight();
                screen.setSize(screenWid, screenHig);
                updateActionBuffer(screen, screen.getTimestamp());
            }

        } catch (Exception e) {
            ErrorReporter.reportException("layoutChange", e);
        }
    }

    /**
     * Walks the activity's whole window and records every enabled, interactive view outside secret
     * views, with positions relative to the root view.
     */
    public void captureViewObjects(final boolean forceScreenShot) {
        try {
            ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
            final int[] location = new int[2];
            rootView.getLocationOnScreen(location);

            ViewTreeWalker.ViewVisitor treeVisitor = new ViewTreeWalker.ViewVisitor() {
                @Override
                public void visit(View view) {
                    if (view.isEnabled() && isInteractive(view) &&
                            !isInSecretView(view)) {
                        getViewObjectInfo(view, location[0], location[1], screen.getPageKey(), forceScreenShot);
                    }
                }
            };

            ViewTreeWalker.of(treeVisitor).walk(rootView);
        } catch (Exception e) {
            ErrorReporter.reportException("getObjectForScreen", e);
        }
    }

    /**
     * Collects the enabled, interactive views under the touch point and buffers the touch, linked
     * to an object when one can be resolved; needs screen and activity to be set.
     */
    public void onTouchDown(final TouchEvent touchEvent) {

        final MotionEvent ev = touchEvent.getStartEvent();

        final String screenId = screen.getPageKey();
        final ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
        final int[] locationPrevent = new int[2];
        final List<View> views = new ArrayList<>();

        ViewTreeWalker.ViewVisitor vis = new ViewTreeWalker.ViewVisitor() {
            @Override
            public void visit(View view) {
                try {
                    if (DeviceUtils.isPointInView(ev.getRawX(), ev.getRawY(), view) && view.isEnabled() && isInteractive(view)) {
                        views.add(view);
                    }
                } catch (Exception e) {
                    ErrorReporter.reportException("addOnDownEvent", e);
                }
            }
        };
        ViewTreeWalker.of(vis).walk(rootView);

        try {
            // Secret-view touches are buffered with a flag and are not linked to any view object.
            if (isTouchInSecretView(touchEvent)) {
                addActionBuffer(new ActionFlowModel(touchEvent, true));
            } else if (views.isEmpty()) {
                addActionBuffer(new ActionFlowModel(touchEvent));
            } else {
                // From API 14 every candidate is handled; below it only the last view collected is
                // used.
                if (Build.VERSION.SDK_INT >= 14) {
                    for (int i = 0; i < views.size(); i++) {
                        final View view = views.get(i);
                        final ScreenshotInfo info = getViewObjectInfo(view, locationPrevent[0], locationPrevent[1], screenId, false);
                        // These actions all share the touch time, so each put replaces the
                        // previous one and one entry for this touch remains in the buffer.
                        final ActionFlowModel actionFlowModel = new ActionFlowModel(touchEvent);
                        addActionBuffer(actionFlowModel);

                        if (info != null) {
                            if (view instanceof ListView) {
                                // Stored in a field because the item click arrives later, after
                                // this method returns.
                                lastListClickTime = touchEvent.getTime();
                                final ListView listView = (ListView) view;
                                final AdapterView.OnItemClickListener original = listView.getOnItemClickListener();
                                // One-shot wrapper: on the next item click it records the clicked
                                // item's index on the object, calls the original listener and
                                // restores it.
                                AdapterView.OnItemClickListener wrapper = new ItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        int index = listView.getPositionForView(view);
                                        info.setIndex(index);
                                        updateActionBuffer(info, lastListClickTime);
                                        original.onItemClick(parent, view, position, id);
                                        listView.setOnItemClickListener(original);
                                    }
                                };

                                // Installed only over a real listener that is not already a
                                // wrapper, so wrappers do not nest.
                                if (original != null && !(original instanceof ItemClickListener)) {
                                    listView.setOnItemClickListener(wrapper);
                                }
                            } else if (view instanceof EditText || ViewReflection.hasTouchListener(view)) {
                                // EditText and views with a touch listener get the object attached
                                // right away.
                                updateActionBuffer(info, touchEvent.getTime());
                            } else {
                                // Other views are linked on their next accessibility event; a
                                // newer touch overwrites this time before the callback fires.
                                lastAccessibilityTime = touchEvent.getTime();
                                final View.AccessibilityDelegate originalDelegate;
                                originalDelegate = ViewReflection.reflectAccessibilityDelegate(view);

                                // Wrapping is skipped when the current delegate is already a
                                // wrapper, so wrappers do not nest.
                                if (originalDelegate == null || !(originalDelegate instanceof AccessibilityDelegateWrapper)) {
                                    // Record the click on the next accessibility callback, then restore the original delegate.
                                    view.setAccessibilityDelegate(
                                            new AccessibilityDelegateWrapper(originalDelegate,
                                                    new PositionCallback() {
                                                        @Override
                                                        public void onPosition(int x) {
                                                            updateActionBuffer(info, lastAccessibilityTime);
                                                            view.setAccessibilityDelegate(originalDelegate);
                                                        }
                                                    }));

                                }
                            }
                        }
                    }
                } else {
                    // Only the view collected last is linked here, and only when its object
                    // resolves.
                    View bottomView = views.get(views.size() - 1);
                    ScreenshotInfo info = getViewObjectInfo(bottomView, locationPrevent[0], locationPrevent[1], screenId, false);
                    if (info != null) {
                        addActionBuffer(new ActionFlowModel(info, touchEvent));
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("addOnDownEvent2", e);
        }
    }

    /**
     * State 0 buffers the keyboard-open action; any other value buffers the keyboard-close action.
     */
    public void onKeyboardEvent(Integer keyboardState) {
        try {
            if (SessionManager.getInstance().isReady()) {
                if (screen != null) {
                    if (keyboardState == 0) {
                        addActionBuffer(new ActionFlowModel(8201, DeviceInfo.getInstance().getActionTime()));
                    } else {
                        addActionBuffer(new ActionFlowModel(8202, DeviceInfo.getInstance().getActionTime()));
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("setKeyBoardActionEvent", e);
        }
    }

    /**
     * Adds a secret view unless the same instance is already present.
     */
    public void addSecretView(View secretView) {
        try {
            if (!secretViews.isEmpty()) {
                for (int i = 0; i < secretViews.size(); i++) {
                    if (secretViews.get(i) == secretView) {
                        return;
                    }
                }
                secretViews.add(secretView);
            } else {
                secretViews.add(secretView);
            }
        } catch (Exception e) {
            ErrorReporter.reportException("addSecretView", e);
        }
    }

    /**
     * Takes a full-window screenshot one second later, after ScreenShotManager accepts the page
     * key and the screen agrees to mark it sent.
     */
    public void captureScreenshot(final boolean forceSave) {
        try {
            final String screenId = screen.getPageKey();
            if (ScreenShotManager.getInstance().checkScreenShot(screenId)) {
                if (screen.markSent(forceSave)) {
                    final ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

                    if (rootView != null) {
                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    rootView.setDrawingCacheEnabled(true);
                                    Bitmap temp = rootView.getDrawingCache();
                                    if (temp != null) {
                                        Bitmap bitmap = Bitmap.createBitmap(temp);
                                        rootView.setDrawingCacheEnabled(false);
                                        if (bitmap != null) {
                                            // If the screen changed during the delay, the page key
                                            // no longer matches and the bitmap is not saved or
                                            // queued.
                                            if (screen.getPageKey().equals(screenId)) {
                                                screen.saveScreenShot(bitmap);
                                                ScreenShotManager.getInstance().queueScreenShot(screen);
                                                bitmap.recycle();
                                            }
                                        }
                                    }

                                } catch (OutOfMemoryError e) {
                                    ErrorReporter.reportException("getScreenShot1", new Exception(e.getMessage()));
                                } catch (java.lang.NullPointerException e) {
                                    ErrorReporter.reportException("getScreenShot2", e);
                                }

                            }
                        }, 1000);
                    }
                }
            }

        } catch (Exception e) {
            ErrorReporter.reportException("getScreenShot3", e);
        }
    }

    /**
     * Ends the session: buffers any drained error table, then an end action one millisecond after
     * the last action, flushes, notifies the handler and sets the manager state.
     */
    public void onAppQuit() {
        try {
            if (SessionManager.getInstance().isReady()) {
                if (screen != null) {
                    ErrorInfo errorInfo = ErrorReporter.drainErrorTable();
                    if (errorInfo != null) {
                        addActionBuffer(new ActionFlowModel(61440, DeviceInfo.getInstance().getActionTime(), errorInfo));
                    }
                    // Time + 1 keeps the end action after every buffered action; a last action at
                    // 5000 gives 5001.
                    ActionFlowModel actionFlowModel = new ActionFlowModel(4097, lastActionTime + 1);
                    addActionBuffer(actionFlowModel);
                    flushActionBuffer();
                    handler.sendEmptyMessage(21);
                    DravezaManager.setState(2);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("appQuitEvent", e);
        }
    }

    /**
     * Writes an end action straight to the current session at the last action time persisted by
     * onBackground or saveSession; returns that session, which may be null.
     */
    public Session checkForcedAppQuit() {
        Session session = null;
        try {
            session = SessionManager.getInstance().getCurrentSession();
            lastActionTime = ApiRegistry.getInstance(context).getLastActionTime();
            ActionFlowModel actionFlowModel = new ActionFlowModel(4097, lastActionTime);
            writeActionDirect(session, actionFlowModel);
        } catch (Exception e) {
            ErrorReporter.reportException("forceAppQuitCheck", e);
        }

        return session;
    }

    /**
     * Persists the last action time before flushing, so checkForcedAppQuit can close the session
     * later.
     */
    public void saveSession() {
        if (SessionManager.getInstance().isReady()) {
            ApiRegistry.getInstance(context).setLastActionTime(lastActionTime);
            flushActionBuffer();
        }
    }

    /**
     * Marks the app as backgrounded, buffers a background action, persists its time and flushes so
     * nothing is held while in the background.
     */
    public void onBackground() {
        try {
            if (SessionManager.getInstance().isReady()) {
                fromBackground = true;
                ActionFlowModel newFlowModel = new ActionFlowModel(4608, DeviceInfo.getInstance().getActionTime());
                addActionBuffer(newFlowModel);
                ApiRegistry.getInstance(context).setLastActionTime(lastActionTime);
                flushActionBuffer();
            }
        } catch (Exception e) {
            ErrorReporter.reportException("addBackgroundEvent", e);
        }
    }

    /**
     * Decodes the app's launcher icon from its own resources, hands it to DeviceInfo and notifies
     * the handler.
     */
    public void setAppIcon() {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            int iconId = applicationInfo.icon;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconId);
            DeviceInfo.getInstance().saveAppIcon(bitmap);
            handler.sendEmptyMessage(28);
        } catch (Exception e) {
            ErrorReporter.reportException("setOpenData", e);
        }
    }
}
