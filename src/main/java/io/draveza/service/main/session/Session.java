/*
 * Holds one recording session, including its identity, timing, app and locale details, and a
 * lifecycle state. Each session lives in a directory named by its index. The object itself is
 * Java-serialized to i.txt, and the action flow is appended to af.txt through a transient
 * ActionFlowWriter. create builds and saves a new session, start marks it as started, and get
 * reloads it, rebuilding the writer and moving the state forward. getGzipFile compresses the
 * action flow into af.gz in the same directory.
 */
package io.draveza.service.main.session;

import android.content.Context;
import android.os.SystemClock;

import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.diagnostics.DeviceUtils;
import io.draveza.service.main.diagnostics.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class Session implements Serializable {
    private File sessionDir;
    private File infoFile;
    private File actionFlowFile;
    /**
     * Transient, so it is not serialized. loadFromFile builds a new writer after each read.
     */
    transient ActionFlowWriter actionFlowWriter;
    /**
     * create sets 0 and start sets 1. On reload, 1 becomes 2, and 0 becomes 4 when networkType is
     * 2, 3 or 20; every other case becomes 3.
     */
    private int state;
    private boolean flagged = false;

    private int sessionIndex;
    private String sessionId;
    private long startTime;
    private long startElapsed;
    private boolean ended = false;
    private long createdAt;

    private String apiKey = "";
    private int versionCode = -1;
    private String versionName = "";
    private int libVersionCode = -1;
    private String libVersionName = "";
    private String locale;
    private String timeZoneId;
    private String timeZoneOffset;
    private int networkType;

    /**
     * Returns null if anything throws before the Session is constructed. If a later step throws,
     * the partly filled session is still returned, unsaved.
     */
    public static Session create(Context c, File rootDir, int sessionIndex) {
        Session session = null;
        try {
            File sessionDir = new File(rootDir, String.valueOf(sessionIndex));
            if (sessionDir.exists())
                sessionDir.delete();

            sessionDir.mkdir();
            session = new Session();

            session.sessionDir = sessionDir;
            session.infoFile = new File(session.sessionDir, "i.txt");
            session.actionFlowFile = new File(sessionDir, "af.txt");
            session.actionFlowWriter = new ActionFlowWriter(session.actionFlowFile);
            session.sessionIndex = sessionIndex;
            session.state = 0;
            session.startTime = System.currentTimeMillis();
            session.startElapsed = SystemClock.elapsedRealtime();
            session.createdAt = System.currentTimeMillis();
            // A random UUID with its dashes removed, giving 32 hex characters.
            session.sessionId = UUID.randomUUID().toString().replace("-", "");
            session.apiKey = DeviceInfo.getInstance().api.getAPIKey();
            session.versionCode = DeviceInfo.getInstance().versionCode;
            session.versionName = DeviceInfo.getInstance().versionName;
            // libVersionCode 101 matches the v101 cache directory that SessionManager uses.
            session.libVersionCode = 101;
            session.libVersionName = "1.0.1";
            session.locale = DeviceInfo.getInstance().locale;
            session.timeZoneId = DeviceInfo.getInstance().timeZoneId;
            session.timeZoneOffset = DeviceInfo.getInstance().timeZoneOffset;
            session.networkType = DeviceUtils.getNetworkType(c);
            // Writes the new session to i.txt at once, so a later get can find it even if start is
            // never called.
            session.save();
        } catch (Exception ex) {
            ErrorReporter.reportException("newSession", ex);
        }

        return session;
    }

    /**
     * Returns null when i.txt is missing or unreadable, or when it holds something other than a
     * Session. A session saved with state 1 comes back as 2. One saved with state 0 on network
     * type 3 comes back as 4, and on type 1 as 3.
     */
    private static Session loadFromFile(File sessionDir) {
        Session session = null;

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File infoFile = new File(sessionDir, "i.txt");
            fis = new FileInputStream(infoFile);
            ois = new ObjectInputStream(fis);
            Object obj = ois.readObject();

            if (obj instanceof Session) {
                session = (Session) obj;
                session.actionFlowFile = new File(sessionDir, "af.txt");
                session.actionFlowWriter = new ActionFlowWriter(session.actionFlowFile);
                ois.close();
                if (session.state == 1)
                    session.state = 2;
                else if (session.state == 0 && (session.networkType == 2 || session.networkType == 3 || session.networkType == 20))
                    session.state = 4;
                else
                   session.state = 3;
            }

            fis.close();
            ois.close();
        } catch (ClassNotFoundException e) {
            // unreadable session data is treated as missing
        } catch (Exception e) {
            ErrorReporter.reportException("loadSessionData", e);
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception ignored) {
            }
        }

        return session;
    }

    /**
     * Returns null when the session directory does not exist, which lets SessionManager delete the
     * stale entry.
     */
    public static Session get(File rootDir, int sessionIndex) {
        Session session = null;

        try {
            File sessionDir = new File(rootDir, String.valueOf(sessionIndex));
            if (sessionDir.exists())
                session = loadFromFile(sessionDir);
        } catch (Exception ex) {
            ErrorReporter.reportException("getSession", ex);
        }

        return session;
    }

    /**
     * Serializes the whole object, including state and flags. actionFlowWriter is left out because
     * it is transient.
     */
    private void save() {
        try {
            FileOutputStream fos = new FileOutputStream(infoFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            oos.close();
            fos.close();
        } catch (Exception ex) {
            ErrorReporter.reportException("saveSessionData", ex);
        }
    }

    /**
     * Replaces the creation time with the given action-flow start time and saves state 1. A later
     * load then turns that state into 2.
     */
    public void start(long actionFlowStartTime) {
        startTime = actionFlowStartTime;
        state = 1;
        save();
    }

    /**
     * This flag is serialized like any other field, but SessionManager sets it again after loading
     * or creating a session.
     */
    public void setEnded(boolean isPast) {
        ended = isPast;
    }


    /**
     * Compresses af.txt into af.gz, replacing any earlier af.gz. Returns null when the action flow
     * file is empty or missing, or when compression fails.
     */
    public File getGzipFile () {
        FileInputStream is = null;
        GZIPOutputStream os = null;
        FileOutputStream fos = null;
        File gzipedFile = null;

        try {
            File af = getActionFlowWriter().getFile();
            if (af != null && af.length() > 0) {
                gzipedFile = new File(sessionDir, "af.gz");

                is = new FileInputStream(af);
                fos = new FileOutputStream(gzipedFile);
                os = new GZIPOutputStream(fos);

                byte[] buffer = new byte[4096];
                StringBuilder result = new StringBuilder();
                int length;
                while((length = is.read(buffer)) != -1) {
                    result.append(buffer);
                    os.write(buffer, 0, length);
                }
                is.close();
                // finish writes the gzip trailer. The streams are closed in the finally block.
                os.finish();
            }
        } catch (Exception ex) {
            ErrorReporter.reportException("getGzipFile", ex);
            gzipedFile = null;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception ignored) {
            }
            try {
                if (os != null)
                    os.close();
            } catch (Exception ignored) {
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception ignored) {
            }
        }

        return gzipedFile;
    }

    public File getSessionDir() {
        return sessionDir;
    }

    public int getSessionIndex() {
        return sessionIndex;
    }

    public ActionFlowWriter getActionFlowWriter() {
        return actionFlowWriter;
    }

    public boolean isEnded() { return ended; }

    public int getState() {
        return state;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getLocale() {
        return locale;
    }

    public String getTimeZoneOffset() { return timeZoneOffset; }

    public String getTimeZoneId() {return timeZoneId;}

    public String getApiKey() { return apiKey; }

    public long getStartElapsed() {
        return startElapsed;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getLibVersionCode() {
        return libVersionCode;
    }

    public String getLibVersionName() {
        return libVersionName;
    }
}
