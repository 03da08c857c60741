package io.draveza.service.main.screen;

import android.graphics.Bitmap;

import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.diagnostics.DeviceUtils;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.session.ScreenShotManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 호출된 스크린정보 전부 저장하는 Model
 */
public class ScreenshotInfo {

    String packageName;
    String className;
    String viewId;
    int[] bounds;

    private String title;
    private int index;

    private File file;

    private long time;

    private boolean saved = false;

    public ScreenshotInfo(){}

    /**
     * bounds is left, top, width, height, and index -1 marks no index yet. The no-argument
     * constructor leaves index at 0 and bounds null.
     */
    public ScreenshotInfo(String packageName, String className, String viewId, int left, int top, int width, int height){
        this.packageName = packageName;
        this.className = className;
        this.viewId = viewId;
        this.index = -1;
        this.bounds = new int[]{left, top, width, height};
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * A null bitmap does nothing. Each call replaces the file reference with a new randomly named
     * file before writing, even if the write then fails; the previous file is not deleted.
     */
    public void saveScreenshot(Bitmap screenshot){
        if(screenshot != null){
            try{
                File savePath = ScreenShotManager.getInstance().getObjScreenShotDir();

                String path = DeviceUtils.generateRandomId();
                file = new File(savePath, path + ".JPG");

                Bitmap selectOutBmp = DeviceUtils.scaleBitmap(screenshot, 200);

                OutputStream fOutputStream = new FileOutputStream(file);
                selectOutBmp.compress(Bitmap.CompressFormat.PNG, 5, fOutputStream);
                fOutputStream.close();
                // The bitmap from scaleBitmap is recycled once written, so it must not be used
                // afterwards.
                selectOutBmp.recycle();

                // The time is set only after the file is written; on an exception it keeps its
                // previous value.
                time = DeviceInfo.getInstance().getActionTime();

            }catch(Exception e){
                ErrorReporter.reportException("setObjScreenShot", e);
            }
        }
    }

    public void setTitle(String inputString){
        this.title = inputString;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public File getFile() {
        return file;
    }

    /**
     * The file reference is kept after deletion, so getFile still returns it.
     */
    public void deleteFile() {
        if(file != null && file.exists()){
            file.delete();
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getViewId() {
        return viewId;
    }

    public int[] getBounds() {
        return bounds;
    }

    public String getTitle() {
        return title;
    }

    public long getTime() {
        return time;
    }

    public boolean isSaved() {
        return saved;
    }
}
