/*
 * Runs a boost button with a dial gauge and two message lines, and leaves the boost action itself
 * to subclasses. A boost starts from a click, once the press animation ends, or from boost(delay);
 * both set the boosting flag that each later step checks again. startBoost may stop to show a
 * connection-blocking dialog and mark a pending boost for the next SHOW. Otherwise it shrinks the
 * button, sweeps the needle down to zero if needed and then up to full, and calls doBoost. HIDE or
 * stopBoost clears the flag, so any queued callback finds it false and does nothing.
 */
package com.opera.max.ui.v2.boost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.max.ads.AdManager;
import com.opera.max.statistics.BoostEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VisibilityContract;
import com.opera.max.ui.v2.boost.components.BoostDialView;
import com.opera.max.ui.v2.boost.components.ElasticImageButton;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.AdBlockBoostButtonArea;
import com.opera.max.util.SystemUtil;
import com.opera.max.util.ViewUtils;
import com.opera.max.web.ConnectionBlocker;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnUtils;
import com.drarino.safedata.R;

public abstract class BoostButtonArea extends FrameLayout implements VisibilityContract {
    protected ElasticImageButton boostButton;
    protected BoostDialView gauge;
    protected TextView primaryMessageView;
    protected TextView secondaryMessageView;

    /**
     * visible follows the last SHOW or HIDE event; pendingBoost marks a boost that the blocking
     * dialog deferred, to be resumed on the next SHOW.
     */
    private boolean visible;
    protected boolean animateButton = true;
    private boolean boosting;
    private boolean pendingBoost;

    /**
     * Posted by boost(delay) for a positive delay; boosting is checked again because stopBoost may
     * have run during the wait.
     */
    private final Runnable delayedBoostTask = new Runnable() {
        @Override
        public void run() {
            if (boosting) {
                startBoost();
            }
        }
    };

    public BoostButtonArea(Context context) {
        super(context);
        init();
    }

    public BoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoostButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public BoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void boost() {
        this.boost(0);
    }

    /**
     * Ignored while a boost is already running, so repeated calls do not stack animations; a delay
     * of zero or less starts at once.
     */
    public void boost(long delay) {
        if (!boosting) {
            boosting = true;
            boostAfterDelay(delay);
        }
    }

    protected boolean needRequestAdBeforeBoost() {
        return true;
    }

    /**
     * Returns true only when it has shown the blocking dialog, which makes startBoost defer. The
     * user-disconnected setting is cleared and VpnStateManager.allowAll runs on every call, before
     * any check. It returns false when the mask is zero, when SystemUtil.hasFlags finds flag 4 in
     * it, or when the host activity is not a VpnUtils.VpnPermissionActivity, which the dialog
     * needs.
     */
    private boolean checkVpnAndConnect() {
        Context context = getContext();

        AppSettings.setDisconnectedByUser(context, false);
        VpnStateManager.allowAll();

        ConnectionBlocker connectionBlocker = ConnectionBlocker.getInstance(context);
        int blockMask = connectionBlocker.getBlockMask();
        if (blockMask == 0) {
            return false;
        }

        if (SystemUtil.hasFlags(blockMask, 4)) {
            return false;
        }

        Activity activity = UiUtils.getActivity(context);
        if (activity == null || !(activity instanceof VpnUtils.VpnPermissionActivity)) {
            return false;
        }

        VpnUtils.VpnPermissionActivity vpnActivity = (VpnUtils.VpnPermissionActivity) activity;
        connectionBlocker.showBlockingDialog(vpnActivity, vpnActivity, getConnectDataMode());

        return true;
    }

    private void boostAfterDelay(long delay) {
        if (delay <= 0) {
            startBoost();
        } else {
            postDelayed(delayedBoostTask, delay);
        }
    }

    /**
     * onStartBoost runs before the animations, so subclasses set their messages first; the button
     * scale-down is skipped when animateButton is false.
     */
    protected void startBoost() {
        if (checkVpnAndConnect()) {
            pendingBoost = true;
            return;
        }
        if (needRequestAdBeforeBoost()) {
            AdManager.loadAd(ViewUtils.getActivityFromView(this));
        }
        onStartBoost();
        gauge.fadeInNeedleWithDuraton(200);
        if (animateButton) {
            boostButton.animate().scaleX(0).scaleY(0).setDuration(200).start();
        }
        if (!animateNeedleToZero()) {
            animateNeedleToFull();
        }
    }

    /**
     * Duration is 10 ms per point of the current reading, e.g. progress 40 gives a 400 ms sweep,
     * and its end chains into animateNeedleToFull; returns false at zero so the caller sweeps
     * straight to full.
     */
    private boolean animateNeedleToZero() {
        int progress = gauge.getProgress();
        if (progress > 0) {
            final int animDuration = 10*progress;
            gauge.animTo(0, 0, animDuration, new BoostDialView.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    animateNeedleToFull();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Sweeps to 100 over 2000 ms and waits 200 ms more; boosting is checked before the sweep and
     * again before doBoost, so a stop at any point in between cancels the boost.
     */
    private void animateNeedleToFull() {
        if (boosting) {
            final int animDuration = 2000;
            gauge.animTo(100, 0, animDuration, new BoostDialView.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (boosting) {
                                doBoost();
                            }
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * IntroductionBoostButtonArea is tested first because it extends ExtendDataBoostButtonArea and
     * would otherwise count as a saving boost; other subclasses record no event.
     */
    protected void onButtonPressed() {
        BoostEvent.BoostType boostType = null;
        if (!(this instanceof IntroductionBoostButtonArea)) {
            if (this instanceof ExtendDataBoostButtonArea) {
                boostType = BoostEvent.BoostType.BOOST_SAVING;
            } else if (this instanceof AdBlockBoostButtonArea) {
                boostType = BoostEvent.BoostType.BOOST_AD_BLOCK;
            } else if (this instanceof ProtectWifiBoostButtonArea) {
                boostType = BoostEvent.BoostType.BOOST_WIFI;
            }
        }
        if (boostType != null) {
            BoostEvent event = new BoostEvent(boostType, BoostEvent.BoostWhere.HOME_PAGE);
            DrarinoStatsReporter.getInstance().recordEvent(event);
        }
    }

    protected void onStartBoost() {
    }

    /**
     * Clears the launch_context tag that subclasses read when logging, so a later boost does not
     * carry an old launch context.
     */
    protected void stopBoost() {
        boosting = false;
        removeCallbacks(delayedBoostTask);
        setTag(R.id.launch_context, null);
        gauge.cancelAnimation();
    }

    protected boolean isVisible() {
        return visible;
    }

    public boolean isBoosting() {
        return boosting;
    }

    protected abstract TimelineDataMode getConnectDataMode();

    protected abstract void doBoost();

    /**
     * Runs from the superclass constructors, before the subclass's own field initializers, so
     * overrides must not rely on those fields.
     */
    protected void init() {
        addView(inflate(getContext(), R.layout.v2_boost_button, null));
        boostButton = (ElasticImageButton) findViewById(R.id.v2_boost_button);
        gauge = (BoostDialView) findViewById(R.id.v2_boost_gauge);
        primaryMessageView = (TextView) findViewById(R.id.v2_boost_message_primary);
        secondaryMessageView = (TextView) findViewById(R.id.v2_boost_message_secondary);

        boostButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only sets the flag and plays the press animation; startBoost waits for
                // the animation-end callback below. Clicks during a boost are ignored.
                if (!boosting) {
                    boosting = true;
                    boostButton.animatePress();
                    onButtonPressed();
                }
            }
        });

        boostButton.setButtonAnimatorListener(new ElasticImageButton.ButtonAnimatorListener() {
            @Override
            public void onButtonAnimationEnd() {
                if (boosting) {
                    startBoost();
                }
            }
        });
    }

    protected void setPrimaryMessage(CharSequence text) {
        primaryMessageView.setText(text);
    }

    public void setSecondaryMessage(CharSequence text) {
        secondaryMessageView.setText(text);
    }

    /**
     * SHOW hides the needle and restores the button to full size, undoing the start-of-boost
     * animation. It then resumes a deferred boost after 1000 ms, only if the connection is no
     * longer blocked.
     */
    @Override
    public void onVisibilityEvent(VisibilityAction action) {
        switch (action) {
            case SHOW:
                visible = true;
                gauge.setShowNeedle(false);
                boostButton.clearAnimation();
                boostButton.animate().cancel();
                boostButton.setScaleX(1);
                boostButton.setScaleY(1);
                if (pendingBoost) {
                    pendingBoost = false;
                    if (!ConnectionBlocker.getInstance(getContext()).isBlocked()) {
                        boost(1000);
                    }
                }
                break;
            case HIDE:
                visible = false;
                stopBoost();
                break;
        }
    }

    public int getUiUrgencyLevel() {
        return gauge.getProgress();
    }

    public void setUiUrgencyLevelChangeListener(BoostDialView.UrgencyLevelListener listener) {
        gauge.setProgressChangeListener(listener);
    }

    /**
     * INVISIBLE keeps the space of both views in the layout, so the other views do not shift when
     * the gauge is hidden.
     */
    protected void setGaugeVisiblity(boolean visibility) {
        gauge.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.v2_boost_gauge_max).setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }
}
