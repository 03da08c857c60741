package co.zalravel.tool;

import co.zalravel.app.BridgeApplication;

import com.google.gson.Gson;

public class PackageUtils {
    public static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * True when the package is installed on this device.
     */
    public static boolean isPackageInstalled(String packageName) {
        return AppUtils.getApplicationInfoSafe(app.getPackageManager(), packageName) != null;
    }

    /**
     * The object's fields as JSON text. Static and transient fields are left out, so for example
     * CallInfo's TAG and stateChangeTime do not appear.
     */
    public static String describe(Object object) {
        return new Gson().toJson(object);
    }
}
