package com.opera.max.permanent;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.opera.max.BoostUIService;
import com.opera.max.ui.v2.Settings2;
import com.drarino.safedata.R;

public class PermanentService extends Service {

    @Override
    public IBinder onBind(Intent arg) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(20, new Notification());
        } else {
            startForeground(20, buildNotification(this));
            startService(new Intent(this, InnerService.class));
        }
        if (Settings2.isAutoStartEnabled(this)) {
            startService(new Intent(this, BoostUIService.class));
        }
        return super.onStartCommand(intent, i, j);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, PermanentService.class);
        try {
            context.startService(intent);
        } catch (SecurityException e) {
            // ignore it
        }
    }

    private static Notification buildNotification(Context context) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setSmallIcon(R.drawable.v2_icon);
        b.setContentTitle("");
        b.setContentText("");
        return b.build();
    }

    public static class InnerService extends Service {

        @Override
        public IBinder onBind(Intent arg0) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int i, int j) {
            // Takes the same notification id as PermanentService, then leaves the foreground again
            startForeground(20, buildNotification(this));
            stopForeground(true);
            return START_NOT_STICKY;
        }
    }
}
