package io.draveza.service.main.diagnostics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import io.draveza.service.main.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 *
 * Information class of device
 *
 */
public class DeviceUtils {

    private static final String LOG_TAG = DeviceUtils.class.getSimpleName();

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * 스케일 보정 값
     *
     * @param dimensionInDp 스케일보정할 크기
     */
    public static float scaleForDisplay(float dimensionInDp) {
        // A density of -1 is treated as unset and replaced by 1. For example, 10 dp at density 2.0
        // gives 20 px.
        float density = DeviceInfo.getInstance().density;
        if (density == -1) density = 1;
        return dimensionInDp * density;
    }

    /**
     * GET NETWORK TYPE
     *
     * 1: mobile (unknown subtype)
     * 2: WIFI
     * 3: offline
     * 4: ethernet
     * 5: 2G
     * 6: 3G
     * 7: 4G
     * 20: other
     *
     * @param context app context
     */
    public static int getNetworkType(Context context){
        // This default of 3 (offline) is also what is returned when an exception occurs before any
        // type is set.
        int networkType = 3;
        try {
            ConnectivityManager manager =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if(info == null){
                networkType = 3; // offline
            }else {
                String str = info.getTypeName().toLowerCase(Locale.US);
                if (str.equals("wifi")) {
                    networkType = 2;
                }else if (str.toLowerCase().equals("ethernet")){
                    networkType = 4;
                }else if (str.equals("mobile") || str.equals("cellular")) {
                    // This is set before the subtype is read. A mobile network with an unlisted
                    // subtype, or one whose subtype lookup throws, therefore still reports 1.
                    networkType = 1;
                    str = info.getSubtypeName().toLowerCase(Locale.US);
                    if (str.equals("gsm") || str.equals("gprs") || str.equals("edge")) {
                        networkType = 5; // 2G
                    } else if (str.startsWith("cdma") || str.equals("umts") || str.equals("1xrtt")
                            || str.equals("ehrpd") || str.equals("hsupa") || str.equals("hsdpa")
                            || str.equals("hspa")) {
                        networkType = 6; // 3G
                    } else if (str.equals("lte") || str.equals("umb") || str.equals("hspa+")) {
                        networkType = 7; // 4G
                    }
                }else {
                    networkType = 20;
                }
            }
        }catch(Exception e){
            Log.e(LOG_TAG, "Please insert <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" /> into your AndroidManifest.xml.");
            ErrorReporter.reportException("getNetworkStat",e);
        }
        return networkType;
    }

    /**
     *
     * Detect Swipe direction
     *
     * @param touchDown MotionEvent of touch down
     * @param touchUp MotionEvent of touch up
     * @return direction type
     */
    public static int getSwipeDirection(MotionEvent touchDown, MotionEvent touchUp ) {

        int SWIPE_DIRECTION_TOP = 1;
        int SWIPE_DIRECTION_BOTTOM = 2;
        int SWIPE_DIRECTION_LEFT = 3;
        int SWIPE_DIRECTION_RIGHT = 4;

        boolean nearVertical = true;

        float x1,y1;
        x1 = Math.abs(touchDown.getX() - touchUp.getX());
        y1 = Math.abs(touchDown.getY() - touchUp.getY());

        // The distance is truncated to int before comparing. Anything under 10 dp, scaled for
        // density, counts as no swipe and returns 0.
        int d = (int)Math.sqrt((x1*x1)+(y1*y1));

        if(d < DeviceUtils.scaleForDisplay(10)) return 0;

        // When the x and y movements are equal the swipe is treated as vertical.
        if(Math.abs(touchDown.getX()-touchUp.getX()) > Math.abs(touchDown.getY()-touchUp.getY())){
            nearVertical = false;
        }else{
            nearVertical = true;
        }

        if(nearVertical){
            // Screen y grows downward, so an upward finger movement gives TOP. For example, down
            // at (100,300) and up at (110,100) gives dx 10 and dy 200, which is TOP (1).
            if(touchDown.getY() > touchUp.getY()){
                return SWIPE_DIRECTION_TOP;
            }else{
                return SWIPE_DIRECTION_BOTTOM;
            }
        }else {
            if(touchDown.getX() > touchUp.getX()){
                return SWIPE_DIRECTION_LEFT;
            }else{
                return SWIPE_DIRECTION_RIGHT;
            }
        }
    }

    /**
     *
     * Check the Scroll percentage of ListView
     *
     * @param listView ListView
     * @return percent
     */
    public static int getScrollPercent(ListView listView){
        int scrollPercent = 0;
        try {
            int arbitrary;
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int visibleRows = listView.getChildCount();

            // An empty or not yet laid-out list reports 0.
            if (firstVisiblePosition < 0 || visibleRows <= 0) return scrollPercent;

            // Pixel offsets immune
            if (listView.isSmoothScrollbarEnabled()) {
                View firstVisibleView = listView.getChildAt(0);
                int pixelsOffScreen = firstVisibleView.getTop();
                int firstVisibleViewHeight = firstVisibleView.getHeight();
                // Without a real pixel height the percent stays 0.
                if (firstVisibleViewHeight > 0) {
                    // The result is in hundredths of a row. For example, position 3 with the first
                    // row's top at -20 and height 100 gives 300 + 20 = 320, plus the scrollY
                    // share.
                    int completeRowsOffScreen = firstVisiblePosition * 100;
                    arbitrary = completeRowsOffScreen - ((pixelsOffScreen * 100) / firstVisibleViewHeight);
                    float whole = listView.getScrollY() / (float) listView.getHeight();
                    scrollPercent = arbitrary + (int) (whole * listView.getCount() * 100);

                    if (scrollPercent < 0) scrollPercent = 0;
                }
            } else {
                // Conservative estimate
                int count = listView.getCount();
                if (firstVisiblePosition == 0) {
                    arbitrary = 0;
                } else if (firstVisiblePosition + visibleRows == count) {
                    arbitrary = count;
                } else {
                    // For example, count 100, first position 10 and 10 visible rows give 15 here,
                    // then 10 + 0.15 * 10 = 11.
                    arbitrary = visibleRows / 2 + firstVisiblePosition;
                }
                scrollPercent = (int) (firstVisiblePosition + ((float) arbitrary / count) * visibleRows);
            }

        }catch(Exception ignored){}

        return scrollPercent;
    }

    /**
     * Scale down image for memory
     * @param bitmap source bitmap
     * @param maxLen maximum length of the longer side
     * @return bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxLen){
        try {
            int newWidth;
            int newheight;
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // The longer side is capped at maxLen and aspect ratio is kept. For example, 2000x1000
            // with maxLen 500 becomes 500x250. Square images take the height branch. Images are
            // never enlarged.
            if (bmpWidth > bmpHeight) {
                if (maxLen < bmpWidth) {
                    newWidth = maxLen;
                    newheight = (int) (bmpHeight * (maxLen / (float) bmpWidth));
                } else {
                    newheight = bmpHeight;
                    newWidth = bmpWidth;
                }
            } else {
                if (maxLen < bmpHeight) {
                    newheight = maxLen;
                    newWidth = (int) (bmpWidth * (maxLen / (float) bmpHeight));

                } else {
                    newheight = bmpHeight;
                    newWidth = bmpWidth;
                }
            }
            // If scaling throws, the original bitmap is returned.
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newheight, true);
        }catch(Exception ignored){

        }
        return bitmap;
    }

    /**
     *
     * Get real device display size
     *
     * @param display Display
     * @return Point
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Point getRealSize(Display display){
        Point point = new Point();
        // Below API 13 the point stays (0,0).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            display.getRealSize(point);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            display.getSize(point);
        }
        return point;
    }

    /**
     *
     * Generate long-unique string ID
     *
     * @return String
     */
    public static String generateRandomId(){
        Random random = new Random();
        // This joins milliseconds since boot with a signed int, so the text can contain '-'.
        return String.valueOf(SystemClock.elapsedRealtime()) + String.valueOf(random.nextInt());
    }

    /**
     *
     * Format a timezone offset as +HH:MM or -HH:MM
     *
     * @param offsetMillis milliseconds
     * @return String
     */
    public static String formatUtcOffset(int offsetMillis) {
        char offsetSign = '+';
        // Integer division drops leftover seconds toward zero. For example, -19800000 ms is -330
        // minutes, which gives "-05:30".
        int offsetValue = offsetMillis / (60 * 1000);

        if (offsetValue < 0) {
            offsetSign = '-';
            offsetValue = -offsetValue;
        }

        int offsetMin = offsetValue % 60;
        int offsetHour = offsetValue / 60;
        return String.format("%c%02d:%02d", offsetSign, offsetHour, offsetMin);
    }

    /**
     *
     * Convert nanoTime to millisecond.
     *
     * @param nanos nanoTime
     * @return String
     */
    public static String nanosToMillisText(long nanos){
        // For example, 1500000 ns gives "1.5ms".
        return (nanos / 1000000d) + "ms";
    }

    /**
     *
     * SHA-1 hash of the text as a hex string
     *
     * @param decryptedText text
     * @return hex hash
     */
    public static String sha1Hex(String decryptedText){
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA");
            byte[] bytes = digester.digest(decryptedText.getBytes("UTF-8"));
            // BigInteger drops leading zeros, so the hex text can be shorter than 40 characters,
            // and it is lowercase.
            String hashText = new BigInteger(1, bytes).toString(16);
            return hashText;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Remove views from other activity object
     * @param activity activity whose views are kept
     * @param viewList views to filter
     */
    public static void removeViewsFromOtherActivity(Activity activity, List<View> viewList) {

        if(viewList != null) {
            try{
                for (int i=0;i<viewList.size();i++) {
                    View view = viewList.get(i);
                    // Views are compared by identity with the activity as their context. The list
                    // is changed in place, so it must be mutable.
                    if(activity != view.getContext()) {
                        viewList.remove(i);
                        // Stepping back after removal keeps the next element from being skipped.
                        // If an exception occurs, the views removed before it stay removed.
                        i--;
                    }
                }
            }catch (Exception e){
                ErrorReporter.reportException("initViewSensitives",e);
            }
        }
    }

    /**
     * Compare if point is in View
     * @param x screen x
     * @param y screen y
     * @param view target view
     * @return boolean
     */
    public static boolean isPointInView(float x, float y, View view) {
        try {
            int[] copyPoint = new int[2];
            view.getLocationOnScreen(copyPoint);

            int left = copyPoint[0];
            int top = copyPoint[1];

            if (x > left && x < (left + view.getWidth())
                    && y > top && y < (top + view.getHeight())) {
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                return true;
            }
        }catch(Exception e){

        }
        return false;
    }

    /**
     * get size of Display
     * @param display Display
     * @return Point
     */
    public static Point getDisplayDimensions(Display display) {
        Point point = new Point();
        point.x = display.getWidth();
        point.y = display.getHeight();
        return point;
    }

    /**
     *
     * Get unique ID of device
     *
     * @return unique ID.
     * @param context Activity context
     */
    public static String getDeviceId(Context context) {

        String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        // IDs that are null, shorter than 15 characters, or equal to the listed value are replaced
        // by a 64-bit value from a Random seeded with these digits. Each digit is one field
        // length mod 10.
        if(androidId==null || androidId.toLowerCase().equals("9774d56d682e549c") || androidId.length()<15){
            // case no ANDROID_ID in Settings
            String devIdShort = "35" +
                    (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) +
                    (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) +
                    (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) +
                    (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) +
                    (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) +
                    (Build.TAGS.length()%10) + (Build.TYPE.length()%10) +
                    (Build.USER.length()%10) ; //13 digits
            // only some manufacturer device has DeviceId. so, the fixed deviceId is required
            Random random = new Random(Long.parseLong(devIdShort));
            androidId = new BigInteger(64,random).toString(16);
        }

        // The model and OS release are hashed in too, so the result changes when either changes.
        return DeviceUtils.sha1Hex(androidId+Build.MODEL+Build.VERSION.RELEASE);
    }

    public static String escapeString(String s){
        // Backslashes must be escaped first, or the ones added below would be doubled. "\r\n" is
        // handled before "\n" so the pair becomes a single "\n". A lone "\r" is kept as is.
        s = s.replace("\\", "\\\\");
        s = s.replace("'", "\\'");
        s = s.replace("\"", "\\\"");
        s = s.replace("\r\n", "\\n");
        s = s.replace("\n", "\\n");
        return s;
    }

    public static String buildPageKey(String source, String acTag, int orientation){
        // A null or empty tag is left out of the key. Orientation 1 means portrait and any other
        // value means landscape. For example, "Main", null and 1 give "Main::$PORTRAIT$".
        if(TextUtils.isEmpty(acTag)) {
            if (orientation == 1) {
                return source + "::$PORTRAIT$";
            } else {
                return source + "::$LANDSCAPE$";
            }
        }else {
            if (orientation == 1) {
                return source + "::" + acTag + "::$PORTRAIT$";
            } else {
                return source + "::" + acTag + "::$LANDSCAPE$";
            }
        }

    }
}
