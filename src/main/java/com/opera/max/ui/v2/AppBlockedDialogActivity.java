/*
 * Alerts the user when a network-blocked app is in the foreground, either with a toast or with a
 * dialog that can let the app through. The static entry points all run under the class lock.
 * showBlockedDialog and showFirstBlockedFor post toasts through a per-network BlockedDialogStore,
 * which limits how often each app id is shown. startDialog and showFirstBlocked put the app in
 * pendingApp and launch this activity, and onCreate reads it back. The static foreground flag is
 * true from onStart to onStop, and while it is set every entry point returns without acting.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.opera.max.ui.v2.dialogs.DialogActivityBase;
import com.opera.max.vpn.NetworkChangeReceiver;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ForegroundAppMonitor;
import com.drarino.safedata.R;

import java.util.Set;

public class AppBlockedDialogActivity extends DialogActivityBase implements ConnectivityMonitor.ConnectivityListener {

    private ApplicationManager.AppEntry app;
    private boolean cellular;
    /**
     * True when the launching intent passes AppFlags.shouldHandleIntent. In that case OK and
     * Cancel change no block state, touching outside may close the dialog, and connectivity
     * changes leave it open.
     */
    private boolean forced;

    private CheckBox rememberChoice;
    private TextView contentText;

    /**
     * Only setForeground writes this, and only synchronized static methods read it.
     */
    private static boolean foreground = false;

    /**
     * Handoff slot between the static launchers and onCreate. Reading it does not clear it, so any
     * later onCreate sees the same app until a launcher overwrites it.
     */
    private static ApplicationManager.AppEntry pendingApp;

    /**
     * One instance for Wi-Fi and one for cellular. Each keeps its own last-shown times keyed by
     * app id.
     */
    private static class BlockedDialogStore {
        /**
         * Holds SystemClock.elapsedRealtime stamps, so the window keeps counting through deep
         * sleep and ignores wall-clock changes. The times live only in memory.
         */
        private final SparseArray<Long> lastShown = new SparseArray<>();
        private final Context appContext;
        /**
         * Toasts are posted to the main looper, so showDialog may be called from any thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final boolean cellular;

        private static BlockedDialogStore wifiInstance;
        private static BlockedDialogStore cellularInstance;

        /**
         * Every caller in this class holds the AppBlockedDialogActivity class lock around this
         * lazy creation. The first context passed wins, and only its application context is kept.
         */
        private static BlockedDialogStore getInstance(Context context, boolean cellular) {
            if (cellular && cellularInstance == null)
                cellularInstance = new BlockedDialogStore(context, true);

            if (!cellular && wifiInstance == null)
                wifiInstance = new BlockedDialogStore(context, false);

            return cellular ? cellularInstance : wifiInstance;
        }

        private BlockedDialogStore(Context context, boolean cellular) {
            appContext = context.getApplicationContext();
            this.cellular = cellular;
        }

        /**
         * Keeps the app blocked on this network for good, restarts its 12 hour quiet period and marks it blocked
         * for the session.
         */
        public void suppressApp(ApplicationManager.AppEntry app) {
            app.markPersistent(cellular);
            lastShown.put(app.getId(), elapsedRealtime());
            app.setSessionBlocked(true, cellular);
        }

        /**
         * An app with no record is always shown. Otherwise it is shown once 12 hours have passed:
         * a stamp of 1,000 ms allows showing again from 1,000 + 43,200,000 = 43,201,000 ms.
         */
        public boolean shouldShow(ApplicationManager.AppEntry app) {
            Long lastShown = this.lastShown.get(app.getId());
            return lastShown != null ? elapsedRealtime() >= (lastShown + DateUtils.HOUR_IN_MILLIS * 12) : true;
        }

        private long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }

        /**
         * When first is true, the toast still appears, but neither the timestamp nor the session
         * block is recorded. The next showBlockedDialog for that app is therefore not throttled.
         */
        public void showDialog(final ApplicationManager.AppEntry app, boolean first) {
            if (!first)
                lastShown.put(app.getId(), elapsedRealtime());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main thread, so the message is built at that point and not
                    // at the call.
                    UiUtils.showTextToast(appContext,
                            buildMessage(appContext, app, cellular),
                            TextView.BufferType.SPANNABLE,
                            getIconSize(appContext.getResources()), 3000);
                }
            });

            if (!first)
                app.setSessionBlocked(true, cellular);
        }
    }

    /**
     * Precondition: the app is already blocked on this network, which is checked only when
     * assertions are enabled. The throttle is tested before the foreground check, so the
     * foreground check is skipped for apps shown recently.
     */
    public static synchronized void showBlockedDialog(Context context, ApplicationManager.AppEntry app, ForegroundAppMonitor.ForegroundAppCheck foregroundAppCheck, boolean cellular) {

        assert app.isBlocked(cellular);

        if (foreground)
            return;

        BlockedDialogStore store = BlockedDialogStore.getInstance(context, cellular);

        if (store.shouldShow(app) && foregroundAppCheck.isForeground(app.getId())) {
            store.showDialog(app, false);
        }
    }

    /**
     * Precondition is the reverse of showBlockedDialog: the app is not yet blocked here. Any
     * earlier pendingApp is overwritten, and the network reaches onCreate through the
     * "cellular.network" extra.
     */
    public static synchronized void startDialog(Context context, ApplicationManager.AppEntry app, ForegroundAppMonitor.ForegroundAppCheck foregroundAppCheck, boolean cellular) {
        assert !app.isBlocked(cellular);

        if (foreground)
            return;

        if (foregroundAppCheck.isForeground(app.getId())) {
            pendingApp = app;
            Intent intent = new Intent(context, AppBlockedDialogActivity.class);
            // Starting an activity from a context that may not be an activity requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cellular.network", cellular);

            try {
                context.startActivity(intent);
            } catch (Throwable t) {
                // Launch failures are ignored.
            }
        }
    }

    /**
     * Shows whichever app the set's iterator returns first. No network extra is added, so onCreate
     * falls back to cellular. The intent is passed through AppFlags.handleIntent, which onCreate
     * then tests to set forced.
     */
    public static synchronized void showFirstBlocked(Context context) {
        if (foreground)
            return;

        Set<ApplicationManager.AppEntry> blocked = ApplicationManager.getInstance(context).getPackagesByFlags(3);
        if (blocked.isEmpty())
            return;

        pendingApp = blocked.iterator().next();

        Intent intent = new Intent(context, AppBlockedDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppFlags.handleIntent(intent);
        context.startActivity(intent);
    }

    /**
     * Passes first as true, so the toast leaves no throttle stamp and no session block.
     */
    public static synchronized void showFirstBlockedFor(Context context, boolean cellular) {
        if (foreground)
            return;

        Set<ApplicationManager.AppEntry> blocked = ApplicationManager.getInstance(context).getPackagesByFlags(3);
        if (blocked.isEmpty())
            return;

        BlockedDialogStore.getInstance(context, cellular)
                .showDialog(blocked.iterator().next(), true);
    }

    /**
     * Reads pendingApp under the class lock, so onCreate sees the value the static launchers
     * wrote.
     */
    private static synchronized ApplicationManager.AppEntry updateTitle() {
        return pendingApp;
    }

    private static synchronized void setForeground(boolean foreground) {
        AppBlockedDialogActivity.foreground = foreground;
    }

    private static int getIconSize(Resources res) {
        return res.getDimensionPixelSize(R.dimen.v2_app_blocked_dialog_app_icon_size);
    }

    /**
     * Picks the cellular or Wi-Fi text. If that text contains the %1$s token, the token's range is
     * handed to UiUtils.decorateCountSpan; for example, a token at index 10 covers 10 to 14. Text
     * without the token is returned unchanged.
     */
    private static CharSequence buildMessage(Context context, ApplicationManager.AppEntry app, boolean cellular) {
        String format = context.getString(cellular
                ? R.string.v2_dialog_app_blocked_dialog_content
                : R.string.v2_dialog_app_blocked_wifi_dialog_content);

        CharSequence content = format;

        final String token = "%1$s";
        int dataUseStart = format.indexOf(token);

        if (dataUseStart >= 0) {
            content = UiUtils.decorateCountSpan(context, app, content, dataUseStart, token.length(),
                    getIconSize(context.getResources()));
        }

        return content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no pending app there is nothing to show, so the activity closes before any setup.
        app = updateTitle();
        if (app == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        forced = AppFlags.shouldHandleIntent(intent);
        // Defaults to cellular when the extra is missing, as with showFirstBlocked.
        cellular = intent.getBooleanExtra("cellular.network", true);

        setTitle(getString(R.string.v2_app_name));
        setOkText(getString(R.string.v2_allow));
        setCancelText(getString(R.string.v2_dialog_app_blocked_dialog_button_left_text));

        contentText.setText(buildMessage(this, app, cellular), TextView.BufferType.SPANNABLE);
        final int iconSize = getIconSize(getResources());
        UiUtils.adjustLineSpacing(contentText, iconSize);

        // A dialog that is not forced can only be closed with a button.
        if (!forced) {
            setFinishOnTouchOutside(false);
        }

        // The early return above comes before this line, so an activity closed for lack of an app
        // never registers. onDestroy removes the listener.
        ConnectivityMonitor.getInstance((Context) this).addListener((ConnectivityMonitor.ConnectivityListener) this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        View contentView = inflater.inflate(R.layout.v2_dialog_app_blocked,
                parent, false);

        contentText = (TextView) contentView.findViewById(R.id.v2_app_blocked_content_text);
        rememberChoice = (CheckBox) contentView.findViewById(R.id.v2_app_blocked_remember_user_choice_checkbox);
        return contentView;
    }

    @Override
    protected void onOK() {
        // With remember checked, OK lifts the block on this network for good; otherwise it lifts
        // it only for the session.
        if (!forced) {
            if (rememberChoice.isChecked()) {
                app.setBlocked(false, cellular);
            } else {
                app.setSessionBlocked(false, cellular);
            }
        }

        super.onOK();
    }

    @Override
    protected void onCancel() {

        // With remember checked, Cancel blocks the app permanently and restarts its 12 hour quiet
        // period; otherwise it blocks the app for the session only.
        if (!forced) {
            if (rememberChoice.isChecked()) {
                // Store access is guarded by the class lock everywhere else, so this call takes it
                // too.
                synchronized (AppBlockedDialogActivity.class) {
                    BlockedDialogStore.getInstance(this, cellular).suppressApp(app);
                }
            } else {
                app.setSessionBlocked(true, cellular);
            }
        }

        super.onCancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The static entry points stay silent while the dialog is visible.
        setForeground(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setForeground(false);
    }

    @Override
    protected void onDestroy() {
        ConnectivityMonitor.getInstance((Context) this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing animation is suppressed.
        UiUtils.disableTransition(this);
    }

    @Override
    public void onConnectivityChanged(NetworkInfo info) {
        // Closes when connectivity is lost, or when NetworkChangeReceiver.isConnectedType no
        // longer matches this dialog's network, unless forced.
        if ((info == null || this.cellular != NetworkChangeReceiver.isConnectedType(info.getType())) && !forced)
            finish();
    }
}
