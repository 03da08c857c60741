/*
 * Hands an APK, named by the launching intent's "filename" extra and resolved under external
 * storage, to the system package installer, then asks the system to uninstall the co.zalravel
 * package. Before building any intent, onCreate checks the resolved file with isInsideDirectory.
 * If the name escapes the storage root, it finishes without starting anything.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import co.zalravel.app.BridgeApplication;

import java.io.File;
import java.io.IOException;

public class BetaUpdateActivity extends BaseFragmentActivity {

    private static final String TAG = BetaUpdateActivity.class.getSimpleName();

    public static final BridgeApplication app = BridgeApplication.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filename = getIntent().getStringExtra("filename");
        File baseDir = Environment.getExternalStorageDirectory();
        File apkFile = new File(baseDir, filename);
        Log.d(TAG, "filename : " + apkFile.getAbsolutePath());
        if (!isInsideDirectory(baseDir, apkFile)) {
            Log.w(TAG, "filename is outside of external storage : " + filename);
            finish();
            return;
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(apkFile),
                              "application/vnd.android.package-archive")
                              .setFlags(268435456);
        // Both intents are started through the application object. The delete request is started
        // right after the install view, without waiting for it.
        app.startActivity(intent);
        Intent intend = new Intent("android.intent.action.DELETE");

        intend.setData(Uri.parse("package:co.zalravel"))
                            .setFlags(268435456);
        app.startActivity(intend);

    }

    /**
     * Canonical paths resolve ".." segments and symbolic links, so a name like "../x" fails. The
     * added separator keeps a base of /a from accepting /ab/x. Any IOException counts as outside,
     * which makes onCreate finish.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

}
