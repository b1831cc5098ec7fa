/*
 * Uploads crash report files from the logs directory, driven by alarms that start this service
 * through OnAlarmReceive. setupAlarm schedules a one-shot run shortly after the call and a
 * repeating run every two hours. Each run needs a connected network, and on cellular it also needs
 * a three-hour gap since the last cellular run and a per-run byte cap. Report file names are
 * parsed for a time, multipart boundary and optional hash, which drive per-hash daily limits and
 * the upload request. Files are deleted when unparseable, over the limit, or once the server
 * answers 200 or 400.
 */
package com.opera.max.crashhandler;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.SparseIntArray;

import com.opera.max.profile.ServerUrls;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.IoUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.vpn.NetworkChangeReceiver;
import com.opera.max.web.ConnectivityMonitor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CrashSenderService extends IntentService {
    /**
     * Fields parsed from a report file name. The time is read after the first '-', the boundary
     * after the first '#', and the hash after a second '#' when present.
     */
    private static class FilenameData {
        private String boundary;

        private String hash;

        private long time;

        public FilenameData(String boundary, String hash, long time) {
            this.boundary = boundary;
            this.hash = hash;
            this.time = time;
        }

        /**
         * For "crash-172800000#bnd#1a2b.log": time 172800000, boundary "bnd", hash "1a2b". With
         * one '#', as in "crash-172800000#bnd.log", the boundary runs to the first '.' and the
         * hash is null. Any missing divider or parse error yields null.
         */
        public static FilenameData create(String filename) {
            FilenameData result = null;
            if (!StringUtils.isEmpty(filename)) {
                int dividerTime = filename.indexOf('-');
                int dividerHash = filename.indexOf('#');
                int dividerHash2 = filename.lastIndexOf('#');
                int dividerTail = filename.indexOf('.');

                if (dividerTime != -1 && dividerHash != -1 && dividerTail != -1) {
                    try {
                        boolean shortName = dividerHash < dividerHash2;
                        long time =
                                Long.parseLong(filename.substring(dividerTime + 1, dividerHash));
                        String boundary =
                                filename.substring(dividerHash + 1, shortName ? dividerHash2
                                        : dividerTail);
                        String hash =
                                shortName ? filename.substring(dividerHash2 + 1, dividerTail) : null;
                        result = new FilenameData(boundary, hash, time);
                    } catch (Throwable t) {
                    }
                }
            }
            return result;
        }

    }

    private static final String PREF_FILE = "crashsender";

    private static final String PREF_LAST_SENT = "last_cellular_activation";

    /**
     * At most this many reports per hash per day are sent in one run; further ones are deleted.
     */
    private static final int REPORT_FREEZE_LIMIT = 5;

    /**
     * 3 h = 10,800,000 ms between runs allowed to upload over cellular.
     */
    private static final long CELLULAR_DELAY_TIME = 3 * 3600 * 1000L;

    /**
     * 102,400 bytes per run on cellular; checked before each file, so the file that crosses the
     * cap is still sent whole.
     */
    private static final long CELLULAR_MAX_DATA = 100 * 1024;

    private static final long DELAY_FIRST_REQUEST = 10 * 1000L;

    private static final long DELAY_TIME = 2 * 3600 * 1000L;

    private static final long DELAY_STARTUP = 60 * 1000L;

    private static final int REQUEST_PERIODIC = 0;

    private static final int REQUEST_SINGLE = 100;

    public CrashSenderService() {
        super(CrashSenderService.class.getName());
    }

    /**
     * The two PendingIntents use different request codes so they coexist: a one-shot after 10 s
     * and an inexact repeat every 2 h starting after 60 s. Existing alarms are cancelled first to
     * avoid duplicates.
     */
    public static void setupAlarm(Context context) {
        stopAlarm(context);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent senderService = new Intent(context, OnAlarmReceive.class);
        PendingIntent sameSender =
                PendingIntent.getBroadcast(context, REQUEST_SINGLE, senderService,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        scheduleFirstEvent(alarmMgr, sameSender);

        sameSender =
                PendingIntent.getBroadcast(context, REQUEST_PERIODIC, senderService,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                + DELAY_STARTUP, DELAY_TIME, sameSender);
    }

    @SuppressLint("NewApi")
    private static void scheduleFirstEvent(AlarmManager alarm, PendingIntent intent) {
        if (Settings2.isApi19OrLater) {
            alarm.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                    + DELAY_FIRST_REQUEST, intent);
        } else {
            alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                    + DELAY_FIRST_REQUEST, intent);
        }
    }

    /**
     * Cancels only the periodic alarm; an already scheduled one-shot still fires once.
     */
    public static void stopAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent senderService = new Intent(context, CrashSenderService.OnAlarmReceive.class);
        PendingIntent sameSender =
                PendingIntent.getBroadcast(context, REQUEST_PERIODIC, senderService,
                        PendingIntent.FLAG_NO_CREATE);

        if (sameSender != null) {
            alarmMgr.cancel(sameSender);
            sameSender.cancel();
        }
    }

    private long getLastTimeCellularWasActive() {
        SharedPreferences pref =
                getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return pref.getLong(PREF_LAST_SENT, 0);
    }

    private void setLastTimeCellularWasActive(long time) {
        SharedPreferences pref =
                getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        pref.edit().putLong(PREF_LAST_SENT, time).apply();
    }

    /**
     * Allows a cellular run at most every three hours and records the time whenever it allows one.
     * For example, with the stored value 0 the first check passes; a check 2 h later fails and
     * leaves the stored time unchanged.
     */
    private boolean canSendOnCellular() {
        boolean canSend = false;
        long timePrevCellularActive = getLastTimeCellularWasActive();
        long now = TimeRange.now();

        if (now < timePrevCellularActive) {
            // stored time is in the future, reset it
            setLastTimeCellularWasActive(now);
        } else if (now >= timePrevCellularActive + CELLULAR_DELAY_TIME) {
            canSend = true;
            setLastTimeCellularWasActive(now);
        }

        return canSend;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File crashDir = new File(CrashHandler.getLogsDirectory(getApplicationContext()));

        // Nothing to send, so the periodic alarm is stopped; setupAlarm schedules it again.
        if (!crashDir.exists()) {
            stopAlarm(getApplicationContext());
            return;
        }

        String[] files = crashDir.list();
        if (files.length == 0) {
            stopAlarm(getApplicationContext());
            return;
        }

        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(getApplicationContext());
        NetworkInfo info = monitor.getActiveNetworkInfo();

        // With no connected network the alarm is kept, so a later run retries.
        if (info == null || !info.isConnected()) {
            return;
        }

        boolean isCellular = NetworkChangeReceiver.isConnectedType(info.getType());

        if (isCellular && !canSendOnCellular()) {
            return;
        }

        // Files are handled in reverse lexicographic name order, so limits apply first to names
        // that sort last.
        Arrays.sort(files, Collections.reverseOrder());

        long cellularDataSent = 0;
        Map<String, SparseIntArray> timeCountMap = new HashMap<String, SparseIntArray>();
        for (String filename : files) {
            if (isCellular && cellularDataSent >= CELLULAR_MAX_DATA) {
                return;
            }

            File file = new File(crashDir, filename);

            FilenameData metadata = FilenameData.create(filename);
            if (metadata == null) {
                file.delete();
            } else {
                SparseIntArray dateMap;
                int count;
                // The hash may be null, which groups every hashless report under one HashMap key.
                dateMap = timeCountMap.get(metadata.hash);
                if (dateMap == null) {
                    dateMap = new SparseIntArray();
                    timeCountMap.put(metadata.hash, dateMap);
                }
                // Day index since the epoch, e.g. time 172800000 gives day 2; counts are kept per
                // hash per day, within this run only.
                int day = (int)(metadata.time / DateUtils.DAY_IN_MILLIS);
                count = dateMap.get(day);
                if (count >= REPORT_FREEZE_LIMIT) {
                    file.delete();
                } else {
                    dateMap.put(day, count + 1);

                    long size = file.length();
                    if (!tryToSendReport(file, metadata)) {
                        // Sending failed. No reason to try more.
                        return;
                    }

                    cellularDataSent += size;
                }
            }
        }
    }

    /**
     * Returns true whenever the exchange completes, whatever the response code, so the loop moves
     * on; only 200 and 400 delete the file, and other codes keep it for a later run. An exception
     * returns false, which ends the run.
     */
    private boolean tryToSendReport(File source, FilenameData metadata) {
        CATCrashChannel channel = null;
        DataInputStream inputStream = null;
        try {
            channel = new CATCrashChannel(ServerUrls.getCrashUrl(), metadata.boundary);

            inputStream = new DataInputStream(new FileInputStream(source));
            channel.redirectStream(inputStream);
            int response = channel.getResponseCode();

            if (response == 400) {
                // error, but don't resend it
                source.delete();
            } else if (response == 200) {
                // success
                source.delete();
            }
            return true;
        } catch (Exception e) {
            // sending failed, not necessary to try more
        } finally {
            IoUtils.closeQuietly(inputStream);
            if (channel != null) {
                channel.disconnect();
            }
        }
        return false;
    }

    /**
     * Relays each alarm broadcast into a start of the service, which then processes files on its
     * worker thread.
     */
    public static class OnAlarmReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent(context, CrashSenderService.class);
            context.startService(serviceIntent);
        }
    }
}
