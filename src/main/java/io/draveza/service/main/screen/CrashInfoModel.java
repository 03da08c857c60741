package io.draveza.service.main.screen;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.diagnostics.DeviceUtils;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.screen.element.ReportItem;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 *  Exception 발생시
 */
public class CrashInfoModel implements ReportItem {

    private String exceptionType;
    private String message;
    private String stackTrace;
    private long availableMemory;
    private long freeStorage;
    private long totalStorage;
    private boolean rooted;
    private long sessionTimeout;
    private boolean enabled;
    private long maxLogSize;
    private int logLevel;
    private int retryCount;
    private long uptime;

    public CrashInfoModel(){}

    /**
     * Any exception, including one from a null throwable, is reported and leaves the fields not
     * yet set at their defaults.
     */
    public CrashInfoModel(Throwable th) {
        try{
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            th.printStackTrace(printWriter);
            // Closing the PrintWriter flushes the trace into the StringWriter before it is read.
            printWriter.close();

            this.exceptionType  = th.getClass().getSimpleName();
            this.message        = th.getMessage();
            this.stackTrace     = DeviceUtils.escapeString(result.toString());
            // availableMemory holds DeviceInfo's action time, and ActionFlowModel uses it as the
            // event time.
            this.availableMemory= DeviceInfo.getInstance().getActionTime();

            // Refreshes the battery and memory values before they are copied below.
            DeviceInfo.getInstance().fetchBatteryAndMemory();
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // getFreeBytes and getTotalBytes need API 18, so older devices record -1 for both.
            if(android.os.Build.VERSION.SDK_INT >= 18){
                this.freeStorage= stat.getFreeBytes();
                this.totalStorage= stat.getTotalBytes();
            }else{
                this.freeStorage = -1;
                this.totalStorage= -1;
            }

            //check isRooted
            this.rooted = false;
            // The device counts as rooted if a file named su exists in any listed directory; the
            // first match stops the search.
            String[] places = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
            for ( String where : places ) {
                if ( new File( where + "su" ).exists() ) {
                    this.rooted  = true;
                    break;
                }
            }
            // Fields take DeviceInfo values under other names: sessionTimeout is batteryLevel,
            // enabled is charging, maxLogSize is availableMemory, logLevel is cpuCoreCount,
            // retryCount is runningProcessCount and uptime is totalMemory.
            this.sessionTimeout = DeviceInfo.getInstance().batteryLevel;
            this.enabled        = DeviceInfo.getInstance().charging;
            this.maxLogSize     = DeviceInfo.getInstance().availableMemory;
            this.logLevel       = DeviceInfo.getInstance().cpuCoreCount;
            this.retryCount     = DeviceInfo.getInstance().runningProcessCount;
            this.uptime         = DeviceInfo.getInstance().totalMemory;

        }catch(Exception e){
            ErrorReporter.reportException("CrashInfoModel", e);
        }
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMessage() {
        return message;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public long getFreeStorage() {
        return freeStorage;
    }

    public long getMaxLogSize() {
        return maxLogSize;
    }

    public boolean isRooted() {
        return rooted;
    }


    public int getLogLevel() {
        return logLevel;
    }


    public int getRetryCount() {
        return retryCount;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public long getTotalStorage() {
        return totalStorage;
    }


    public long getUptime() {
        return uptime;
    }

    public long getAvailableMemory() {
        return this.availableMemory;
    }

}
