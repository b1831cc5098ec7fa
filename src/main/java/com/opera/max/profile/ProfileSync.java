package com.opera.max.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.TextHttpResponseHandler;
import com.opera.max.BoostApplication;
import com.opera.max.util.HttpClientProvider;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.SocketTimeoutException;

/**
 * Keeps one server profile (T) up to date: the last JSON that the server gave is kept in the
 * app's preferences, so the profile survives restarts, and is fetched again from the profile's
 * URL once its refresh interval has passed. Without any stored JSON the profile has the defaults
 * that T gives its fields.
 */
public class ProfileSync<T extends RefreshInterval> {

    public enum SyncResult {
        /** The server gave a profile that differs from the one held. */
        HAVE_UPDATE,
        /** The server gave the same profile. */
        NO_UPDATE,
        /** The server did not answer in time. */
        TIME_OUT,
        /** No profile could be had: an error status, a failed connection or unreadable JSON. */
        UNKNOWN
    }

    public interface SyncListener {
        void onResult(SyncResult result);
    }

    private static final String PREFS_NAME = "profile_sync";

    private final String url;
    private final Class<T> profileClass;
    private final SharedPreferences prefs;
    private final String dataKey;
    private final String timeKey;
    private SyncListener listener;
    private T profile;
    private long syncInterval;
    private boolean requesting;

    public ProfileSync(String url, Class<T> profileClass) {
        this.url = url;
        this.profileClass = profileClass;
        this.prefs = BoostApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The keys carry the class name, so profiles of different types share one preferences file
        // without clashing.
        this.dataKey = profileClass.getName() + ".json";
        this.timeKey = profileClass.getName() + ".time";
        // This also loads the profile. Its interval holds until a fetch gives a new one.
        this.syncInterval = getProfile().getIntervalMillis();
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    /** The profile held now: the last one fetched, or T's defaults. */
    public synchronized T getProfile() {
        if (profile == null) {
            // Stored JSON that no longer parses falls back to T's defaults.
            profile = create(prefs.getString(dataKey, null));
            if (profile == null) {
                profile = create(null);
            }
        }
        return profile;
    }

    /** How long after a fetch the next one is due, in ms. */
    public synchronized long getSyncInterval() {
        return syncInterval;
    }

    public synchronized void setSyncInterval(long intervalMillis) {
        syncInterval = intervalMillis;
    }

    public synchronized boolean isRequesting() {
        return requesting;
    }

    /**
     * Fetches the profile when the interval since the last fetch has passed, or at once when
     * forced; a fetch already under way is not repeated. The listener hears the result on the
     * calling thread's looper.
     */
    public synchronized void requestSync(boolean force) {
        if (requesting) {
            return;
        }
        long last = prefs.getLong(timeKey, 0);
        // With no stored fetch time, last is 0, so the first request always goes out.
        if (!force && System.currentTimeMillis() - last < syncInterval) {
            return;
        }
        // Cleared in finish, which both the success and the failure callbacks reach.
        requesting = true;
        HttpClientProvider.getDefaultClient().get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String body) {
                finish(body, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                finish(null, error);
            }
        });
    }

    private void finish(String body, Throwable error) {
        SyncResult result;
        SyncListener target;
        synchronized (this) {
            requesting = false;
            // A successful response whose JSON cannot be read counts like a failure.
            T fetched = body != null ? create(body) : null;
            if (fetched == null) {
                // Both connect and read timeouts give TIME_OUT.
                result = error instanceof SocketTimeoutException || error instanceof ConnectTimeoutException
                        ? SyncResult.TIME_OUT : SyncResult.UNKNOWN;
            } else {
                result = SyncResult.NO_UPDATE;
                // Only a usable profile records the fetch time, even when nothing changed. A
                // failed fetch records none, so the next requestSync retries at once.
                prefs.edit().putLong(timeKey, System.currentTimeMillis()).apply();
                syncInterval = fetched.getIntervalMillis();
                // The raw text is compared, so any change in spacing or key order counts as an
                // update.
                if (!body.equals(prefs.getString(dataKey, null))) {
                    prefs.edit().putString(dataKey, body).apply();
                    // The held profile is replaced only when the text changed.
                    profile = fetched;
                    result = SyncResult.HAVE_UPDATE;
                }
            }
            // The listener is called after the lock is released.
            target = listener;
        }
        if (target != null) {
            target.onResult(result);
        }
    }

    /** A new T read from the JSON, T's defaults for null, or null when the JSON cannot be read. */
    private T create(String json) {
        T created;
        try {
            // T needs an accessible no-argument constructor; otherwise every create throws
            // IllegalStateException.
            created = profileClass.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (json != null && !created.parse(json)) {
            return null;
        }
        return created;
    }
}
