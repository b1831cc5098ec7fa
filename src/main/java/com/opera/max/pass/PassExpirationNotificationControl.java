/*
 * Shows alerts for app passes that are expiring soon or have expired. A pass-state listener adds
 * or removes PassNotification entries in a shared list, and refresh then walks that list. Entries
 * for expired passes that hold one of five slot ids are posted as system notifications, and the
 * first new one plays a sound. When the screen is on and unlocked, the scheduler does not take
 * over and no keyboard is up, each entry also shows a toast widget. Entries whose icon is not
 * loaded yet wait for a change to the pass's image. Receivers route notification deletes, clicks
 * and other broadcasts back into the singleton, which starts tracking after start and is torn down
 * by stop.
 */
package com.opera.max.pass;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.opera.max.pass.Pass.PassState;
import com.opera.max.pass.PassIconSet.IconSize;
import com.opera.max.pass.PassIconSet.IconValidity;
import com.opera.max.pass.PassManager.PassStateListener;
import com.opera.max.ui.v2.ActionableToastManager;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.pass.SavingsPassWidget;
import com.opera.max.util.PhoneCallMonitor;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.AppIntents;
import com.opera.max.web.ForegroundAppMonitor;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PassExpirationNotificationControl {
    // Expired-pass notifications use the ids FIRST_SLOT_ID..LAST_SLOT_ID.
    private static final int FIRST_SLOT_ID = 8;
    /**
     * Five slots, 8 through 12; an expired entry that finds none free waits unslotted until
     * cancelNotification or removeNotification frees one.
     */
    private static final int LAST_SLOT_ID = 12;
    /**
     * How long each toast widget stays up; passed to showToastWithKey.
     */
    private static final long WIDGET_DURATION_MS = 10000;
    /**
     * Retry delay for widgets while the soft keyboard is showing.
     */
    private static final long DELAYED_REFRESH_MS = 30000;

    private static PassExpirationNotificationControl instance;

    private final Context context;
    private final PassManager passManager;
    private final ActionableToastManager widgetHost;
    private final KeyguardManager keyguardManager;
    private final Vibrator vibrator;
    /**
     * Receives refreshRunnable from refresh; when whenIdle returns true, widgets are not shown in
     * that refresh.
     */
    private final PhoneCallMonitor scheduler;
    private final int ledColor;

    /**
     * Incremented only by nextId and never reset, also not by stop, so uniqueId values start at 1
     * and stay distinct.
     */
    private int nextNotificationId;
    /**
     * Holds at most one entry per pass id, as addNotification and removeNotification keep it;
     * insertion order decides which entry plays the alert.
     */
    private final List<PassNotification> notifications = new ArrayList<>();

    /**
     * Runs for every pass state change once start has registered it, and refreshes only when the
     * list actually changed.
     */
    private final PassStateListener passListener = new PassStateListener() {
        @Override
        public void onPassStateChanged(Pass pass, PassState state) {
            boolean needRefresh = false;

            // Passes that fail SuggestionFilter.isActive are ignored for every state.
            if (SuggestionFilter.isActive(pass, passManager)) {
                if (state == PassState.PASS_EXPIRED || state == PassState.PASS_EXPIRING_SOON) {
                    needRefresh = addNotification(pass, state == PassState.PASS_EXPIRED);
                } else if (state == PassState.PASS_ACTIVE) {
                    needRefresh = removeNotification(pass);
                }

                if (needRefresh) {
                    refresh();
                }
            }
        }
    };

    /**
     * Lazily creates the singleton with the application context; contexts passed later are
     * ignored.
     */
    public static synchronized PassExpirationNotificationControl getInstance(Context context) {
        if (instance == null) {
            instance = new PassExpirationNotificationControl(context);
        }
        return instance;
    }

    /**
     * Never creates the instance, so the receivers do nothing until getInstance has run.
     */
    public static synchronized PassExpirationNotificationControl peekInstance() {
        return instance;
    }

    private PassExpirationNotificationControl(Context context) {
        this.context = context.getApplicationContext();
        this.passManager = PassManager.getInstance(context);
        this.widgetHost = ActionableToastManager.getInstance(this.context);
        this.keyguardManager = (KeyguardManager)this.context.getSystemService(Context.KEYGUARD_SERVICE);
        this.vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
        this.scheduler = new PhoneCallMonitor(context);
        // The LED color is read once here and used for every posted notification.
        this.ledColor = this.context.getResources().getColor(R.color.v2_pass_expiration_notification_led);
    }

    /**
     * After stop, start must be called again for state changes to be tracked.
     */
    public void stop() {
        passManager.removeListener(passListener);
        scheduler.cancel();
        refreshTimer.cancel2();
        hideAll();
    }

    public void start() {
        passManager.addListener(passListener);
    }

    public void hideAll() {
        for (PassNotification notification : notifications) {
            notification.hide();
        }
        notifications.clear();
    }

    /**
     * Example: an entry created at PASS_EXPIRING_SOON is replaced when the pass later reaches
     * PASS_EXPIRED, so the new entry gets a slot and a sound. A repeated state for the same pass
     * returns false, and nothing refreshes.
     */
    private boolean addNotification(Pass pass, boolean expiringNow) {
        for (PassNotification notification : notifications) {
            if (notification.pass.id.equals(pass.id)) {
                if (!expiringNow || notification.isExpiring()) {
                    return false;
                }
                removeNotification(pass);
                break;
            }
        }

        PassNotification notification = new PassNotification(pass, nextId(), expiringNow);
        // Only expired entries get a slot; entries without one are never posted as system
        // notifications but can still show a widget.
        if (expiringNow) {
            assignSlot(notification);
        }

        notifications.add(notification);
        return true;
    }

    private boolean assignSlot(PassNotification notification) {
        assert notification.isExpiring();

        // The check repeats the assertion so the method also holds when assertions are disabled.
        if (notification.isExpiring()) {
            int slotId = findFreeSlot();
            // findFreeSlot returns LAST_SLOT_ID + 1 when all five slots are held, and the entry
            // then stays unslotted.
            if (slotId <= LAST_SLOT_ID) {
                notification.setSlotId(slotId);
                return true;
            }
        }
        return false;
    }

    private int nextId() {
        return ++nextNotificationId;
    }

    // Returns the lowest slot id that no notification currently holds.
    private int findFreeSlot() {
        int nextId = FIRST_SLOT_ID;
        if (notifications.size() != 0) {
            List slots = new ArrayList(notifications.size());
            for (PassNotification notification : notifications) {
                if (notification.hasSlot()) {
                    slots.add(notification.getSlotId());
                }
            }

            // Sorting is required because the scan below stops at the first gap.
            Collections.sort(slots);

            // Example: held slots 11, 8 and 9 sort to 8, 9, 11; nextId goes from 8 to 9 to 10, and
            // 11 is above 10, so 10 is returned. With all of 8 to 12 held it returns 13.
            for (int i = 0; i < slots.size(); i += 1) {
                int slotId = ((Integer)slots.get(i)).intValue();
                if (nextId < slotId) {
                    break;
                }
                nextId = slotId + 1;
            }
        }
        return nextId;
    }

    private boolean removeNotification(Pass pass) {
        boolean found = false;

        // The iterator allows the matching entry to be removed while walking the list.
        for (Iterator it = notifications.iterator(); it.hasNext();) {
            PassNotification notification = (PassNotification)it.next();
            if (notification.pass.id.equals(pass.id)) {
                notification.hide();
                it.remove();
                found = true;
                break;
            }
        }

        if (found) {
            // The freed slot, if any, goes to a waiting expired entry; callers refresh when this
            // returns true, which posts it.
            assignSlots();
        }

        return found;
    }

    /**
     * Handed to the scheduler so it can run refresh later.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    private class DelayedRefreshTask extends RepeatableTask {
        @Override
        protected void execute2() {
            refresh();
        }
    }

    /**
     * Reruns refresh after DELAYED_REFRESH_MS while the keyboard blocks widgets; stop cancels it.
     */
    private final DelayedRefreshTask refreshTimer = new DelayedRefreshTask();

    /**
     * Posting notifications and the alert happen on every call regardless of screen state; only
     * the toast widgets depend on canNotify, the scheduler and the keyboard.
     */
    private void refresh() {
        updateExpired();
        alertOnce();

        if (canNotify() && !scheduler.whenIdle(refreshRunnable)) {
            if (UiUtils.isKeyboardShown(context)) {
                // While the keyboard is up, widgets wait and the whole refresh runs again after 30
                // seconds.
                refreshTimer.postDelayed2(DELAYED_REFRESH_MS);
            } else {
                showWidgets();
            }
        }
    }

    /**
     * Requires the screen to be on and the keyguard not to restrict input.
     */
    private boolean canNotify() {
        return ForegroundAppMonitor.getInstance(context).isScreenOn2() &&
                !keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Each entry is posted at most once, because prepareTinyIcon refuses entries already posted.
     */
    private void updateExpired() {
        for (PassNotification notification : notifications) {
            if (notification.prepareTinyIcon()) {
                notification.postNotification();
            }
        }
    }

    // Plays the alert for the first pending notification only.
    private void alertOnce() {
        boolean alerted = false;
        // Later entries with a pending sound have their flag cleared silently, so a batch of
        // expirations alerts once and later refreshes do not replay them.
        for (PassNotification notification : notifications) {
            if (notification.shouldPlaySound()) {
                if (!alerted) {
                    notification.playAlert();
                    alerted = true;
                }
                notification.setPlaySound(false);
            }
        }
    }

    /**
     * Reached through the delete intent of the notification in that slot. releaseIntents marks the
     * entry dismissed first, so hide then only clears its widget and observer.
     */
    private void cancelNotification(int slotId) {
        for (PassNotification notification : notifications) {
            if (notification.getSlotId() == slotId) {
                notification.releaseIntents();
                notification.hide();
                // Removing inside the loop is followed at once by break, so iteration does not
                // continue over the changed list.
                notifications.remove(notification);
                break;
            }
        }
        // Example: with slots 8 to 12 taken and a sixth expired entry waiting, deleting slot 10
        // hands 10 to that entry, and refresh posts it.
        if (assignSlots()) {
            refresh();
        }
    }

    /**
     * A click on any posted notification hides every entry and opens the screen built by
     * AppIntents.buildHomeIntent.
     */
    private void onNotificationClicked(int slotId) {
        hideAll();
        openPassesScreen();
    }

    /**
     * Returns true if at least one waiting expired entry received a slot.
     */
    private boolean assignSlots() {
        boolean result = false;
        for (PassNotification notification : notifications) {
            if (!notification.hasSlot() && notification.isExpiring()) {
                result |= assignSlot(notification);
            }
        }
        return result;
    }

    /**
     * Each widget is shown at most once per entry, because prepareSmallIcon refuses entries
     * already shown.
     */
    private void showWidgets() {
        for (PassNotification notification : notifications) {
            if (notification.prepareSmallIcon()) {
                notification.showWidget();
            }
        }
    }

    private void openPassesScreen() {
        Intent intent = AppIntents.buildHomeIntent(context);
        context.startActivity(intent);
    }

    private void openPassPage() {
        hideAll();
        openPassesScreen();
    }

    /**
     * One pass's alert state. slotId 0 means no notification slot, posted and dismissed track the
     * system notification, shown tracks the toast, and uniqueId keys the toast.
     */
    private class PassNotification {
        public final Pass pass;
        private final boolean expiring;
        private boolean playSound;
        private boolean shown;
        private boolean posted;
        private boolean dismissed;

        private PendingIntent contentIntent;
        private PendingIntent deleteIntent;
        private final int uniqueId;
        private int slotId;

        /**
         * Registered while an icon is missing; a change for a matching app name unregisters it and
         * triggers refresh, which retries the icon.
         */
        private class PassChangeObserver implements PassManager.PassChangeListener {
            private boolean registered;

            @Override
            public void onPassChanged(String appName) {
                if (pass.matchesAppName(appName)) {
                    setRegistered(false);
                    refresh();
                }
            }

            /**
             * The registered flag keeps the observer from being added or removed twice.
             */
            public void setRegistered(boolean registered) {
                if (registered && !this.registered) {
                    passManager.addListener(this);
                    this.registered = true;
                } else if (!registered && this.registered) {
                    passManager.removeListener(this);
                    this.registered = false;
                }
            }
        }

        private final PassChangeObserver changeObserver = new PassChangeObserver();

        public PassNotification(Pass pass, int uniqueId, boolean expiring) {
            this.pass = pass;
            this.uniqueId = uniqueId;
            this.expiring = expiring;
            // Only expired entries start with a pending sound.
            this.playSound = expiring;
        }

        public void setSlotId(int slotId) {
            // The slot is written once; later calls keep the first value.
            assert this.slotId == 0;
            if (this.slotId == 0) {
                this.slotId = slotId;
            }
        }

        public boolean hasSlot() {
            return slotId > 0;
        }

        public int getSlotId() {
            return slotId;
        }

        public boolean isExpiring() {
            return expiring;
        }

        public void registerListener() {
            changeObserver.setRegistered(true);
            pass.cacheImage(context);
        }

        // Returns false and waits for the icon to be loaded when it is not available yet.
        public boolean prepareTinyIcon() {
            boolean prepared = false;
            // Entries without a slot, already posted or not expired are never prepared.
            if (slotId > 0 && !posted && expiring) {
                prepared = true;
            }

            if (prepared) {
                if (pass.getDrawable(context, IconSize.TINY, IconValidity.EXPIRED, false) == null) {
                    registerListener();
                    prepared = false;
                }
            }

            return prepared;
        }

        /**
         * Prepared only for entries whose widget has not been shown, and only once the small
         * expired icon is loaded; otherwise it registers for image changes like prepareTinyIcon.
         */
        public boolean prepareSmallIcon() {
            boolean prepared = false;
            if (!shown) {
                prepared = true;
            }

            if (prepared) {
                if (pass.getDrawable(context, IconSize.SMALL, IconValidity.EXPIRED, false) == null) {
                    registerListener();
                    prepared = false;
                }
            }

            return prepared;
        }

        /**
         * The system notification is cancelled at most once, guarded by posted and dismissed.
         */
        public void hide() {
            dismissNotification();
            updateWidgetState();
            changeObserver.setRegistered(false);
        }

        public void showWidget() {
            SavingsPassWidget widget = new SavingsPassWidget(context);

            // Expired entries get the expired see-passes text and others the expiring one; the
            // same text replaces all three custom messages.
            int messageId = expiring ?
                    R.string.v2_app_passes_app_pass_expired_see_passes :
                    R.string.v2_app_passes_app_pass_expiring_see_passes;

            widget.setCustomExpiredMessage(messageId);
            widget.setCustomLowOnSavingsMessage(messageId);
            widget.setCustomFullyChargedMessage(messageId);

            widget.setPass(pass);

            // If the entry is expired but pass.getState still reports another state, the widget is
            // forced to show zero charge.
            if (expiring && pass.getState() != PassState.PASS_EXPIRED) {
                widget.setPassWithState(pass, 0, SavingsPassWidget.ChargeLevel.OUT_OF_CHARGE);
            }

            widget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsTracker.logUiActionWithParams(context,
                            StatisticsTracker.EventName.RENEWAL_TOAST_CLICKED,
                            PassAnalyticsHelper.createPassInfo(pass),
                            null);
                    openPassPage();
                }
            });

            // Passes expired by the data cap get the data-cap title, the same one the system
            // notification uses.
            if (pass.isExpiredByDataCap()) {
                widget.setCustomTitle(context.getResources()
                        .getString(R.string.v2_app_passes_app_pass_expired_datacap_notification_title, pass.name));
            }

            // Key 1 with uniqueId is what updateWidgetState later uses to dismiss this toast.
            widgetHost.showToastWithKey(widget, WIDGET_DURATION_MS,
                    1, uniqueId);

            shown = true;
        }

        public boolean shouldPlaySound() {
            return playSound;
        }

        public void playAlert() {
            // Plays the default notification sound and a 100 ms vibration, each skipped when there
            // is no ringtone or no vibrator.
            if (playSound) {
                Ringtone sound = RingtoneManager.getRingtone(context,
                        Settings.System.DEFAULT_NOTIFICATION_URI);
                if (sound != null) {
                    sound.play();
                }
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(100);
                }
            }
        }

        public void setPlaySound(boolean playSound) {
            this.playSound = playSound;
        }

        /**
         * The notification id is slotId, so dismissNotification cancels it with the same id.
         */
        public void postNotification() {
            RemoteViews content = new RemoteViews(context.getPackageName(),
                    R.layout.v2_notification_pass_expired);

            int titleId = pass.isExpiredByDataCap() ?
                    R.string.v2_app_passes_app_pass_expired_datacap_notification_title :
                    R.string.v2_app_passes_app_pass_expired_notification_title;
            String title = context.getResources().getString(titleId, pass.name);

            content.setTextViewText(R.id.v2_notification_pass_expired_title, title);

            content.setTextViewText(R.id.v2_notification_pass_expired_message, context.getString(
                    R.string.v2_app_passes_app_pass_expired_notification_message));

            // Drawn at the size from the dimension resources; updateExpired calls this only after
            // prepareTinyIcon found the tiny drawable.
            content.setImageViewBitmap(R.id.v2_notification_pass_expired_icon,
                    drawableToBitmap(pass.getDrawable(context,
                                    IconSize.TINY, IconValidity.EXPIRED, true),
                            context.getResources().getDimensionPixelSize(R.dimen.v2_app_pass_notification_pass_icon_width),
                            context.getResources().getDimensionPixelSize(R.dimen.v2_app_pass_notification_pass_icon_height)));

            Notification notification;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setSmallIcon(R.drawable.v2_sb_passes_disabled);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setAutoCancel(true);
            builder.setContent(content);
            // Both intents are created once per entry and reused until cancelIntents clears them.
            builder.setContentIntent(createClickIntent());
            builder.setDeleteIntent(createDeleteIntent());
            builder.setTicker(title);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setCategory(NotificationCompat.CATEGORY_STATUS);
            // The LED blinks 100 ms on and 1000 ms off in the resource color.
            builder.setLights(ledColor, 100, 1000);
            notification = builder.build();

            NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.notify(slotId, notification);

            posted = true;
        }

        /**
         * Cancels only the pending intents, leaves the system notification alone, and marks the
         * entry dismissed.
         */
        public void releaseIntents() {
            if (posted && !dismissed) {
                cancelIntents();
                dismissed = true;
            }
        }

        private Bitmap drawableToBitmap(Drawable image, int width, int height) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new drawable from the shared constant state is bounded and drawn, so the bounds of
            // the cached drawable stay unchanged.
            image = image.getConstantState().newDrawable();
            image.setBounds(0, 0, width, height);
            image.draw(canvas);
            return bitmap;
        }

        private PendingIntent createDeleteIntent() {
            if (deleteIntent == null) {
                Intent intent = new Intent(context, NotificationReceiver.class);
                // The slot id suffix makes each slot's action distinct, so PendingIntents with
                // request code 0 do not collide across slots; NotificationReceiver parses the
                // suffix back.
                intent.setAction(NotificationReceiver.ACTION_CANCEL + Integer.toString(slotId));
                deleteIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            }
            return deleteIntent;
        }

        private PendingIntent createClickIntent() {
            if (contentIntent == null) {
                Intent intent = new Intent(context, NotificationReceiver.class);
                intent.setAction(NotificationReceiver.ACTION_CLICKED + Integer.toString(slotId));
                contentIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            }
            return contentIntent;
        }

        private void cancelIntents() {
            if (deleteIntent != null) {
                deleteIntent.cancel();
                deleteIntent = null;
            }
            if (contentIntent != null) {
                contentIntent.cancel();
                contentIntent = null;
            }
        }

        private void updateWidgetState() {
            if (shown) {
                // Expired entries call dismissByKey and others dismissFirstByKey, both with the
                // key used when shown.
                if (expiring) {
                    widgetHost.dismissByKey(1, uniqueId);
                } else {
                    widgetHost.dismissFirstByKey(1, uniqueId);
                }
            }
        }

        private void dismissNotification() {
            if (posted && !dismissed) {
                NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                notifManager.cancel(slotId);
                cancelIntents();
                dismissed = true;
            }
        }
    }

    /**
     * Actions are a prefix plus the slot id; a suffix that is not positive or fails to parse, or a
     * missing singleton, makes the broadcast do nothing.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        private static final String ACTION_CANCEL = "com.opera.max.notification_cancel_";
        private static final String ACTION_CLICKED = "com.opera.max.notification_clicked_";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.startsWith(ACTION_CANCEL)) {
                    int slot = parseId(action, ACTION_CANCEL);
                    if (slot > 0) {
                        PassExpirationNotificationControl instance = PassExpirationNotificationControl.peekInstance();
                        if (instance != null) {
                            instance.cancelNotification(slot);
                        }
                    }
                } else if (action.startsWith(ACTION_CLICKED)) {
                    int slot = parseId(action, ACTION_CLICKED);
                    if (slot > 0) {
                        PassExpirationNotificationControl instance = PassExpirationNotificationControl.peekInstance();
                        if (instance != null) {
                            instance.onNotificationClicked(slot);
                        }
                    }
                }
            }
        }

        private int parseId(String action, String prefix) {
            int id = 0;
            try {
                // A non-numeric suffix leaves id at 0, which the callers reject.
                id = Integer.valueOf(action.substring(prefix.length())).intValue();
            } catch (NumberFormatException e) {
            }
            return id;
        }
    }

    /**
     * Any broadcast it receives reruns refresh, which may now show widgets held back earlier by
     * the screen, lock or keyboard.
     */
    public static class UserPresenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PassExpirationNotificationControl instance = PassExpirationNotificationControl.peekInstance();
            if (instance != null) {
                instance.refresh();
            }
        }
    }
}
