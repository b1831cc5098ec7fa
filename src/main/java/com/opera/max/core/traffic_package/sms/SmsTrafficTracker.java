/*
 * Waits for one SMS reply from a sender whose address starts with a given prefix on one SIM slot,
 * then reports it once to a Listener. start registers a top-priority SMS broadcast receiver on
 * multi-SIM-capable devices, a content observer on the SMS provider on dual-SIM devices, and
 * always a 240-second timeout on a main-looper handler. Whichever path reports first calls
 * notifyListener, which tears down all three and clears the listener so later events deliver
 * nothing. The observer path reads the newest inbox row through a column projection built once and
 * shared by all instances.
 */
package com.opera.max.core.traffic_package.sms;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.core.dualsim.SimManager;
import com.opera.max.util.IoUtils;
import com.opera.max.util.ObjectDumper;

import java.util.ArrayList;
import java.util.List;

public class SmsTrafficTracker {
    /**
     * Protocol value used in the fallback SmsInfo when no provider row can be read.
     */
    private static final int protocolOrdinal;
    public static final Object defaultValue = SimManager.SLOT_FIRST;
    /**
     * Shared, lazily built projection; once set it holds either the filtered column list or the
     * columnNames array itself, which readExtra tells apart by reference.
     */
    private static String[] projection = null;
    /**
     * Indexes 0 to 4 are read by position in queryMessage, so the static block's order must stay
     * ID, TYPE, ADDRESS, BODY, PROTOCOL; index 5 is the optional extra column.
     */
    private static final List<CursorHelper.ColumnSpec> columnSpecs = new ArrayList<CursorHelper.ColumnSpec>(6);
    private static final String[] columnNames = {"_id", "type", "address", "body", "protocol"};
    /**
     * Selects inbox rows only; with the descending id sort the first row is the newest inbox
     * message.
     */
    private static final String inboxSelection = "(" + SmsProviderConstants.SmsColumn.TYPE.getName() + '='
            + SmsProviderConstants.MessageType.MESSAGE_TYPE_INBOX.ordinal() + ')';
    private static final String sortOrder = SmsProviderConstants.SmsColumn.ID.getName() + " DESC";
    // When set, listeners receive maskedBody instead of the received message text.
    private static boolean maskBody = false;
    private static String maskedBody;
    /**
     * 240000 ms, i.e. four minutes, before the wait is reported as failed.
     */
    private static final long MAX_QUERY_TIME = 240000L;
    /**
     * Bound to the main looper, so the timeout, the observer's onChange and its delayed query all
     * run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * Uptime of the last change that scheduled a query, used to debounce onChange; starts at 0.
     */
    private long lastChangeTime;
    /**
     * Sender prefix matched with startsWith on both paths, so start must receive a non-null value.
     */
    private String addressPrefix;
    private final int simSlot;
    /**
     * Optional SIM id column from SimManager, may be null; only the instance that first builds the
     * shared projection adds its column to columnSpecs.
     */
    private final CursorHelper.ColumnSpec extraColumn;
    private SmsReceiver smsReceiver;
    private SmsObserver queryObserver;
    private Runnable timeoutTask;

    static {
        columnSpecs.add(new CursorHelper.ColumnSpec(SmsProviderConstants.SmsColumn.ID, -1));
        columnSpecs.add(new CursorHelper.ColumnSpec(SmsProviderConstants.SmsColumn.TYPE, -1));
        columnSpecs.add(new CursorHelper.ColumnSpec(SmsProviderConstants.SmsColumn.ADDRESS, ""));
        columnSpecs.add(new CursorHelper.ColumnSpec(SmsProviderConstants.SmsColumn.BODY, ""));
        columnSpecs.add(new CursorHelper.ColumnSpec(SmsProviderConstants.SmsColumn.PROTOCOL, SmsProviderConstants.ProtocolType.PROTOCOL_SMS.ordinal()));
        protocolOrdinal = SmsProviderConstants.ProtocolType.PROTOCOL_SMS.ordinal();
    }

    public SmsTrafficTracker(int simSlot) {
        this.simSlot = simSlot;
        extraColumn = SimManager.getInstance().getSimIdMapping();
    }

    private String[] buildProjection() {
        // Runs once: a null filter result is replaced by columnNames, so projection is non-null
        // afterwards and the extra column is appended at most once.
        if (projection == null) {
            if (extraColumn != null) {
                columnSpecs.add(extraColumn);
            }
            projection = CursorHelper.filterExistingColumns(SmsProviderConstants.SMS_URI, columnSpecs);
            projection = projection != null ? projection : columnNames;
        }

        return projection;
    }

    public void setListener(Listener listener) {
        // Must be set before every start, since notifyListener clears it after one delivery.
        assert (listener != null);
        this.listener = listener;
    }

    private void notifyListener(boolean success, String errMsg, String code, long eventTimestamp) {
        // Teardown comes first and the listener is cleared afterwards, so an observer query
        // already posted to the handler still runs but delivers nothing.
        stopWatching();

        if (listener != null) {
            listener.onSmsMessage(success, errMsg, code, eventTimestamp);
            listener = null;
        }
    }

    public void start(String smsSender) {
        assert (listener != null);

        this.addressPrefix = smsSender;
        startWatching();
    }

    private void startWatching() {
        // The receiver needs multi-SIM support and the observer a dual-SIM device; if neither
        // holds, only the timeout can end the wait, with failure.
        if (SimManager.getInstance().isMultiSimSupported()) {
            registerReceiver();
        }
        if (SimManager.getInstance().isDualSimDevice()) {
            registerObserver();
        }
        scheduleTimeout();
    }

    private void stopWatching() {
        if (SimManager.getInstance().isMultiSimSupported()) {
            unregisterReceiver2();
        }
        if (SimManager.getInstance().isDualSimDevice()) {
            unregisterObserver();
        }
        cancelTimeout();
    }

    private void registerReceiver() {
        // Guard keeps a repeated start from registering a second receiver.
        if (smsReceiver == null) {
            smsReceiver = new SmsReceiver();
            Context context = BoostApplication.getAppContext();
            IntentFilter intentFilter = new IntentFilter();
            for (int i = 0; i < SmsProviderConstants.SMS_RECEIVED_ACTIONS.length; i++) {
                intentFilter.addAction(SmsProviderConstants.SMS_RECEIVED_ACTIONS[i]);
            }
            // Highest priority for ordered SMS broadcasts; only senders holding BROADCAST_SMS can
            // deliver to this receiver.
            intentFilter.setPriority(Integer.MAX_VALUE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            context.registerReceiver(smsReceiver, intentFilter, Manifest.permission.BROADCAST_SMS, null);
        }
    }

    private void unregisterReceiver2() {
        if (smsReceiver != null) {
            Context context = BoostApplication.getAppContext();
            context.unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    private void registerObserver() {
        if (queryObserver == null) {
            queryObserver = new SmsObserver();
            queryObserver.registerContentObserver2();
        }
    }

    private void unregisterObserver() {
        if (queryObserver != null) {
            queryObserver.unregisterContentObserver2();
            queryObserver = null;
        }
    }

    private void scheduleTimeout() {
        if (timeoutTask == null) {
            timeoutTask = new TimeoutTask();
            // Posted once per wait; cancelTimeout removes it when another path reports first.
            handler.postDelayed(timeoutTask, MAX_QUERY_TIME);
        }
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Multipart PDUs are joined in order into one body, while address and timestamp
                // come from the first part.
                int slot = SimManager.getInstance().getSlotFromIntent(intent);
                SmsMessage[] messages = extractMessages(intent);
                StringBuilder body = new StringBuilder();
                for (SmsMessage message : messages) {
                    body.append(message.getMessageBody());
                }
                String bodyStr = body.toString();
                String messageAddress = messages[0].getOriginatingAddress().trim();
                long when = messages[0].getTimestampMillis();
                String characteristics = ObjectDumper.dumpBundle(intent.getExtras());

                // An unreadable slot enables data and logs the dumped intent extras, but the
                // message is still accepted below only if the slot matches.
                if (SimManager.isSlotUnknown(slot)) {
                    SimManager.getInstance().setDataEnabled(true);
                    SimManager.getInstance().logDebug(characteristics);
                }

                // Accepted only with a non-empty body, a matching sender prefix and this tracker's
                // slot; the address becomes the listener's sender argument.
                if (!TextUtils.isEmpty(bodyStr)
                        && messageAddress.startsWith(addressPrefix) && slot == simSlot) {
                    notifyListener(true, messageAddress, maskBody ? maskedBody : bodyStr, when);
                }
            } catch (NullPointerException e) {
                // A missing pdus extra, a null originating address or a null prefix ends here and
                // the broadcast is ignored.
                return;
            }
        }

        private SmsMessage[] extractMessages(Intent intent) {
            Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
            SmsMessage[] messages = new SmsMessage[pdus.length];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
            return messages;
        }
    }

    private class SmsObserver extends ContentObserver {
        public SmsObserver() {
            super(handler);
        }

        private SmsInfo queryMessage() {
            Cursor cursor = null;
            try {
                ContentResolver resolver = BoostApplication.getAppContext().getContentResolver();
                cursor = resolver.query(SmsProviderConstants.SMS_URI, buildProjection(),
                        inboxSelection, null, sortOrder);
                // moveToFirst lands on the newest inbox row because of the descending id sort.
                if (cursor != null && cursor.moveToFirst()) {
                    int id = ((Number) CursorHelper.getColumnValue(cursor, columnSpecs.get(0))).intValue();
                    int type = ((Number) CursorHelper.getColumnValue(cursor, columnSpecs.get(1))).intValue();
                    String address = (String) CursorHelper.getColumnValue(cursor, columnSpecs.get(2));
                    String body = (String) CursorHelper.getColumnValue(cursor, columnSpecs.get(3));
                    int protocol = ((Number) CursorHelper.getColumnValue(cursor, columnSpecs.get(4))).intValue();
                    Object extra = readExtra(cursor);
                    return new SmsInfo(id, type, protocol, address, body, extra);
                }
            } catch (Exception e) {
                // ignored
            } finally {
                IoUtils.closeQuietly(cursor);
            }
            // Fallback for no row, a null cursor or any exception: id and type -1, empty address
            // and body, SMS protocol, and SLOT_FIRST as extra.
            return new SmsInfo(-1, -1, protocolOrdinal, "", "", defaultValue);
        }

        private Object readExtra(Cursor cursor) {
            if (extraColumn == null) {
                return SimManager.SLOT_FIRST;
            }

            // Reference comparison: when the projection fell back to columnNames the extra column
            // was never queried, so the first slot is assumed.
            return buildProjection() == columnNames
                    ? SimManager.SLOT_FIRST : CursorHelper.getColumnValue(cursor, extraColumn);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Debounce: a change schedules a query only if more than 1000 ms of uptime passed
            // since the last scheduled one; e.g. changes at 5000, 5400 and 6100 ms schedule at
            // 5000 and 6100 only, since 5400-5000=400. Each query runs 1000 ms after its change.
            if (SystemClock.uptimeMillis() - lastChangeTime > 1000) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SmsInfo message = queryMessage();
                        // The row's extra value is mapped to a slot; a match with this tracker
                        // reports the row's code with a null sender and timestamp -1.
                        int slot = SimManager.getInstance().resolveSlot(message.extra);

                        if (slot == simSlot && message.name.startsWith(addressPrefix)) {
                            notifyListener(true, null,
                                    maskBody ? maskedBody : message.code, -1);
                        } else if (SimManager.isSlotUnknown(slot) && message.name.startsWith(addressPrefix)) {
                            SimManager.getInstance().setDataEnabled(true);
                            SimManager.getInstance().logDebug(null);
                        }
                    }
                }, 1000);
                lastChangeTime = SystemClock.uptimeMillis();
            }
        }

        private void registerContentObserver2() {
            Context context = BoostApplication.getAppContext();
            // notifyForDescendants is true, so changes on any URI under SMS_URI also trigger
            // onChange.
            context.getContentResolver().registerContentObserver(SmsProviderConstants.SMS_URI,
                    true, this);
        }

        private void unregisterContentObserver2() {
            Context context = BoostApplication.getAppContext();
            context.getContentResolver().unregisterContentObserver(this);
        }
    }

    private class TimeoutTask implements Runnable {
        @Override
        public void run() {
            // Reports failure with an empty message, null sender and timestamp -1; notifyListener
            // also unregisters the receiver and observer.
            notifyListener(false, null, "", -1);
        }
    }

    public interface Listener {
        /**
         * success is false only from the timeout; sender is null and eventTimestamp -1 on the
         * observer and timeout paths.
         */
        void onSmsMessage(boolean success, String sender, String message, long eventTimestamp);
    }
}
