/*
 * Appends each ActionFlowModel as one JSON line to a single file, so repeated calls build a
 * newline-delimited log. Failures while opening, serializing or writing are reported to
 * ErrorReporter instead of being thrown. The writer is closed in the finally block whether or not
 * the write succeeded.
 */
package io.draveza.service.main.session;

import io.draveza.json.JsonSerializer2;
import io.draveza.service.main.diagnostics.ErrorReporter;
import io.draveza.service.main.screen.ActionFlowModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

public class ActionFlowWriter implements Serializable {

    private File file;

    public ActionFlowWriter(File file) {
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }

    public void write(ActionFlowModel model) {
        BufferedWriter out = null;

        try {
            // Locking on this instance keeps two concurrent writes through the same writer from
            // interleaving their lines. Separate writers on the same file do not share this lock.
            synchronized (this) {
                if (file.exists())
                    out = new BufferedWriter(new FileWriter(file, true));
                else
                    out = new BufferedWriter(new FileWriter(file));

                String str = JsonSerializer2.serialize(model);
                out.write(str);
                out.write("\n");
                out.flush();
            }
        } catch (Exception ex) {
            ErrorReporter.reportException("writeActionFlow", ex);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException ex2) {
                ErrorReporter.reportException("writeActionFlow2", ex2);
            }
        }
    }
}
