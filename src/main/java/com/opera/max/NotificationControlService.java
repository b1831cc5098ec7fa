package com.opera.max;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.opera.max.ui.v2.SavingsMasterNotification;

/**
 * Hides the master notification (id 4) while the boost service stays in the foreground: this
 * service takes id 4 over as its own foreground notification and then leaves the foreground,
 * which removes it, and stops.
 */
public class NotificationControlService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must be the master notification's id 4; leaving the foreground then removes that
        // notification.
        startForeground(4, SavingsMasterNotification.createBaseNotification(this));
        stopForeground(true);
        stopSelf(startId);
        // Not restarted after the process dies.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
