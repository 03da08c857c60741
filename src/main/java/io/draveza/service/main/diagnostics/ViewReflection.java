/*
 * Reads private fields of Android views and related objects through reflection. It tells whether a
 * view has any of the listeners named in listenerFieldNames or a touch listener, pulls a menu
 * item's data out as text, and checks whether ViewPager offers addOnPageChangeListener.
 * getViewField looks fields up on the View class itself, while getObjectField looks them up on the
 * object's runtime class. The listener checks chain the two: they first fetch the view's
 * mListenerInfo holder, then a field inside it. Lookup failures are reported to ErrorReporter and
 * become null or false instead of being thrown.
 */
package io.draveza.service.main.diagnostics;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *
 * Reflection access to system view object
 *
 */
public class ViewReflection {

    /**
     * Fields read from the listener-info holder by hasAnyListener; the first non-null one is
     * enough to return true.
     */
    private static String[] listenerFieldNames = new String[]{
            "mOnClickListener"
            ,"mOnTouchListener"
            ,"mOnLongClickListener"
    };

    /**
     * The single field hasTouchListener reads from the same holder.
     */
    private static String touchListenerField = "mOnTouchListener";

    /**
     * Fields tried by getMenuItemTitle; if several were listed, the last non-null one would win.
     */
    private static String[] menuItemFieldNames = new String[]{
            "mItemData",

    };


    /**
     * 오브젝트에서 필드이름에 해당하는 필드오브젝트를 리턴
     *
     * @param object   target object
     * @param fieldName   instance object name
     *
     */
    private static Object getViewField(View object, String fieldName){
        try {
            // Looks the field up on android.view.View rather than on object.getClass(), because
            // getDeclaredField does not search superclasses, and a subclass would not declare this
            // field itself.
            Field field = Class.forName("android.view.View").getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        }catch(Exception e){
            ErrorReporter.reportException("getFieldObject",e);
            return null;
        }
    }

    /**
     * 오브젝트에서 필드이름에 해당하는 필드오브젝트를 리턴
     *
     * @param object   target object
     * @param fieldName   instance object name
     *
     */
    private static Object getObjectField(Object object, String fieldName){
        try {
            // Only the runtime class is searched, so a field declared on a superclass throws
            // NoSuchFieldException here and the result is null.
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        }catch(Exception e){
            ErrorReporter.reportException("getFieldObject",e);
            return null;
        }
    }

    /**
     * 메뉴아이템의 메뉴타이틀를 리턴(확실치 않음)
     *
     * @param menuItem   menu Item
     *
     */
    public static String getMenuItemTitle(Object menuItem){
        String itemTitle = "";
        try {

            // Each non-null field overwrites itemTitle, so the empty string comes back only when
            // every lookup fails.
            for(int i=0;i<menuItemFieldNames.length;i++){
                Object itemObject = getObjectField(menuItem,menuItemFieldNames[i]);
                if(itemObject != null){
                    itemTitle = itemObject.toString();
                }
            }
        }catch(Exception e){
            ErrorReporter.reportException("getMenuItemTitle",e);
        }
        return itemTitle;
    }

    /**
     * ViewPager 클래스에 addOnPageChangeListener 메소드가 있는지 리턴
     *
     */
    public static boolean hasViewPagerPageListener(){
        try {
            long startAt = System.nanoTime();
            // getMethods includes inherited public methods; if the class cannot be loaded,
            // Class.forName throws and the method returns false without reporting.
            Method[] methods = Class.forName("android.support.v4.view.ViewPager").getMethods();
            for (int i=0;i<methods.length;i++) {
                if(methods[i].getName().equals("addOnPageChangeListener")){
                    String reflectTime = DeviceUtils.nanosToMillisText(System.nanoTime() - startAt);
                    return true;

                }
            }
        }catch(Exception e){
        }
        return false;

    }

    /**
     * 뷰의 리스너 KEY에 해당하는 객채가 있는지 리턴
     *
     * @param view   타겟 뷰
     *
     */
    public static boolean hasAnyListener(View view){
        try {
            // A null holder makes the method return false without checking any listener field.
            Object listenerInfo = getViewField(view,"mListenerInfo");
            if(listenerInfo != null){
                for(int i=0;i<listenerFieldNames.length;i++){
                    Object listenObject = getObjectField(listenerInfo,listenerFieldNames[i]);
                    if(listenObject != null){
                        return true;
                    }
                }
            }
        }catch(Exception e){
            ErrorReporter.reportException("checkListener",e);
        }

        return false;
    }

    /**
     * 뷰의 TouchListener KEY에 해당하는 객채가 있는지 리턴
     *
     * @param view   타겟 뷰
     *
     */
    public static boolean hasTouchListener(View view){
        try {
            Object listenerInfo = getViewField(view,"mListenerInfo");
            if(listenerInfo != null){
                Object listenObject = getObjectField(listenerInfo,touchListenerField);
                if(listenObject != null){
                    return true;
                }
            }
        }catch(Exception e){
            ErrorReporter.reportException("checkListener",e);
        }

        return false;
    }

    /**
     * 이전 AccessibilityDelegate 확인
     *
     * @param view   target
     *
     */
    public static View.AccessibilityDelegate reflectAccessibilityDelegate(View view){
        View.AccessibilityDelegate delegate = null;
        try {
            // getMethod finds public methods, including inherited ones; any of the three caught
            // reflection failures leaves delegate null.
            Method method = view.getClass().getMethod("getAccessibilityDelegate");
            Object delegatProxy = method.invoke(view);
            delegate = (View.AccessibilityDelegate) delegatProxy;
        }catch (NoSuchMethodException e){

        }catch (IllegalAccessException e){

        }catch (InvocationTargetException e){

        }
        return delegate;
    }
}
