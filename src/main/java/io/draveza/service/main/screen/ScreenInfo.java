/*
 * Holds one screen's identity, size, timestamp and optional JPEG capture, plus flags that gate its
 * upload. Identity is name, tag and index folded into pageKey at construction. equals and hashCode
 * use only that key, so two captures of the same page match whatever their size or shot. markSent
 * lets screen info go once and tracks the screenshot with its own flag.
 */
package io.draveza.service.main.screen;

import android.graphics.Bitmap;
import android.text.TextUtils;

import io.draveza.service.main.diagnostics.DeviceUtils;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.screen.element.ReportItem;
import io.draveza.service.main.session.ScreenShotManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ScreenInfo implements ReportItem
{
    //기본정보
    String                    pageName;
    String                    pageTag;
    int                       pageIndex;

    private  long timestamp;
    private Size size;
    private File screenShotFile;

    private boolean infoSent = false;
    private boolean shotSent = false;
    private boolean finished = false;

    private HashMap<String, ScreenshotInfo> objects;

    String pageKey;

    /**
     * Leaves size, objects and pageKey null; setSize and equals dereference them, so they need an
     * instance from the full constructor.
     */
    public ScreenInfo()
    {

    }

    public ScreenInfo(String pageName, String pageTag,  int pageIndex, int w, int h) {

        this.pageName = pageName;
        this.pageTag = pageTag;
        this.pageIndex = pageIndex;

        objects = new HashMap<String, ScreenshotInfo>();

        pageKey = DeviceUtils.buildPageKey(pageName, pageTag, pageIndex);

        size = new Size(w,h);
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setSize(int w,int h){
        size.setWidth(w);
        size.setHeight(h);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void saveScreenShot(Bitmap bitmap){
        if ( bitmap  != null ) {
            try {
                File outputFile = ScreenShotManager.getInstance().getScreenShotDir();
                String key = DeviceUtils.generateRandomId();
                // A random id names each file so captures don't overwrite each other; the field
                // points at it even if the write below fails.
                screenShotFile = new File(outputFile,key+".JPG");

                OutputStream fos = new FileOutputStream(screenShotFile);
                // Quality 20 on the 0-100 JPEG scale keeps files small; finally closes the stream
                // even when compress throws.
                try {
                    // 이미지를 디바이스에 저장한다.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                } finally {
                    fos.close();
                }
                // Reached only after a successful write; the caller's bitmap is unusable
                // afterwards.
                bitmap.recycle();
            } catch (Exception e) {
                ErrorReporter.reportException("setScreenShot", e);
            }
        }
    }

    /**
     * From a fresh instance: markSent(false) returns true and sets infoSent; a second
     * markSent(false) returns false; markSent(true) then returns true and sets shotSent; any later
     * call returns false. Until info is sent, markSent(true) returns true on every call.
     */
    public boolean markSent(boolean includeShot) {
        boolean canSend = true;
        // 既にすべて送信済み
        // Already sent all
        if ((infoSent && shotSent)
                // info already sent and this is not a screenshot send
                || ((infoSent && !includeShot))) {
            canSend = false;
        } else {
            if (includeShot) {
                shotSent = true;
            } else {
                infoSent = true;
            }
        }
        return canSend;
    }

    /**
     * 表示名(pageNameとtagの組み合わせ)
     */
    public String getDisplayName() {
        // "Main" with tag "tab" gives "Main::tab"; a null or empty tag gives just "Main".
        return TextUtils.isEmpty(pageTag) ? pageName : pageName + "::" + pageTag;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    //*** Get ***
    public Size getSize() {
        return size;
    }

    public File getScreenShotFile() {
        return screenShotFile;
    }

    public void deleteScreenShot() {
        if (screenShotFile != null && screenShotFile.exists()) {
            screenShotFile.delete();
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ScreenInfo) {
            ScreenInfo target = (ScreenInfo) obj;
            if (getPageKey().equals(target.getPageKey())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return pageKey != null ? pageKey.hashCode() : 0;
    }
    //------------------------------


    public String getPageName() {
        return pageName;
    }

    public String getPageTag() {
        return pageTag;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public HashMap<String, ScreenshotInfo> getObjects() {
        return objects;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isInfoSent()
    {
        return infoSent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ScreenInfo copy() {
        // Only identity and size carry over: the copy gets a new empty objects map, cleared flags,
        // timestamp 0 and no screenshot file.
        ScreenInfo screenInfo = new ScreenInfo(this.pageName, this.pageTag, this.pageIndex, this.size.getWidth(), this.size.getHeight());

        return screenInfo;
    }
}
