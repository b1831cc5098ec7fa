/*
 * Decides when a subclass's onRun server job runs, using connectivity, pending urgency requests,
 * and how the previous run ended. start() registers a connectivity listener and a receiver for
 * this scheduler's alarm broadcast. A network change, a fired alarm, or a requestAsap/requestNow
 * task posted on the main looper each call reschedule, which either runs the job at once or arms
 * an elapsed-realtime alarm. The subclass reports each finished run through onRunFinished, which
 * stores the error and time, clears any urgency that run satisfied, and re-arms the alarm.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.util.ServerRequests.GeoBlockedException;
import com.opera.max.util.ServerRequests.HttpErrorException;
import com.opera.max.util.ServerRequests.ServerResponseException;
import com.opera.max.web.ConnectivityMonitor;

public abstract class ConnectionScheduler {
    /**
     * Highest pending request level, reset only in onRunFinished once that level has been served.
     */
    private final UrgencyState urgency;
    /**
     * Elapsed-realtime stamp of the last finished run; 0 means none yet, so canRunNow runs
     * whenever connected and updateAlarm arms nothing.
     */
    private long lastRunTime;
    /**
     * Outcome of the last finished run, null on success; its type selects the retry policy in
     * canRunNow and updateAlarm.
     */
    private Exception lastError;
    /**
     * Stamp of the last detected network change, compared with lastRunTime to tell whether the
     * current network has been tried.
     */
    private long lastNetworkChange;
    /**
     * Last connected network seen; only its type is compared.
     */
    private NetworkInfo lastNetwork;
    private boolean started;
    /**
     * Mirrors whether an alarm is armed, so updateAlarm acts only on a change of state and
     * cancelAlarm skips needless cancels.
     */
    private boolean alarmSet;
    /**
     * Created in start and cancelled and cleared in stop; it is the broadcast the alarm delivers.
     */
    private PendingIntent alarmIntent;

    private final RepeatableTask asapHandler;
    private final RepeatableTask nowHandler;

    /**
     * Starts the subclass's work; the outcome must come back through onRunFinished, and until then
     * lastRunTime and lastError keep the previous run's values.
     */
    protected abstract void onRun();
    /**
     * Called from stop after both listeners are removed and before the alarm is cancelled.
     */
    protected abstract void onStop();

    private final Context context;
    private final ConnectivityMonitor connectivityMonitor;
    private final AlarmManager alarmManager;
    private final String action;
    private final IntentFilter intentFilter;

    /**
     * Retry delay after a failed run.
     */
    private static final long TRY_AGAIN_INTERVAL = 15 * 60 * 1000L; // 15 min
    /**
     * Gap between runs after a successful run; an ASAP or NOW request can cut it short.
     */
    private static final long TRY_AGAIN_ASAP_INTERVAL = 3 * 60 * 60 * 1000L; // 3 hrs

    /**
     * The network stamp is updated first so canRunNow sees the new network as not yet tried.
     */
    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo info) {
            checkNetworkChanged();
            reschedule();
        }
    };

    /**
     * The alarm has fired and is no longer armed; clearing the flag lets updateAlarm arm a new
     * one, since it only acts when the flag differs from the wanted state.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            alarmSet = false;
            reschedule();
        }
    };

    public ConnectionScheduler(String name) {
        this.context = BoostApplication.getAppContext();
        this.connectivityMonitor = ConnectivityMonitor.getInstance(context);
        this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        this.urgency = new UrgencyState();
        // A per-name action keeps each scheduler's alarm broadcast separate from the others.
        this.action = "com.opera.max.server.connection.scheduler." + name;
        this.intentFilter = new IntentFilter(action);

        this.asapHandler = new RepeatableTask(Looper.getMainLooper()) {
            @Override
            protected void execute2() {
                urgency.raise(Urgency.ASAP);
                reschedule();
            }
        };

        this.nowHandler = new RepeatableTask(Looper.getMainLooper()) {
            @Override
            protected void execute2() {
                urgency.raise(Urgency.NOW);
                reschedule();
            }
        };
    }

    public void start() {
        if (!started) {
            started = true;
            // Request code 0 and no flags return any matching PendingIntent that already exists,
            // so the cancel that follows drops an alarm left armed from an earlier start.
            alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
            alarmManager.cancel(alarmIntent);
            connectivityMonitor.addListener(connectivityListener);
            // When no change is detected, for example because nothing is connected, the stamp is
            // still set to now so runs before start do not count as having run on the current
            // network.
            if (!checkNetworkChanged()) lastNetworkChange = now();
            // Registered before reschedule so an alarm armed there can be received.
            context.registerReceiver(connectionReceiver, intentFilter);
            reschedule();
        }
    }

    public void stop() {
        if (started) {
            started = false;
            context.unregisterReceiver(connectionReceiver);
            connectivityMonitor.removeListener(connectivityListener);
            asapHandler.cancel2();
            nowHandler.cancel2();
            onStop();
            cancelAlarm();
            alarmIntent.cancel();
            alarmIntent = null;
        }
    }

    /**
     * ASAP lets a run follow a successful one without waiting out the three hours; after a failed
     * run the retry rules still apply.
     */
    public void requestAsap() {
        asapHandler.post2();
    }

    /**
     * NOW skips every check in canRunNow except being connected, and is cleared by the next
     * finished run whatever its outcome.
     */
    public void requestNow() {
        nowHandler.post2();
    }

    /**
     * Runs the job even when offline or not due; it only requires start to have been called.
     */
    public boolean forceRun() {
        if (!started) return false;
        cancelAlarm();
        onRun();
        return true;
    }

    /**
     * Returns false and records nothing once stopped. NOW is always cleared, ASAP only on success.
     * The alarm is cancelled first so updateAlarm sees it unarmed and re-arms from the new
     * lastRunTime; for example, an HttpErrorException at 1,000,000 ms arms the alarm for 1,900,000
     * ms.
     */
    protected boolean onRunFinished(Exception error) {
        if (!started) return false;
        lastError = error;
        lastRunTime = now();
        if (urgency.isNowRequested() || (urgency.isAsapRequested() && error == null)) urgency.reset();
        cancelAlarm();
        updateAlarm();
        return true;
    }

    /**
     * Single decision point for every trigger; does nothing while stopped.
     */
    private void reschedule() {
        if (started) {
            if (canRunNow()) {
                cancelAlarm();
                onRun();
            } else {
                updateAlarm();
            }
        }
    }

    /**
     * Example: the last run failed with a SocketException and the network has changed since, so
     * ranSinceNetworkChange is false and the job runs at once; on the same network it waits until
     * 15 minutes have passed.
     */
    private boolean canRunNow() {
        NetworkInfo networkInfo = connectivityMonitor.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) return false;
        // A first run or a NOW request skips all timing rules.
        if (!(lastRunTime == 0 || urgency.isNowRequested())) {
            if (lastError == null) {
                if (!(urgency.isAsapRequested() || hasElapsed(TRY_AGAIN_ASAP_INTERVAL))) return false;
            } else if (lastError instanceof GeoBlockedException) {
                // Geo-blocking is retried only after a network change, never on a timer.
                return !ranSinceNetworkChange();
            } else if (!(lastError instanceof HttpErrorException || lastError instanceof ServerResponseException)) {
                // Failures other than HTTP or server-response errors retry on a new network or
                // after 15 minutes.
                return !ranSinceNetworkChange() || hasElapsed(TRY_AGAIN_INTERVAL);
            } else if (!hasElapsed(TRY_AGAIN_INTERVAL)) return false;
        }
        return true;
    }

    /**
     * An alarm is wanted only while connected, after at least one finished run, and when the run
     * was not geo-blocked. The alarm is only changed when the wanted state differs from alarmSet,
     * so an armed alarm keeps its time; for example, a success at time T arms T plus three hours.
     */
    private void updateAlarm() {
        NetworkInfo networkInfo = connectivityMonitor.getActiveNetworkInfo();
        boolean shouldSet = networkInfo != null && networkInfo.isConnected()
                && lastRunTime != 0 && !(lastError instanceof GeoBlockedException);
        if (shouldSet != alarmSet) {
            if (shouldSet) {
                long alarmTime;
                if (lastError == null) {
                    alarmTime = lastRunTime + TRY_AGAIN_ASAP_INTERVAL;
                } else if (lastError instanceof HttpErrorException
                        || lastError instanceof ServerResponseException) {
                    alarmTime = lastRunTime + TRY_AGAIN_INTERVAL;
                } else {
                    alarmTime = lastRunTime + TRY_AGAIN_INTERVAL;
                }
                setAlarm(alarmTime);
            } else {
                cancelAlarm();
            }
        }
    }

    private void setAlarm(long alarmTime) {
        alarmSet = true;
        // ELAPSED_REALTIME uses the same clock as now() and does not wake a sleeping device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, alarmTime, alarmIntent);
    }

    private void cancelAlarm() {
        if (alarmSet) {
            alarmSet = false;
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Counts as a change losing the active network once, or connecting to a network whose type
     * differs from the last one. A present but disconnected network, or a reconnect of the same
     * type, returns false and leaves lastNetwork alone. Returns true only after stamping
     * lastNetworkChange.
     */
    private boolean checkNetworkChanged() {
        NetworkInfo networkInfo = connectivityMonitor.getActiveNetworkInfo();
        if (networkInfo == null) {
            if (lastNetwork == null) return false;
            lastNetwork = null;
        } else if (!networkInfo.isConnected() || (lastNetwork != null && lastNetwork.getType() == networkInfo.getType())) {
            return false;
        } else {
            lastNetwork = networkInfo;
        }
        lastNetworkChange = now();
        return true;
    }

    private boolean hasElapsed(long interval) {
        // With lastRunTime 0, this is true once uptime has reached the interval.
        return now() >= lastRunTime + interval;
    }

    private boolean ranSinceNetworkChange() {
        // Strictly greater, so equal stamps count as not yet run on this network.
        return lastRunTime > lastNetworkChange;
    }

    /**
     * Time since boot, so a change of the wall clock does not shift any schedule.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Declaration order is the urgency order, since UrgencyState compares ordinals.
     */
    private enum Urgency {
        DEFAULT, ASAP, NOW
    }

    /**
     * Urgency only rises until reset, and because NOW ranks above ASAP, a NOW request also counts
     * as an ASAP request.
     */
    private static class UrgencyState {
        private Urgency level = Urgency.DEFAULT;

        public void raise(Urgency urgency) {
            if (urgency.ordinal() > level.ordinal()) level = urgency;
        }

        public void reset() {
            level = Urgency.DEFAULT;
        }

        public boolean isAsapRequested() {
            return isAtLeast(Urgency.ASAP);
        }

        public boolean isNowRequested() {
            return isAtLeast(Urgency.NOW);
        }

        private boolean isAtLeast(Urgency urgency) {
            return level.ordinal() >= urgency.ordinal();
        }
    }
}
