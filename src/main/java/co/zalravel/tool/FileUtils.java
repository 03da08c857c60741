package co.zalravel.tool;

import android.content.Context;
import android.net.Uri;

import co.zalravel.app.BridgeApplication;
import co.zalravel.receiver.UpdateReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for the app's files directory.
 */
public class FileUtils {
    public static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Path of fileName in the folder dirName under the files directory, e.g.
     * ".../files/BridgeVoice/a.mp3". The folder is created when missing.
     */
    public static String buildFilePath(Context context, String dirName, String fileName) {
        File dir = new File(context.getFilesDir(), dirName);
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * Copies a raw resource to path, replacing the file there. An unknown resource id throws
     * Resources.NotFoundException; write errors are printed and the copy stops.
     */
    public static void saveRawResource(int resId, String path) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            UpdateReceiver.copyStream(app.getResources().openRawResource(resId), new FileOutputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies what uri points at (e.g. an android.resource:// image) to path.
     */
    public static void copyUriToFile(Uri uri, String path) {
        UpdateReceiver.copyResourceToFile(uri, path);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes the folder at path with everything in it.
     */
    public static void deleteDirectory(String path) {
        deleteRecursive(new File(path));
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file is left alone.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
