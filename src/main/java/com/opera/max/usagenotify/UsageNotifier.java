package com.opera.max.usagenotify;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.drarino.safedata.R;
import com.opera.max.BoostApplication;
import com.opera.max.adblock.AdBlockManager;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v6.ShowOffWindow;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

/**
 * Shows off the app's work in the ShowOffWindow: once the data saved since the last such message
 * reaches the saved-bytes threshold, and at least the saved-time threshold has passed since that
 * message, it tells how much was saved; ads blocked are told the same way with their own two
 * thresholds. Nothing is shown while the user has turned the show-off window off. The thresholds
 * start from the server's show-off settings and can be changed (the debug screen does); changed
 * ones are kept in the preferences.
 */
public class UsageNotifier implements WebUsageManager.UsageListener, AdBlockManager.BlockCountListener {
    private static final String PREFS_NAME = "usage_notifier";
    private static final String KEY_SAVED_BYTES = "saved_bytes_threshold";
    private static final String KEY_SAVED_TIME = "saved_time_threshold";
    private static final String KEY_BLOCKED_COUNT = "blocked_count_threshold";
    private static final String KEY_BLOCKED_TIME = "blocked_time_threshold";
    private static final long MINUTE = 60 * 1000L;

    private static UsageNotifier instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean registered;
    private long savedBytes;
    private long lastSavedShown;
    private long blockedCount;
    private long lastBlockedShown;

    public static synchronized UsageNotifier getInstance() {
        if (instance == null) {
            instance = new UsageNotifier(BoostApplication.getAppContext());
        }
        return instance;
    }

    private UsageNotifier(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Starts counting saved data and blocked ads. */
    public synchronized void register() {
        if (!registered) {
            registered = true;
            WebUsageManager.getInstance(context).addListener(this);
            AdBlockManager.getInstance().addBlockCountListener(this);
        }
    }

    public synchronized void unregister() {
        if (registered) {
            registered = false;
            WebUsageManager.getInstance(context).removeListener(this);
            AdBlockManager.getInstance().removeBlockCountListener(this);
        }
    }

    private static VpnConfig.ShowoffConfig defaults() {
        return VpnConfigManager.getInstance().getConfig().showoff;
    }

    /** Bytes to save before the saving is told; the server's setting is in KB. */
    public long getSavedBytesThreshold() {
        return prefs.getLong(KEY_SAVED_BYTES, defaults().saveThreshold * 1024L);
    }

    public void setSavedBytesThreshold(long bytes) {
        prefs.edit().putLong(KEY_SAVED_BYTES, bytes).apply();
    }

    /** The least time between two saving messages, in ms; the server's setting is in minutes. */
    public long getSavedTimeThreshold() {
        return prefs.getLong(KEY_SAVED_TIME, defaults().saveInterval * MINUTE);
    }

    public void setSavedTimeThreshold(long millis) {
        prefs.edit().putLong(KEY_SAVED_TIME, millis).apply();
    }

    /** Ads to block before the blocking is told. */
    public long getBlockedCountThreshold() {
        return prefs.getLong(KEY_BLOCKED_COUNT, defaults().adbThreshold);
    }

    public void setBlockedCountThreshold(long count) {
        prefs.edit().putLong(KEY_BLOCKED_COUNT, count).apply();
    }

    /** The least time between two ad-blocking messages, in ms; the server's setting is in minutes. */
    public long getBlockedTimeThreshold() {
        return prefs.getLong(KEY_BLOCKED_TIME, defaults().adbInterval * MINUTE);
    }

    public void setBlockedTimeThreshold(long millis) {
        prefs.edit().putLong(KEY_BLOCKED_TIME, millis).apply();
    }

    @Override
    public void onRecord(WebMonitors.RecordKey record) {
        long saved = record.getTxExcess();
        if (saved <= 0) {
            return;
        }
        final long toTell;
        synchronized (this) {
            savedBytes += saved;
            long now = System.currentTimeMillis();
            if (savedBytes < getSavedBytesThreshold() || now - lastSavedShown < getSavedTimeThreshold()) {
                return;
            }
            toTell = savedBytes;
            savedBytes = 0;
            lastSavedShown = now;
        }
        show(context.getString(R.string.v2_showoff_saving, DataSizeFormatter.formatBytesWithUnit(toTell)));
    }

    @Override
    public void onBlocked(int count) {
        if (count <= 0) {
            return;
        }
        final long toTell;
        synchronized (this) {
            blockedCount += count;
            long now = System.currentTimeMillis();
            if (blockedCount < getBlockedCountThreshold() || now - lastBlockedShown < getBlockedTimeThreshold()) {
                return;
            }
            toTell = blockedCount;
            blockedCount = 0;
            lastBlockedShown = now;
        }
        show(String.format(context.getString(R.string.v2_adblock_found), toTell));
    }

    private void show(final String message) {
        if (!AppSettings.isShowoffWindow(context)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ShowOffWindow.getInstance().show(message);
            }
        });
    }
}
