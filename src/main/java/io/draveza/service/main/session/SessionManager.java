/*
 * Manages recording sessions stored under a versioned cache directory, keeping at most five. init
 * loads saved sessions from disk, deleting any that cannot be read or are flagged. createSession
 * picks the next unused index, stores it in ApiRegistry, and trims the oldest session. The current
 * and active indexes select sessions from the in-memory list. init must run first, because the
 * session list and directories are created there.
 */
package io.draveza.service.main.session;

import android.content.Context;

import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.diagnostics.ApiRegistry;
import io.draveza.service.main.diagnostics.ErrorReporter;

import java.io.File;
import java.util.ArrayList;

public class SessionManager {
    private static SessionManager instance = null;

    private boolean initialized = false;
    private File versionDir;
    private File sessionListDir;
    private Context context;
    /**
     * Stays -1 until createSession runs in this process. isReady and getOpenSessions depend on
     * that.
     */
    private int activeIndex = -1;
    /**
     * Seeded in init from the last index stored in ApiRegistry. createSession increments it.
     */
    private int currentIndex;
    private ArrayList<Session> sessions;

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }

        return instance;
    }

    public Session getCurrentSession() {
        return getSessionByIndex(currentIndex);
    }

    public Session getActiveSession() { return getSessionByIndex(activeIndex); }

    /**
     * A linear search of the loaded list. Returns null if no session has that index.
     */
    public Session getSessionByIndex(int sessionIndex) {
        for (Session session : sessions) {
            if (session.getSessionIndex() == sessionIndex) {
                return session;
            }
        }

        return null;
    }

    /**
     * Returns nothing until a session has been created. Loaded sessions are marked not ended, and
     * a newly created session is marked ended, so only older sessions are returned.
     */
    public ArrayList<Session> getOpenSessions() {
        final ArrayList<Session> openedSessions = new ArrayList<Session>();
        if (activeIndex != -1) {
            for (Session session : sessions) {
                if (!session.isEnded()) {
                    openedSessions.add(session);
                }
            }
        }
        return openedSessions;
    }

    /**
     * If setup throws, the singleton is replaced with a fresh, uninitialized instance. Callers
     * that already hold the old reference keep it.
     */
    public void init(Context c) {
        if (c == null) return;


        try {
            context = c;
            versionDir = new File(c.getCacheDir(), "/io.draveza.cache/v101");
            if (!versionDir.exists()) {
                versionDir.mkdirs();
            }

            sessionListDir = new File(versionDir, "/s_l");
            if (!sessionListDir.exists()) {
                sessionListDir.mkdirs();
            }
            initialized = true;
            // Capacity six leaves room for five kept sessions plus a new one before trimming.
            sessions = new ArrayList<>(6);

            DeviceInfo.getInstance().fetchInfo(c);
            currentIndex = ApiRegistry.getInstance(c).getLastSessionIndex();

            loadSessions();
        } catch (Exception ex) {
            instance = new SessionManager();
        }
    }

    /**
     * A directory whose name is not a number is reported and left in place. A session that fails
     * to load is removed from disk.
     */
    private void loadSessions() {
        try {
            for (final File sessionDir : sessionListDir.listFiles()) {
                if (!sessionDir.isDirectory()) {
                    continue;
                }

                try {
                    int sessionIndex = Integer.parseInt(sessionDir.getName());
                    Session session = Session.get(sessionListDir, sessionIndex);
                    if (session == null) {
                        deleteSession(sessionListDir, sessionIndex);
                    } else {
                        if (session.isFlagged()) {
                            deleteSession(session);
                        } else {
                            // Loaded sessions count as open, which is how getOpenSessions picks
                            // out earlier sessions.
                            session.setEnded(false);
                            sessions.add(session);
                        }
                    }
                } catch (NumberFormatException ex) {
                    ErrorReporter.reportException("getSessionList", ex);
                } catch (Exception e) {
                    ErrorReporter.reportException("getSessionList2", e);
                }
            }
        }catch (Exception ex) {
            ErrorReporter.reportException("getSessionList", ex);
        }
    }

    /**
     * The new index is the stored last index plus one, raised above any loaded index if needed.
     * For example, with last index 3 and loaded indexes 2 and 5, it becomes 4, and since 5 >= 4 it
     * becomes 6. Exceptions are swallowed, and null is returned if the session could not be built.
     */
    public Session createSession() {
        Session session = null;

        try {
            currentIndex += 1;
            if (!sessions.isEmpty()) {
                int maxIndex = 0;

                for (int i = 0; i < sessions.size(); i++)
                    maxIndex = maxIndex < sessions.get(i).getSessionIndex() ? sessions.get(i).getSessionIndex() : maxIndex;

                if (maxIndex >= currentIndex)
                    currentIndex = maxIndex + 1;
            }

            activeIndex = currentIndex;
            session = Session.create(context, sessionListDir, activeIndex);
            if (session != null) {
                sessions.add(session);
                // Marking the new session ended keeps it out of getOpenSessions.
                session.setEnded(true);
                ApiRegistry.getInstance(context).setLastSessionIndex(activeIndex);

                // deleteSession also removes the oldest session from the list
                if (sessions.size() > 5) {
                    Session oldest = sessions.get(0);
                    for (Session s : sessions) {
                        if (s.getSessionIndex() < oldest.getSessionIndex()) {
                            oldest = s;
                        }
                    }
                    deleteSession(oldest);
                }
            }
        } catch (Exception ex) {
        }

        return session;
    }

    public void deleteSession(final Session session) {
        if (session == null) return;

        try {
            deleteDir(session.getSessionDir());
            sessions.remove(session);

        } catch (Exception e) {
            ErrorReporter.reportException("deleteSession", e);
        }
    }

    /**
     * Removes only the directory. The in-memory list is left unchanged, which suits sessions that
     * were never loaded.
     */
    public void deleteSession(final File rootDir, int sessionIndex) {
        try {
            File sessionDir = new File(rootDir, String.valueOf(sessionIndex));
            if (sessionDir.exists()) {
                deleteDir(sessionDir);
            }
        } catch (Exception e) {
            ErrorReporter.reportException("deleteSession", e);
        }
    }

    /**
     * Deletes files and subdirectories first, then the directory itself.
     */
    private void deleteDir(File dir) {
        try {
            if (dir.isDirectory()) {
                if(dir.listFiles() != null) {
                    File[] asg = dir.listFiles();
                    for (File audioSiteGame : asg) {
                        deleteDir(audioSiteGame);
                    }
                    dir.delete();
                }
            } else {
                dir.delete();
            }
        } catch (Exception ex) {
            ErrorReporter.reportException("deleteDir", ex);
        }
    }

    public File getVersionDir() {
        return versionDir;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * True only after init and createSession have both succeeded and the active session is still
     * in the list.
     */
    public boolean isReady() {

        return initialized && activeIndex != -1 && getActiveSession() != null;
    }
}
