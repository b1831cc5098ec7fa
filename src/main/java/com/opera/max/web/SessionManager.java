/*
 * Tracks per-app sessions, keyed by app id and stamped with the uptime of their last (re)start,
 * and ends each one 15 minutes after that stamp. At most one expiry message (what 0, app id in
 * arg1) is queued on the handler at a time. It targets the session with the oldest stamp, and
 * expireNextSession rescans and requeues whenever that message fires or its target is restarted or
 * stopped. Whether that message is queued is also how the class tells if any session is running.
 * Foreground-app monitoring is switched on with the first session and off when a rescan finds
 * none. Timeouts and foreground changes go to the SessionListener.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import com.opera.max.util.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SessionManager implements ForegroundAppMonitor.OnForegroundChangedListener {

    public interface SessionListener {
        void onSessionTimedOut(int appId);
        void onForegroundEvent(int oldAppId, int newAppId);
    }
    private static final long SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15L);
    private int currentAppId;
    /**
     * App id mapped to SystemClock.uptimeMillis() of its most recent start.
     */
    private final SparseArray<Long> sessions = new SparseArray<>();
    private final Context context;
    private final Looper looper;
    private final Handler handler;
    private final SessionListener sessionListener;
    /**
     * True while this object is registered as a ForegroundAppMonitor listener.
     */
    private boolean alarmScheduled = false;

    public SessionManager(Context context, SessionListener sessionListener, Looper looper) {
        this.context = context;
        this.looper = looper;
        this.sessionListener = sessionListener;
        handler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Only message code 0 is ever sent, with the app id in arg1.
                assert (message.what == 0);
                if (message.what == 0) {
                    onSessionExpired(message.arg1);
                    return true;
                }
                return false;
            }
        });
    }

    public void onAppStarted(int appId) {
        startSession(appId);
    }

    public synchronized void startSession(int appId) {
        Logger.info("SessionManager", "(Re)start session " + appId);
        sessions.put(appId, SystemClock.uptimeMillis());
        // With no expiry queued, this session is treated as the first one: it gets the full
        // timeout and foreground monitoring is started.
        if (!hasPendingExpiry()) {
            scheduleExpiry(appId, SESSION_TIMEOUT_MS);
            onFirstSessionStarted(appId);
        } else if (appId == currentAppIdOrNone()) {
            expireNextSession();
        }
    }

    public synchronized void stopSession(int appId) {
        if (sessions.get(appId) != null) {
            Logger.info("SessionManager", "Stop session " + appId);
            sessions.delete(appId);
            if (currentAppIdOrNone() == appId) {
                expireNextSession();
            }
        }
    }

    public synchronized Set<Integer> getActiveAppIds() {
        Set<Integer> result = null;
        // Returns null, not an empty set, when there are no sessions.
        if (sessions.size() != 0) {
            result = new HashSet<>();
            for (int i = 0; i < sessions.size(); i++) {
                result.add(sessions.keyAt(i));
            }
        }
        return result;
    }

    // -3 stands for "no session"
    private int currentAppIdOrNone() {
        // currentAppId is only meaningful while an expiry message is queued, because otherwise it
        // may name a session that already ended.
        return hasPendingExpiry() ? currentAppId : -3;
    }

    private void scheduleExpiry(int appId, long expiryTime) {
        currentAppId = appId;
        cancelExpiry();
        // Removing message 0 first keeps only this one expiry queued.
        handler.sendMessageDelayed(handler.obtainMessage(0, appId, 0), expiryTime);
    }

    private void cancelExpiry() {
        handler.removeMessages(0);
    }

    private boolean hasPendingExpiry() {
        return handler.hasMessages(0);
    }

    private void expireNextSession() {
        cancelExpiry();
        long nextExpiry = Long.MAX_VALUE;
        int current = -3;
        for (int i = 0; i < sessions.size(); i++) {
            long value = sessions.valueAt(i);
            // Picks the smallest start stamp. The first entry is always taken because current is
            // still -3.
            if (current == -3 || value < nextExpiry) {
                current = sessions.keyAt(i);
                nextExpiry = value;
            }
        }
        if (current != -3) {
            // Remaining time is the timeout minus the session's age. E.g. started 10 minutes ago
            // gives 5 minutes. Started 20 minutes ago gives -5, which is clamped to 0 so the
            // message fires at once.
            long expiry = SESSION_TIMEOUT_MS - (SystemClock.uptimeMillis() - nextExpiry);
            scheduleExpiry(current, expiry < 0 ? 0 : expiry);
        } else {
            onNoSessionsLeft();
        }
    }

    private synchronized void onSessionExpired(int appId) {
        Logger.info("SessionManager", "Session for appId=" + appId + " has expired");
        // The session is dropped and reported only if it still exists and is not the target of a
        // newly queued expiry.
        if (sessions.get(appId) != null && currentAppIdOrNone() != appId) {
            sessions.delete(appId);
            sessionListener.onSessionTimedOut(appId);
        }
        // Always rescans. This queues the next expiry or, if no sessions remain, stops foreground
        // monitoring.
        expireNextSession();
    }

    private void onFirstSessionStarted(int appId) {
        Logger.info("SessionManager", "First sessions started, appId=" + appId);
        ForegroundAppMonitor foregroundAppMonitor = ForegroundAppMonitor.getInstance(context);
        assert (!alarmScheduled);
        if (!alarmScheduled) {
            foregroundAppMonitor.addListener(this, looper, false);
            alarmScheduled = true;
        }
    }

    private void onNoSessionsLeft() {
        Logger.info("SessionManager", "No more sessions");
        ForegroundAppMonitor foregroundAppMonitor = ForegroundAppMonitor.getInstance(context);
        assert (alarmScheduled);
        if (alarmScheduled) {
            foregroundAppMonitor.removeListener(this);
            alarmScheduled = false;
        }
    }

    @Override
    public synchronized void onForegroundChanged(int oldAppId, int newAppId) {
        sessionListener.onForegroundEvent(oldAppId, newAppId);
    }

}
