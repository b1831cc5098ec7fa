/*
 * Sends SMS through SimManager on a chosen SIM slot and reports one result per message id to an
 * optional callback. Each send with a callback gets an entry, a one-minute timeout on a
 * main-looper handler, and a one-shot broadcast PendingIntent keyed by the id. A shared receiver
 * is registered when needed and unregistered once no sends are pending. Whichever of the
 * broadcast, timeout or send failure comes first delivers the result; later ones find no entry and
 * are dropped. Results are 0 ok, 1 radio off or no service, 2 other broadcast failure, 3 timeout,
 * 4 SecurityException, 5 other throwable.
 */
package com.opera.max.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.core.dualsim.SimManager;

import java.util.concurrent.TimeUnit;

public class SmsSender {
    public interface ResultCallback {
        void onResult(int smsId, int result);
    }

    private static SmsSender instance;

    private final static long SMS_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Ids start at 1 and are allocated only under the lock taken by sendSms.
     */
    private int nextId = 0;

    private static class PendingSms {
        final ResultCallback callback;
        final Runnable timeout;

        PendingSms(ResultCallback callback, Runnable timeout) {
            this.callback = callback;
            this.timeout = timeout;
        }
    }

    /**
     * Holds only sends that have a callback; emptying it triggers unregistering the receiver.
     */
    private final SparseArray<PendingSms> pendingSends;
    /**
     * Null whenever no receiver is registered.
     */
    private BroadcastReceiver sentReceiver;
    private final Handler handler;

    private SmsSender() {
        pendingSends = new SparseArray<PendingSms>();
        handler = new Handler(Looper.getMainLooper());
    }

    public static SmsSender getInstance() {
        if (instance == null) {
            synchronized (SmsSender.class) {
                if (instance == null) {
                    instance = new SmsSender();
                }
            }
        }
        return instance;
    }

    private int allocateId() {
        nextId++;
        return nextId;
    }

    /**
     * Synchronized so id allocation and entry setup cannot interleave with onSmsResult.
     */
    public synchronized int sendSms(int slot, String number, final String body,
            ResultCallback callback) {
        int id = allocateId();
        return sendSmsWithId(slot, id, number, body, callback);
    }

    private int sendSmsWithId(int slot, final int smsId, String number, final String body,
            ResultCallback callback) {
        // Drops any earlier entry and timeout held under the same id.
        cancelPending(smsId);

        // Stays null without a callback, so no sent broadcast is requested and failure results
        // find no entry and are dropped.
        PendingIntent sentIntent = null;

        if (callback != null) {
            Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    onSmsResult(smsId, 3); // timed out
                }
            };

            pendingSends.put(smsId, new PendingSms(callback, timeout));
            // The timeout runs on the main looper even when sendSms is called from another thread.
            handler.postDelayed(timeout, SMS_TIMEOUT_MS);

            Context context = BoostApplication.getAppContext();
            String action = context.getPackageName() + ".SMS_SENT";
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName()); // Make the intent explicit
            intent.putExtra("smsId", smsId);
            // Using the id as request code keeps each PendingIntent distinct, so the extras of
            // concurrent sends do not overwrite one another.
            sentIntent = PendingIntent.getBroadcast(context, smsId, intent, PendingIntent.FLAG_ONE_SHOT);

            if (sentReceiver == null) {
                sentReceiver = new SmsResultReceiver();
                context.registerReceiver(sentReceiver, new IntentFilter(action));
            }
        }

        // A failure here delivers the result synchronously, before the id is returned; the lock is
        // reentrant, so onSmsResult can take it again.
        try {
            SimManager.getInstance().sendMessage(slot, number, null, body, sentIntent, null);
        } catch (SecurityException e) {
            onSmsResult(smsId, 4); // missing permission
        } catch (Throwable t) {
            onSmsResult(smsId, 5); // unexpected failure
        }
        return smsId;
    }

    /**
     * Removing the runnable stops a timeout from firing after the real result.
     */
    private void cancelPending(int smsId) {
        PendingSms pendingSms = pendingSends.get(smsId);
        if (pendingSms != null) {
            handler.removeCallbacks(pendingSms.timeout);
            pendingSends.remove(smsId);
        }
    }

    /**
     * The entry is read before cancelPending removes it; the callback runs while the lock is held.
     */
    private synchronized void onSmsResult(int smsId, int result) {
        // NOTE: to prevent duplicate calls we simply remove the entry for this ID
        PendingSms pendingSms = pendingSends.get(smsId);
        cancelPending(smsId);
        if (pendingSms == null) return;

        if (pendingSms.callback != null) {
            pendingSms.callback.onResult(smsId, result);
        }
        if (pendingSends.size() == 0 && sentReceiver != null) {
            Context context = BoostApplication.getAppContext();
            context.unregisterReceiver(sentReceiver);
            sentReceiver = null;
        }
    }

    // Maps the broadcast result code of a sent SMS to the result passed to the callback
    private static int toResultCode(int resultCode) {
        // For example, SmsManager.RESULT_ERROR_GENERIC_FAILURE falls to the default and gives 2.
        switch (resultCode) {
            case Activity.RESULT_OK:
                return 0;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return 1;
            default:
                return 2;
        }
    }

    private class SmsResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a missing extra and is skipped, since real ids start at 1.
            int smsId = intent.getIntExtra("smsId", -1);
            if (smsId >= 0) {
                onSmsResult(smsId, toResultCode(getResultCode()));
            }
        }
    }
}
