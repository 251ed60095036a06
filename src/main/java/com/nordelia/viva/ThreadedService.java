/*
 * Base for services that run doWork on a background thread and then stop themselves. onCreate
 * prepares the thread, and each start command launches it unless it is still alive, in which case
 * the start is only logged. A finished thread is replaced before launching, because a Java thread
 * cannot be started twice.
 */
package com.nordelia.viva;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.nordelia.viva.logging.VivaLog;

public abstract class ThreadedService extends Service
{
    public abstract void doWork();

    private Thread workerThread;
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            doWork();
            // stopSelf with no id stops the service even if more start commands arrived while
            // doWork ran.
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        workerThread = new Thread(task);
        VivaLog.getInstance().attach(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Any state other than NEW or TERMINATED means the thread was started and has not yet
        // finished.
        if (workerThread.getState() != Thread.State.NEW && workerThread.getState() != Thread.State.TERMINATED) {
            final Thread.State state = workerThread.getState();
            if (VivaLog.isEnabled(Log.INFO))
                VivaLog.getInstance().logFormatted("onStartCommand skipped as already running: %s, current state: " + state.toString(), getClass().getSimpleName());
        } else {
            if (VivaLog.isEnabled(Log.INFO))
                VivaLog.getInstance().logFormatted("onStartCommand running: %s", getClass().getSimpleName());
            if (workerThread.getState() == Thread.State.TERMINATED) {
                if (VivaLog.isEnabled(Log.INFO))
                    VivaLog.getInstance().logAsync("Thread terminated, recreating new");
                workerThread = new Thread(task);
            }
            workerThread.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and runs doWork anew.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

    }
}
