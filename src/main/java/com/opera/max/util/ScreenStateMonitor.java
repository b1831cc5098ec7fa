/*
 * Relays screen-on, screen-off and user-present broadcasts from one receiver to weakly held
 * listeners through a shared singleton. registerReceiver2 creates the listener list and registers
 * the receiver, so it has to run before addListener, removeListener or any broadcast. While
 * notifications are suspended and LockScreenManager has a current card, a user-present event is
 * held back in userPresentPending and delivered by resumeNotifications; screen on and off are
 * never held back.
 */
package com.opera.max.util;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v6.lockscreen.LockScreenManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenStateMonitor {

    public enum ScreenState {
        ON,
        OFF,
        USER_PRESENT
    }

    public interface ScreenStateListener {
        void onScreenStateChanged(ScreenState state);
    }

    private static final ScreenStateMonitor INSTANCE = new ScreenStateMonitor();

    /**
     * Listeners are held weakly so registering does not keep them alive; entries whose referent is
     * gone are pruned during removeListener and notifyListeners.
     */
    private List /* <WeakReference<ScreenStateListener>> */ listeners;
    private ScreenStateReceiver receiver;
    private boolean isSuspended;
    private boolean userPresentPending;

    public static ScreenStateMonitor getInstance() {
        return INSTANCE;
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                notifyListeners(ScreenState.ON);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                notifyListeners(ScreenState.OFF);
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                // Both conditions must hold to defer; suspension with no current card still
                // delivers user-present at once.
                if(LockScreenManager.getInstance().getCurrentCard() != null && isSuspended) {
                    userPresentPending = true;
                }else {
                    notifyListeners(ScreenState.USER_PRESENT);
                }
            }
        }
    }

    /**
     * Each call replaces the listener list, dropping earlier listeners, and registers another
     * receiver instance.
     */
    public void registerReceiver2() {
        listeners = new ArrayList();

        receiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        BoostApplication.getInstance().registerReceiver(receiver, filter);
    }

    public void addListener(ScreenStateListener listener) {
        listeners.add(new WeakReference(listener));
    }

    public void removeListener(ScreenStateListener listener) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ScreenStateListener l = (ScreenStateListener) ((WeakReference)it.next()).get();
            if (l == null || l == listener) {
                it.remove();
            }
        }
    }

    private void notifyListeners(ScreenState state) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ScreenStateListener l = (ScreenStateListener) ((WeakReference)it.next()).get();
            if (l == null) {
                it.remove();
            } else {
                l.onScreenStateChanged(state);
            }
        }
    }

    public void suspendNotifications() {
        isSuspended = true;
    }

    public void resumeNotifications() {
        isSuspended = false;
        // The flag is cleared after delivery, so several user-present broadcasts during one
        // suspension collapse into a single notification.
        if (userPresentPending) {
            notifyListeners(ScreenState.USER_PRESENT);
            userPresentPending = false;
        }
    }

    public ScreenState getCurrentState() {
        Context ctx = BoostApplication.getAppContext();
        if (DeviceInfo.isScreenOff(ctx)) {
            return ScreenState.OFF;
        } else {
            KeyguardManager km = (KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE);
            // While suspended the state reads ON rather than USER_PRESENT, matching the deferred
            // user-present event.
            if (km.inKeyguardRestrictedInputMode() || isSuspended) {
                return ScreenState.ON;
            } else {
                return ScreenState.USER_PRESENT;
            }
        }
    }
}
