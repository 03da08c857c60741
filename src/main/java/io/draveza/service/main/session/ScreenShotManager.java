/*
 * Decides which screens and objects get captured and sends them as messages through
 * DravezaManager. configure decodes a bit mask and stores a filter list and mode. The queue
 * methods either send right away or, before configure has run, buffer items that sendAllScreenShot
 * and sendAllObjScreenShot later filter and send. init must run before anything is queued, because
 * it creates the pending lists and recreates the two capture directories under the SessionManager
 * version directory.
 */
package io.draveza.service.main.session;

import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.DravezaManager;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.screen.ScreenInfo;
import io.draveza.service.main.screen.ScreenshotInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ScreenShotManager {
    /**
     * Created lazily on the first getInstance call and shared by every caller afterwards.
     */
    private static ScreenShotManager instance;

    private int mode;
    /**
     * Stays -1 until configure runs. The queue methods treat -1 as "not configured yet" and buffer
     * items instead of dropping them.
     */
    private int flags = -1;
    private boolean screenShotEnabled;
    private boolean objShotEnabled;
    private boolean thirdFlagEnabled;
    private ArrayList<ScreenInfo> screenInfos;
    private ArrayList<ScreenshotInfo> objects;
    private HashMap<String, ScreenInfo> screenInfoMap;
    private File screenShotDir;
    private File objScreenShotDir;
    private ArrayList<ScreenInfo> pendingScreenShots;
    private ArrayList<ScreenshotInfo> pendingObjShots;

    public static ScreenShotManager getInstance() {
        if (instance == null) {
            instance = new ScreenShotManager();
        }
        return instance;
    }

    public void configure(int session_mode, int flags, ArrayList<ScreenInfo> screenInfos, ArrayList<ScreenshotInfo> objects) {
        mode = session_mode;
        this.flags = flags;
        // Bit 0 enables screens, bit 1 objects and bit 2 the third flag. For example, flags 5
        // (binary 101) gives true, false, true. With -1, Java's remainder -1 % 2 is -1, so all
        // three stay false.
        screenShotEnabled = (flags % 2 == 1) ? true: false;
        objShotEnabled = ((flags >> 1) % 2 == 1) ? true: false;
        thirdFlagEnabled = ((flags >> 2) % 2 == 1) ? true : false;

        this.screenInfos = screenInfos;
        this.objects = objects;
    }

    /**
     * Sends with message code 27 when object shots are enabled. Before configure it adds to the
     * pending list. Once configure has disabled object shots, the item is dropped.
     */
    public void queueObjScreenShot(ScreenshotInfo objInfo) {
        try {
            if (objShotEnabled)
                DravezaManager.getInstance().sendMessage(27, objInfo);
            else if (flags == -1)
                pendingObjShots.add(objInfo);

        } catch (Exception ex) {
            ErrorReporter.reportException("sendObjScreenShot", ex);
        }
    }

    /**
     * Same logic as the object version, using message code 25 and the screen pending list.
     */
    public void queueScreenShot(ScreenInfo screenInfo) {
        try {
            if (screenShotEnabled)
                DravezaManager.getInstance().sendMessage(25, screenInfo);
            else if (flags == -1)
                pendingScreenShots.add(screenInfo);
        } catch (Exception ex) {
            ErrorReporter.reportException("sendScreenShot", ex);
        }
    }

    /**
     * Mode 1 treats screenInfos as an exclusion list and mode 2 as an inclusion list. Any other
     * mode returns false. When screen shots are disabled, the result depends only on the device's
     * dev mode.
     */
    public boolean checkScreenShot(String pageKey) {
        boolean isShootTarget = false;

        try {
            if (screenShotEnabled) {
                // listed screens are excluded
                if (mode == 1) {
                    isShootTarget = true;
                    for (int i = 0; i < screenInfos.size(); i++) {
                        if (screenInfos.get(i).getPageKey().equals(pageKey)) {
                            isShootTarget = false;
                            break;
                        }
                    }
                // only listed screens are shot
                } else if (mode == 2) {
                    for (int i = 0; i < screenInfos.size(); i++) {
                        if (screenInfos.get(i).getPageKey().equals(pageKey)) {
                            isShootTarget = true;
                            break;
                        }
                    }
                }
            } else {
                if (DeviceInfo.getInstance().api.isDevMode()) {
                    isShootTarget = true;
                }
            }
        }catch (Exception ex) {
            ErrorReporter.reportException("checkScreenShot", ex);
        }

        return isShootTarget;
    }

    /**
     * An entry matches only when both the package name and the class name are equal to the
     * arguments.
     */
    public boolean checkObjScreenShot(String pckName, String objName) {
        boolean isShootTarget = false;

        try {
            if (objShotEnabled) {
                // listed objects are excluded
                if (mode == 1) {
                    isShootTarget = true;
                    for (int i = 0; i < objects.size(); i++) {
                        if (pckName.equals(objects.get(i).getPackageName()) && objects.get(i).getClassName().equals(objName)) {
                            isShootTarget = false;
                            break;
                        }
                    }
                    // only listed objects are shot
                } else if (mode == 2) {
                    for (int i = 0; i < objects.size(); i++) {
                        if (pckName.equals(objects.get(i).getPackageName()) && objects.get(i).getClassName().equals(objName)) {
                            isShootTarget = true;
                            break;
                        }
                    }
                }
            } else {
                if (DeviceInfo.getInstance().api.isDevMode()) {
                    isShootTarget = true;
                }
            }
        } catch (Exception ex) {
            ErrorReporter.reportException("checkObjScreenShot", ex);
        }

        return isShootTarget;
    }

    /**
     * Any directories left from an earlier run are deleted along with their contents, then
     * recreated empty. The pending lists are also replaced here, so calling init again discards
     * items that were buffered but not yet sent.
     */
    public void init() {
        screenInfoMap = new HashMap<>();
        screenShotDir = new File(SessionManager.getInstance().getVersionDir(), "/s_h");
        if (screenShotDir.exists())
            deleteDir(screenShotDir);

        screenShotDir.mkdir();

        objScreenShotDir = new File(SessionManager.getInstance().getVersionDir(), "/o_s");
        if (objScreenShotDir.exists())
            deleteDir(objScreenShotDir);

        objScreenShotDir.mkdir();

        pendingScreenShots = new ArrayList<>();
        pendingObjShots = new ArrayList<>();
    }

    /**
     * Deletes depth-first: children are removed before their parent, because a directory can only
     * be deleted once it is empty.
     */
    private static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null)
            for (File child : children)
                deleteDir(child);
        dir.delete();
    }

    /**
     * Re-checks each buffered screen against the current filter before sending. The list is
     * cleared afterwards even when shots are disabled, so unsent items are discarded. If a send
     * throws, the loop stops and clear is skipped.
     */
    public void sendAllScreenShot() {
        try {
            if (screenShotEnabled) {
                for (int i = 0; i < pendingScreenShots.size(); i++) {
                    if (checkScreenShot(pendingScreenShots.get(i).getPageKey()))
                        DravezaManager.getInstance().sendMessage(25, pendingScreenShots.get(i));

                }
            }

            pendingScreenShots.clear();
        } catch (Exception ex) {
            ErrorReporter.reportException("sendAllScreenShot", ex);
        }

    }

    /**
     * Mirrors sendAllScreenShot for objects, filtering each item by its package and class name.
     */
    public void sendAllObjScreenShot() {
        try {
            if (objShotEnabled) {
                for (int i = 0; i < pendingObjShots.size(); i++) {
                    if (checkObjScreenShot(pendingObjShots.get(i).getPackageName(), pendingObjShots.get(i).getClassName()))
                        DravezaManager.getInstance().sendMessage(27, pendingObjShots.get(i));
                }
            }

            pendingObjShots.clear();
        } catch (Exception ex) {
            ErrorReporter.reportException("sendAllObjScreenShot", ex);
        }

    }

    public File getScreenShotDir() {
        return screenShotDir;
    }
    public File getObjScreenShotDir() {
        return objScreenShotDir;
    }
    public HashMap<String, ScreenInfo> getScreenInfoMap() {
        return screenInfoMap;
    }
}
