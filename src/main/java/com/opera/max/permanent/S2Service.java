package com.opera.max.permanent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service of the second guard process (":ete2"), which the keep-alive library runs beside
 * PermanentService. It has no work of its own: while it runs, its process stays up, and it asks
 * to be restarted when the system kills it.
 */
public class S2Service extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, with a null intent, which is not read
        // here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service only runs started.
        return null;
    }
}
