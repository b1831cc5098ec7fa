/*
 * Stores two direct-mode flags, mobile and wifi, in a private SharedPreferences file and caches
 * them in fields read under the instance lock. setDirectModeOn writes only when a flag actually
 * changes, saves it asynchronously with apply, and then queues a message to each listener. Each
 * listener gets its own Handler on the looper of the thread that added it. The message carries
 * only which mode changed, and the handler reads the current value when it runs, so quick
 * successive changes collapse into one callback with the latest value.
 */
package com.opera.max.counters.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/** Provides persistent storage for settings specific to VPN mode */
public class VpnSettings {
    private static VpnSettings instance;
    private final SharedPreferences prefs;
    /**
     * One editor is kept for the instance's lifetime and reused by every setDirectModeOn call.
     */
    private final SharedPreferences.Editor prefsEditor;
    private final ListenerList listeners;
    private boolean directModeMobile;
    private boolean directModeWifi;

    public enum DirectMode {
        DIRECT_MODE_ON_WIFI,
        DIRECT_MODE_ON_MOBILE
    }

    public interface DirectModeListener {
        void onDirectModeChanged(DirectMode mode, boolean on_off);
    }

    private VpnSettings(Context context) {
        listeners = new ListenerList();
        prefs = context.getApplicationContext().getSharedPreferences("com.opera.boost.vpn.config", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The defaults differ: mobile direct mode starts off and wifi direct mode starts on.
        directModeMobile = prefs.getBoolean("direct.mode", false);
        directModeWifi = prefs.getBoolean("direct.mode.on.wifi", true);
    }

    public synchronized static VpnSettings getInstance(Context context) {
        if (instance == null) {
            instance = new VpnSettings(context);
        }
        return instance;
    }

    public synchronized boolean isDirectModeOn(DirectMode mode) {
        boolean flag;
        switch (mode) {
            case DIRECT_MODE_ON_MOBILE:
                flag = directModeMobile;
                break;
            default:
                // Any mode other than mobile is treated as wifi.
                assert(mode == DirectMode.DIRECT_MODE_ON_WIFI);
                flag = directModeWifi;
                break;
        }
        return flag;
    }

    public synchronized void setDirectModeOn(DirectMode mode, boolean on_off) {
        String key = null;
        switch (mode) {
            case DIRECT_MODE_ON_MOBILE:
                if (on_off != directModeMobile) {
                    directModeMobile = on_off;
                    key = "direct.mode";
                }
                break;
            default:
                assert(mode == DirectMode.DIRECT_MODE_ON_WIFI);
                if (on_off != directModeWifi) {
                    directModeWifi = on_off;
                    key = "direct.mode.on.wifi";
                }
                break;
        }
        // key stays null when the value is unchanged, so there is no write and no notification.
        if (key != null) {
            prefsEditor.putBoolean(key, on_off);
            prefsEditor.apply();
            listeners.notifyChanged(mode);
        }
    }

    public void addListener(DirectModeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DirectModeListener listener) {
        listeners.remove(listener);
    }

    private class ListenerList {
        private final List listeners;

        ListenerList() {
            listeners = new ArrayList();
        }

        public synchronized void add(DirectModeListener listener) {
            // The entry's Handler is created here on the current thread's looper, so listeners
            // must be added from a thread that has one.
            listeners.add(new ListenerEntry(listener));
        }

        public synchronized boolean remove(DirectModeListener listener) {
            for (int i = 0; i < listeners.size(); ++i) {
                ListenerEntry entry = (ListenerEntry) listeners.get(i);
                // Compared by identity; only the first match is removed, so a listener added twice
                // needs two removals.
                if (entry.listener == listener) {
                    // Queued messages are removed so that a removed listener is not called
                    // afterwards.
                    entry.cancelPending();
                    listeners.remove(i);
                    return true;
                }
            }
            return false;
        }

        public synchronized void notifyChanged(DirectMode mode) {
            for (Object listener: listeners) {
                ((ListenerEntry)listener).dispatchChange(mode);
            }
        }
    }

    private class ListenerEntry {
        private final DirectModeListener listener;
        private final Handler handler;

        ListenerEntry(DirectModeListener l) {
            listener = l;
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    boolean handled = false;
                    switch (message.what) {
                        case 0:
                        case 1:
                            DirectMode mode = fromCode(message.what);
                            // The value is read when the message is delivered, not when the change
                            // was made.
                            listener.onDirectModeChanged(mode, isDirectModeOn(mode));
                            handled = true;
                            break;
                    }
                    return handled;
                }
            });
        }

        public void dispatchChange(DirectMode mode) {
            scheduleDispatch(toCode(mode));
        }

        public void cancelPending() {
            // Codes 0 and 1 are the only message types this handler is sent.
            handler.removeMessages(0);
            handler.removeMessages(1);
        }

        private void scheduleDispatch(int code) {
            // Removing a queued message with the same code first means a burst of changes to one
            // mode delivers one callback; for example, toggling wifi on, off and on before the
            // looper runs gives a single call with true.
            handler.removeMessages(code);
            handler.sendMessage(handler.obtainMessage(code));
        }

        private int toCode(DirectMode mode) {
            int code;
            switch (mode) {
                case DIRECT_MODE_ON_WIFI:
                    code = 0;
                    break;
                default:
                    assert(mode == DirectMode.DIRECT_MODE_ON_MOBILE);
                    code = 1;
                    break;
            }
            return code;
        }

        private DirectMode fromCode(int code) {
            DirectMode mode;
            switch (code) {
                case 0:
                    mode = DirectMode.DIRECT_MODE_ON_WIFI;
                    break;
                default:
                    assert(code == 1);
                    mode = DirectMode.DIRECT_MODE_ON_MOBILE;
                    break;
            }
            return mode;
        }
    }

    /**
     * True only on API levels 19 and 20, from KitKat up to but not including Lollipop; isModern is
     * its negation.
     */
    private static final boolean legacyCheck = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    public static final boolean isLegacy = legacyCheck;
    public static final boolean isModern = !legacyCheck;
}
