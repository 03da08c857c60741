/*
 * Copies Android raw resources into the app's private files directory, either unconditionally or
 * only when the target file does not exist yet.
 */
package co.zalravel.dev.video;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File copier :
 *      Simply copy any file from raw to file system
 *
 */
public class RawFileCopier {


    /**
     * The existence check uses the full path, but only the file name is passed on, so the copy
     * always lands in the context's files directory; the two agree only when filePath lies in that
     * directory.
     */
    public static void copyRawIfMissing(Context context, int id, String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            copyRawToFile(context, id, file.getName());
        }
    }

    /**
     * openFileOutput with MODE_PRIVATE creates or truncates the named file in the app's files
     * directory and rejects names containing path separators, so the argument must be a bare file
     * name.
     */
    public static void copyRawToFile(Context context, int id, String file) throws IOException {
        FileOutputStream outputStream = context.openFileOutput(file, Context.MODE_PRIVATE);
        InputStream inputStream = context.getResources().openRawResource(id);

        byte[] buffer = new byte[8048];
        int lenght;
        // Copies in chunks until read returns -1 at end of stream; only the byte count actually
        // read is written, so a final partial chunk is not padded.
        while ((lenght = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, lenght);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }
}
