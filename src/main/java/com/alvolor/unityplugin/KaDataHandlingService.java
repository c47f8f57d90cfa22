package com.alvolor.unityplugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alvolor.sharedlibs.crashlogger.KaCrashLogger;

/**
 * Started by the host activity to upload the queued Ka crash logs; it stops itself once they are
 * sent off.
 */
public class KaDataHandlingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KaCrashLogger.getSharedInstance().sendQueuedLogs();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
