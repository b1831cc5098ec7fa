/*
 * Shows a confirmation dialog for an activated pass. The pass is looked up by id, first among
 * active passes and then among available ones, and the activity finishes at once if neither has
 * it. The static start method launches it in a new task with three extras: the pass id, an
 * optional auto-hide delay and a flag saying whether the pass's app is behind the dialog. If the
 * small icon is not ready, a pass-change listener stays registered until the icon can be replaced.
 * When the app is behind, the dialog offers no Open button, and finish() instead posts a toast
 * widget one second later.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.pass.Pass;
import com.opera.max.pass.PassIconSet;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.ReminderConfig;
import com.opera.max.ui.v2.ActionableToastManager;
import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppIntents;
import com.drarino.safedata.R;

public class PassActivationSuccessActivity extends BaseActivity {

    /**
     * Every extra key is prefixed with the canonical class name, so it cannot clash with extras
     * from other components.
     */
    private static final String ACTION_PREFIX = PassActivationSuccessActivity.class.getCanonicalName() + '.';
    private static final String intentExtraHideDelay = ACTION_PREFIX + "hide_delay";
    private static final String intentExtraPassId = ACTION_PREFIX + "pass_id";
    private static final String intentExtraAppBehind = ACTION_PREFIX + "app_behind";

    /**
     * Closes the dialog once the delay given to start has passed; onDestroy cancels it.
     */
    private final RepeatableTask hideTimer = new RepeatableTask() {
        @Override
        protected void execute2() {
            finish();
        }
    };

    /**
     * Registered only while the ticket icon is still loading; setListening keeps the add and
     * remove calls balanced.
     */
    private final PassActivationListener passListener = new PassActivationListener();

    private ImageView ticketView;

    /**
     * True when the caller reports that the pass's app is behind this dialog; it hides the Open
     * button and makes finish() show a toast.
     */
    private boolean appBehind;
    private Pass pass;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. Any failure to start is
     * swallowed, so the caller gets no signal.
     */
    public static void start(Context context, String passId, long hideDelay, boolean appBehind) {
        Intent intent = new Intent(context, PassActivationSuccessActivity.class);
        intent.putExtra(intentExtraPassId, passId);
        intent.putExtra(intentExtraHideDelay, hideDelay);
        intent.putExtra(intentExtraAppBehind, appBehind);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an intent both stay at their defaults, no pass is found and the activity
        // finishes.
        long hideDelay = 0;
        String passId = null;

        Intent intent = getIntent();

        if (intent != null) {
            hideDelay = intent.getLongExtra(intentExtraHideDelay, 0);
            passId = intent.getStringExtra(intentExtraPassId);
        }

        if (!StringUtils.isEmpty(passId)) {
            PassManager passManager = PassManager.getInstance(this);
            // Active passes are checked first, so an id present in both collections resolves to
            // the active pass.
            pass = passManager.getActivePasses().getPassesById().get(passId);
            if (pass == null) {
                pass = passManager.getAvailablePasses().getPassesById().get(passId);
            }
        }

        // With no pass, nothing is shown and finish() posts no toast, because it also checks pass
        // for null.
        if (pass == null) {
            finish();
        } else {
            appBehind = intent != null ? intent.getBooleanExtra(intentExtraAppBehind, false) : false;
            setContentView(R.layout.v2_pass_activation_dialog_success);
            if (!appBehind) {
                showOpenButton(pass);
            }
            ticketView = (ImageView) findViewById(R.id.v2_pass_activation_ticket);
            // A null result with the final flag false means the icon is not available yet. The
            // code then requests the image and asks again with the flag set to true.
            Drawable iconDrawable = pass.getDrawable(this, PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, false);
            if (iconDrawable == null) {
                // The listener is registered before the image is requested.
                passListener.setListening(true);
                pass.cacheImage(this);
                iconDrawable = pass.getDrawable(this, PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, true);
            }
            ticketView.setImageDrawable(iconDrawable);
            // A delay of zero or less leaves the dialog open until the user closes it or taps
            // Open.
            if (hideDelay > 0) {
                hideTimer.postDelayed2(hideDelay);
            }
        }
    }

    private void showOpenButton(Pass pass) {
        // The button appears only when the pass names exactly one app and that app has a launch
        // intent. Otherwise the button and the divider keep their layout visibility.
        if (pass != null && pass.appNames != null && pass.appNames.size() == 1) {
            final Intent launchIntent = IntentUtils.getLaunchIntent(this, pass.appNames.get(0));
            if (launchIntent != null) {
                TextView view = (TextView) findViewById(R.id.v2_open);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Launches the app and then closes the dialog so it does not stay on top.
                        v.getContext().startActivity(launchIntent);
                        finish();
                    }
                });
                view.setVisibility(View.VISIBLE);
                findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
        }
    }

    private class PassActivationListener implements PassManager.PassChangeListener {

        private boolean listening;

        @Override
        public void onPassChanged(String packageName) {
            // Only a change for one of this pass's apps refreshes the icon, and listening stops
            // after that single update.
            if (pass.matchesAppName(packageName)) {
                ticketView.setImageDrawable(pass.getDrawable(PassActivationSuccessActivity.this, PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, true));
                setListening(false);
            }
        }

        public void setListening(boolean listening) {
            if (listening && !this.listening) {
                PassManager.getInstance(PassActivationSuccessActivity.this).addListener(this);
                this.listening = true;
            } else if (!listening && this.listening) {
                PassManager.getInstance(PassActivationSuccessActivity.this).removeListener(this);
                this.listening = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters and cancels the timer so neither can reach this activity after it is
        // destroyed.
        passListener.setListening(false);
        hideTimer.cancel2();
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.disableTransition(this);
        final Context appContext = getApplicationContext();
        // The application context and the pass are captured because the toast runs one second
        // after this activity has gone.
        if (appBehind && pass != null) {
            new RepeatableTask() {
                @Override
                protected void execute2() {
                    showActivatedWidget(appContext, pass);
                }
            }.postDelayed2(1000);
        }
    }

    /**
     * All three state messages are set to the same "activated" string, so the toast reads as
     * activated whatever charge level setPass computes.
     */
    private static void showActivatedWidget(Context context, final Pass pass) {
        final Context appContext = context.getApplicationContext();
        final ActionableToastManager toastManager = ActionableToastManager.getInstance(appContext);
        String message = appContext.getString(R.string.v2_app_pass_activated);

        final SavingsPassWidget widget = new SavingsPassWidget(appContext, true);
        widget.setCustomExpiredMessage(message);
        widget.setCustomLowOnSavingsMessage(message);
        widget.setCustomFullyChargedMessage(message);
        widget.setPass(pass);
        // A pass that is not yet activated but has a duration is shown at its full duration with
        // HIGH charge, instead of its current remaining time.
        if (!pass.isActivated() && pass.hasDuration()) {
            widget.setPassWithState(pass, pass.duration, SavingsPassWidget.ChargeLevel.HIGH);
        }
        widget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap dismisses this toast only if it is still the current one, then opens the
                // home screen.
                toastManager.dismissIfCurrent(widget);
                appContext.startActivity(AppIntents.buildHomeIntent(appContext));
            }
        });
        toastManager.showToast(widget, ReminderConfig.defaultDurationMillis());
    }

}
