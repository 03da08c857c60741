/*
 * Android service that, on each start command, sets up SessionManager if needed, then creates and
 * starts a NetworkThread worker. addEvent passes Message objects to that worker. When
 * DravezaManager reports it is not started, the result of a forced-quit check is queued before the
 * worker starts. Clients in the same process reach the instance through LocalBinder.
 */
package io.draveza.service.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import io.draveza.service.main.DravezaManager;
import io.draveza.service.main.service.tracker.ScreenTracker;
import io.draveza.service.main.service.network.NetworkThread;
import io.draveza.service.main.session.SessionManager;

public class DravezaService extends Service
{
    private NetworkThread eventWorker;

    public class LocalBinder extends Binder
    {
        public DravezaService getService()
        {
            return DravezaService.this;
        }
    }

    private final IBinder binder     = new LocalBinder();
    private boolean       isService  = false;

    @Override
    public IBinder onBind(Intent paramIntent)
    {
        return this.binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        if (!SessionManager.getInstance().isInitialized())
        {
            SessionManager.getInstance().init(getApplicationContext());
        }

        // Each start command puts a new worker in this field, and addEvent needs this assignment
        // to have happened first.
        eventWorker = new NetworkThread(this);

        if (!DravezaManager.isStarted())
        {
            eventWorker.initSetting(true);
            ScreenTracker tracker = new ScreenTracker(getApplicationContext(), null);

            // message 23 carries the forced-quit check result
            Message quit = new Message();
            quit.what = 23;
            quit.obj = tracker.checkForcedAppQuit();

            // Queued before start(), so the message is already waiting when the worker begins.
            addEvent(quit);
        }

        eventWorker.start();

        isService = true;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public boolean isService()
    {
        return isService;
    }

    public void addEvent(Message message) {
        // message 20 re-initializes the worker's settings before it is queued
        if (message.what == 20) {
            eventWorker.initSetting(false);
        }
        eventWorker.enqueueCopy(message);
    }

}
