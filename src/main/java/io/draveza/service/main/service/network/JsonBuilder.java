package io.draveza.service.main.service.network;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.diagnostics.DeviceUtils;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.model.ActionTimer;
import io.draveza.service.main.screen.ScreenInfo;
import io.draveza.service.main.screen.ScreenshotInfo;
import io.draveza.service.main.screen.Size;
import io.draveza.service.main.session.Session;
import io.draveza.service.main.session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds request bodies and parses server responses using short keys. Each method catches and
 * reports its own exceptions, so callers get an empty or partly filled result instead of a throw.
 * buildSessionOpenJson, buildSessionCloseJson and buildSessionBaseJson can also return null.
 */
public class JsonBuilder {

    /**
     * Writes the server settings into the shared ActionTimer from DeviceInfo and returns that same
     * instance. startTime must be a SystemClock.elapsedRealtime() reading taken before the
     * request, because a fresh reading is subtracted from it. A missing key skips every setter
     * after it, so the fields set before it keep their new values and the rest keep their old
     * ones.
     */
    public static ActionTimer parseServerSetting(long startTime, JSONObject response) {

        ActionTimer actionTimer = DeviceInfo.getInstance().getEventListener();
        try {
            long syncTime = response.getLong("syncTime");
            JSONObject transportConst = response.getJSONObject("transportConst");
            actionTimer.setType(transportConst.getInt("t"));
            actionTimer.setExpiry(transportConst.getLong("v"));
            JSONObject transportMethod = response.getJSONObject("transportMethod");
            actionTimer.setPattern(transportMethod.getString("d"));

            // Example: syncTime 1,000,000 with a 200 ms round trip stores 1,000,100. A null
            // session throws here after the timer fields are already set.
            Session session = SessionManager.getInstance().getCurrentSession();
            // server time corrected by half of the round trip
            session.start(syncTime + (SystemClock.elapsedRealtime() - startTime) / 2);
        } catch (Exception e) {
            ErrorReporter.reportException("getServerSetting", e);
        }
        return actionTimer;
    }

    /**
     * Each entry in "o" becomes a ScreenshotInfo that carries only the package name and the class
     * name from "i"; every other field is null or zero. A missing or null "o" gives an empty list.
     * A bad entry ends the loop but keeps the entries already added.
     */
    private static ArrayList<ScreenshotInfo> parseObjectList(String packageName, JSONObject object) {
        ArrayList<ScreenshotInfo> screenshotInfos = new ArrayList<>();
        try {
            if (!object.isNull("o")) {
                JSONArray jsonArrayObject = object.getJSONArray("o");
                for (int i = 0; i < jsonArrayObject.length(); i++) {
                    JSONObject jsonObject = jsonArrayObject.getJSONObject(i);
                    String className = jsonObject.getString("i");
                    screenshotInfos.add(new ScreenshotInfo(packageName, className, null, 0, 0, 0, 0));
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getObjectListToJson", e);
        }
        return screenshotInfos;
    }

    /**
     * Every "screenList" entry needs "a" and "r"; "f" is optional and falls back to an empty tag.
     * A failing entry drops itself and every entry after it, but earlier entries stay in the list.
     */
    public static ArrayList<ScreenInfo> parseScreenList(JSONObject object) {
        ArrayList<ScreenInfo>screenInfoList = new ArrayList<>();

        try {
            JSONArray jsonArray = object.getJSONArray("screenList");
            for ( int i = 0 ; i < jsonArray.length() ; i++ ) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String pageName = jsonObject.getString("a");
                String pageTag = "";
                int pageIndex = jsonObject.getInt("r");
                if ( !jsonObject.isNull("f")) {
                    pageTag = jsonObject.getString("f");
                }
                screenInfoList.add(new ScreenInfo(pageName, pageTag, pageIndex, 0, 0));
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getServerScreenShot", e);
        }
        return screenInfoList;
    }

    /**
     * Array order follows HashMap iteration, which is unspecified. Do not rely on position on
     * either side.
     */
    private static JSONArray objectMapToJson(HashMap<String, ScreenshotInfo> map) {

        JSONArray jsObjectArray = new JSONArray();

        try {
            if ( !map.isEmpty()) {
                for ( Map.Entry<String, ScreenshotInfo> entry : map.entrySet()) {
                    jsObjectArray.put(buildObjectJson(entry.getValue()));
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getObjectArrayToJson", e);
        }

        return jsObjectArray;
    }

    // 앱의 아이콘 이미지를 서버에 전송하기 위해 json 생성
    public static JSONObject buildAppIconUploadJson() {

        JSONObject jsonRoot = new JSONObject();

        try {
            Session session = SessionManager.getInstance().getCurrentSession();
            jsonRoot.put("d", buildDeviceInfoJson());
            jsonRoot.put("a", buildAppInfoJson(session));
        } catch (Exception e) {
            ErrorReporter.reportException("getAppIconUploadJson", e);
        }

        return jsonRoot;
    }

    /**
     * The close body is the open body plus the session id, two fixed zeros, the current network
     * type and the event listener's pattern. If the open body comes back null, the first put
     * throws and is caught, so this also returns null.
     */
    public static JSONObject buildSessionCloseJson(Context context, Session session) {

        JSONObject jsonObject = null;
        try {

            DeviceInfo.getInstance().checkCarrier(context);
            jsonObject = JsonBuilder.buildSessionOpenJson(session);
            jsonObject.put("i", session.getSessionId());
            jsonObject.put("q", 0);
            jsonObject.put("c", 0);
            jsonObject.put("n", DeviceUtils.getNetworkType(context));
            jsonObject.put("r", DeviceInfo.getInstance().getEventListener().getPattern());

        } catch (Exception e) {
            ErrorReporter.reportException("getSessionCloseJson", e);
        }
        return jsonObject;
    }

    /**
     * Any failure returns null rather than a partial object, so callers must handle null before
     * calling toString.
     */
    public static JSONObject buildSessionOpenJson(Session session) {

        JSONObject jsonRoot = null;

        try {
            jsonRoot = new JSONObject();
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            jsonRoot.put("d", buildDeviceInfoJson());
            jsonRoot.put("a", buildAppInfoJson(session));
            jsonRoot.put("s", buildSessionInfoJson(session));

            if (!TextUtils.isEmpty(deviceInfo.phoneNumber)) {
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("t", deviceInfo.phoneNumber);
                jsonParams.put("c", deviceInfo.phoneNumber);
            }
        } catch (Exception e) {
            jsonRoot = null;
            ErrorReporter.reportException("getSessionOpenJson", e);
        }

        return jsonRoot;
    }

    /**
     * A null or wrong-length bounds array still yields an object. buildRectJson catches its own
     * failure, so "r" is simply empty.
     */
    private static JSONObject buildObjectJson(ScreenshotInfo screenshotInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("r", buildRectJson(screenshotInfo.getBounds()));
            jsonObject.put("t", screenshotInfo.getViewId());
            jsonObject.put("i", screenshotInfo.getClassName());
        } catch (Exception e) {
            ErrorReporter.reportException("getObjectToJson", e);
        }
        return jsonObject;
    }

    public static JSONObject buildScreenUploadJson(ScreenInfo screenInfo) {

        JSONObject jsonRoot = new JSONObject();
        try {
            Session session = SessionManager.getInstance().getCurrentSession();
            jsonRoot.put("d", buildDeviceInfoJson());
            jsonRoot.put("a", buildAppInfoJson(session));
            jsonRoot.put("s", buildScreenInfoJson(screenInfo));
        } catch (Exception e) {
            ErrorReporter.reportException("getScreenUploadJson", e);
        }
        return jsonRoot;
    }

    /**
     * The session block goes under "i" here, not under "s" as in the open body, because "s" holds
     * the screen.
     */
    public static JSONObject buildObjScreenUploadJson(ScreenInfo screenInfo, ScreenshotInfo screenshotInfo) {

        JSONObject jsonRoot = new JSONObject();
        try {
            Session session = SessionManager.getInstance().getCurrentSession();
            ScreenInfo uploadInfo = screenInfo.copy();

            jsonRoot.put("d", buildDeviceInfoJson());
            jsonRoot.put("a", buildAppInfoJson(session));
            jsonRoot.put("s", buildScreenInfoJson(uploadInfo));
            jsonRoot.put("o", buildObjectJson(screenshotInfo));
            jsonRoot.put("i", buildSessionInfoJson(session));
            jsonRoot.put("t", screenshotInfo.getTime());

        } catch (Exception e) {
            ErrorReporter.reportException("getObjScreenUploadJson", e);
        }
        return jsonRoot;
    }

    private static JSONObject buildSizeJson(Size size) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("w", size.getWidth());
            jsonObject.put("h", size.getHeight());
        } catch ( Exception e ) {
            ErrorReporter.reportException("getSizeToJson", e);
        }
        return jsonObject;
    }

    /**
     * Only an array of exactly four values is written, to "l", "t", "w", "h" in that order. Any
     * other length gives an empty object.
     */
    private static JSONObject buildRectJson(int[] rect) {
        JSONObject jsonObject = new JSONObject();

        try {
            if ( rect.length == 4 ) {
                jsonObject.put("l", rect[0]);
                jsonObject.put("t", rect[1]);
                jsonObject.put("w", rect[2]);
                jsonObject.put("h", rect[3]);
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getRectToJson", e);
        }
        return jsonObject;
    }

    /**
     * Each object's package name is "a", or "a::f" when "f" is present, so one page with two tags
     * yields two distinct names. Example: "a" Main and "f" tab1 give "Main::tab1". A failing entry
     * stops the loop, but objects already collected are kept.
     */
    public static ArrayList<ScreenshotInfo> parseScreenObjectList(JSONObject object) {
        ArrayList<ScreenshotInfo> screenshotInfos = new ArrayList<>();

        try {
            JSONArray jsonArray = object.getJSONArray("screenObjectList");
            for ( int i = 0 ; i < jsonArray.length() ; i++ ) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String pageName = jsonObject.getString("a");

                if ( !jsonObject.isNull("f")) {
                    pageName = pageName + "::" + jsonObject.getString("f");
                }
                screenshotInfos.addAll(parseObjectList(pageName, jsonObject));
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getServerScreenShot", e);
        }
        return screenshotInfos;
    }

    /**
     * "m" and "n" both carry deviceModel, and "o" is always 1.
     */
    private static JSONObject buildDeviceInfoJson() {
        JSONObject jsonParams = new JSONObject();
        JSONObject jsonScreenParam = new JSONObject();
        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        try {
            jsonParams.put("c", deviceInfo.deviceName);
            jsonParams.put("b", deviceInfo.boardName);
            jsonParams.put("i", deviceInfo.deviceId);
            jsonParams.put("m", deviceInfo.deviceModel);
            jsonParams.put("n", deviceInfo.deviceModel);
            // The screen object is attached before it is filled. This still works because
            // JSONObject keeps the reference, so the later "w" and "h" appear in the output.
            jsonParams.put("s", jsonScreenParam);
            jsonParams.put("d", deviceInfo.screenDensityDpi);
            jsonParams.put("o", 1);

            jsonScreenParam.put("w", deviceInfo.screenWidth);
            jsonScreenParam.put("h", deviceInfo.screenHeight);

        } catch (Exception e) {
            ErrorReporter.reportException("getJsDeviceInfo", e);
        }

        return jsonParams;
    }

    /**
     * Same as the open body but without the "s" block. Failures are reported under the open-body
     * tag.
     */
    public static JSONObject buildSessionBaseJson(Session session) {
        JSONObject jsonRoot = null;

        try {
            jsonRoot = new JSONObject();
            jsonRoot.put("d", buildDeviceInfoJson());
            jsonRoot.put("a", buildAppInfoJson(session));

        } catch (Exception e) {
            jsonRoot = null;
            ErrorReporter.reportException("getSessionOpenJson", e);
        }

        return jsonRoot;
    }


    /**
     * "f" is left out when the tag is null or empty, and "o" is left out when there are no
     * objects. If getObjects returns null, the resulting exception leaves the object without "o".
     */
    private static JSONObject buildScreenInfoJson(ScreenInfo screenInfo) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("a", screenInfo.getPageName());
            if ( !TextUtils.isEmpty(screenInfo.getPageTag())) {
                jsonObject.put("f", screenInfo.getPageTag());
            }
            jsonObject.put("r", screenInfo.getPageIndex());
            jsonObject.put("p", buildSizeJson(screenInfo.getSize()));
            if ( !screenInfo.getObjects().isEmpty() ) {
                jsonObject.put("o", objectMapToJson(screenInfo.getObjects()));
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getScreenInfoJson", e);
        }
        return jsonObject;
    }

    private static JSONObject buildAppInfoJson(Session session) {
        JSONObject jsonParams = new JSONObject();
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        try {
            jsonParams.put("a", deviceInfo.api.getAPIKey());
            jsonParams.put("c", session.getVersionCode());
            jsonParams.put("n", session.getVersionName());
            jsonParams.put("s", session.getState());
            jsonParams.put("v", session.getLibVersionName());
        } catch (Exception e) {
            ErrorReporter.reportException("getJsAppInfo", e);
        }

        return jsonParams;
    }

    private static JSONObject buildSessionInfoJson(Session session) {
        JSONObject jsonParams = new JSONObject();
        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        try {
            jsonParams.put("i", session.getApiKey());
            jsonParams.put("t", session.getStartTime());
            jsonParams.put("v", deviceInfo.osVersion);
            jsonParams.put("l", session.getLocale());
            jsonParams.put("o", session.getTimeZoneOffset());
            jsonParams.put("z", session.getTimeZoneId());
            jsonParams.put("c", session.getLibVersionCode());
        } catch (Exception e) {
            ErrorReporter.reportException("getJsSessionInfo", e);
        }
        return jsonParams;
    }
}
