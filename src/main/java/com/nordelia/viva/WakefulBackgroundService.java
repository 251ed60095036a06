/*
 * Base for services that hold a partial wake lock while a subclass's doWork runs once on a
 * dedicated thread. onStartCommand takes the service's own lock unless the intent's "disable wake
 * lock" extra is true. It then releases the starting receiver's lock and either starts the worker
 * or stops at once, depending on shouldStartWork. The worker's finally block releases the lock and
 * stops the service. A Thread can be started only once, so each service instance performs at most
 * one run.
 */
package com.nordelia.viva;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.nordelia.viva.logging.VivaLog;

public abstract class WakefulBackgroundService extends Service {
    private PowerManager.WakeLock wakeLock = null;
    private Thread workerThread;

    @Override
    public void onCreate() {
        super.onCreate();
        // The worker is created once per service instance. workRunnable is already set by this
        // point because field initializers run during construction, before onCreate.
        workerThread = new Thread(workRunnable);
        VivaLog.getInstance().attach(this);
    }

    abstract public boolean shouldStartWork(Intent intent);

    abstract public void doWork();

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private Runnable workRunnable = new Runnable() {
        public void run() {
            try {
                // Any Throwable from doWork is logged, and finally always releases the lock and
                // stops the service, so a crash in doWork cannot leave the lock held.
                doWork();
            } catch (Throwable th) {
                AppUtils.logException(getClass().getSimpleName() + " backgroundWork WakefulBackgroundService", th);
            } finally {
                stopAndStopSelf();
            }
        }
    };

    public void stopAndStopSelf() {
        releaseWakeLock();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (VivaLog.isEnabled(Log.INFO))
            VivaLog.getInstance().logFormatted("%s onDestroy", getClass().getSimpleName());
        releaseWakeLock();
        super.onDestroy();
    }

    protected void releaseWakeLock() {
        // Nulling the field after release lets this be called from the worker's finally block,
        // from onDestroy and from the error path without a second release.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any state other than NEW means the worker has already been started, so the command is
        // ignored and no extra lock is taken.
        if (workerThread.getState() != Thread.State.NEW) {
            if (VivaLog.isEnabled(Log.INFO))
                VivaLog.getInstance().logFormatted("onStartCommand skipped as already running: %s", getClass().getSimpleName());
            return START_NOT_STICKY;
        }
        if (VivaLog.isEnabled(Log.INFO))
            VivaLog.getInstance().logFormatted("onStartCommand running: %s", getClass().getSimpleName());
        try {
            if (!intent.getBooleanExtra("disable wake lock", false)) {
                PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
                // With reference counting off, the single release in releaseWakeLock frees the
                // lock no matter how it was acquired.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
            // Runs after the service's own lock is acquired, so the device stays awake during the
            // handoff from the receiver's lock.
            android.support.v4.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
            if (shouldStartWork(intent))
                workerThread.start();
            else
                stopAndStopSelf();
        } catch (Throwable th) {
            // On failure the lock is released and the error logged, but stopSelf is not called
            // here.
            releaseWakeLock();
            AppUtils.logException(getClass().getSimpleName() + " onStartCommand WakefulBackgroundService", th);
        }
        return START_NOT_STICKY;
    }
}
