/*
 * Builds an app detail card: a summary card fed by a timeline binder, a row of toggle buttons that
 * block or allow an app's mobile, Wi-Fi, background and savings traffic, a pacing info card and a
 * background-usage alert. The host fills the shared fields app, shortSpan and timelineMode through
 * setAppId, setTimeSpan and initDataMode, and the alert can only appear once all three permit it.
 * onFinishInflate registers listeners with the application manager, whitelist and settings, and
 * only the REMOVE visibility event unregisters them. SHOW and HIDE attach and detach the summary
 * card and the background-usage listener. The time an alert was dismissed or acted on is kept per
 * app id in private shared preferences, so the alert stays quiet for a delay afterwards.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.opera.max.counters.ListenerHub;
import com.opera.max.ui.v2.cards.CardDataBinder;
import com.opera.max.ui.v2.cards.PacingInfoCard;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.custom.UnderlineImageView;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppBlockManager;
import com.opera.max.web.AppWhitelist;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.ExemptUidSet;
import com.opera.max.web.IconCache;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.TimeManager;
import com.opera.max.web.UsageAccess;
import com.drarino.safedata.R;

import java.util.HashMap;
import java.util.Map;

public class AppDetailsCard2 extends LinearLayout implements VisibilityContract {
    /**
     * Null until initDataMode runs; while null, getBadAppUsage returns -1, updateUsageAlert does
     * nothing and the background button shows its Wi-Fi variant.
     */
    private TimelineDataMode timelineMode;

    private SummaryCard summaryCard;
    private CardDataBinder cardTimeline;
    private UnderlineImageView mobileButton;
    private UnderlineImageView wifiButton;
    private UnderlineImageView savingsButton;
    private UnderlineImageView backgroundButton;
    private ApplicationManager.AppEntry app;
    /**
     * Last toast shown, cancelled before the next one so rapid taps replace the message instead of
     * queuing several.
     */
    private Toast toast;
    private View actionButtons;
    private BgUsageAlertCard usageAlertCard;
    /**
     * Maps the decimal string of an app id to the epoch millis of the last ignore or block on its
     * alert.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private PacingInfoCard pacingInfoCard;
    /**
     * True when the last time range passed to setTimeSpan was at most one day; the usage alert is
     * only evaluated for such spans.
     */
    private boolean shortSpan;
    /**
     * Usage value the alert was last drawn for, with -1 meaning no alert; updateUsageAlert
     * compares against it to skip redundant redraws.
     */
    private long lastBadUsage = -1;
    /**
     * Tracks whether alertListener is registered, so start and stop can each be called repeatedly
     * without adding or removing it twice.
     */
    private boolean backgroundMonitoring;

    /**
     * Fires on network or package changes reported by the application manager and repaints the
     * block icons.
     */
    private final ListenerHub.Listener packageListener = new ListenerHub.Listener() {
        @Override
        public void onEvent() {
            updateActionButtons();
        }
    };

    /**
     * Exempt-set changes affect the savings state, and updateSavingsButton also refreshes the
     * pacing card.
     */
    private final ExemptUidSet.Listener stateListener = new ExemptUidSet.Listener() {
        @Override
        public void onChanged() {
            updateSavingsButton();
        }
    };

    private final AppWhitelist.WhitelistListener whitelistListener = new AppWhitelist.WhitelistListener() {
        @Override
        public void onChanged() {
            updatePacingInfo();
        }
    };

    /**
     * Events that still arrive after stopBackgroundMonitoring cleared the flag are ignored.
     */
    private BackgroundUsageMonitor.AlertListener alertListener = new BackgroundUsageMonitor.AlertListener() {
        @Override
        public void onChanged() {
            if (backgroundMonitoring) {
                updateUsageAlert(getBadAppUsage());
            }
        }
    };

    /**
     * Only the setting whose name matches pacingSuppressedInfoCardIds triggers a pacing refresh;
     * all other changes fall through to the no-op base.
     */
    private final Settings2.NoOpListener settingsListener = new Settings2.NoOpListener() {
        @Override
        public void onStringChanged(String name) {
            if (Settings2.getExistingInstance().pacingSuppressedInfoCardIds.matches(name))
                updatePacingInfo();
        }
    };

    public AppDetailsCard2(Context context) {
        super(context);
    }

    public AppDetailsCard2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppDetailsCard2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Preferences are opened before setupUsageAlert, because its callbacks write alert times
        // through prefsEditor.
        prefs = getContext().getSharedPreferences("com.opera.max.app.detail.bg.alert",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        summaryCard = (SummaryCard) findViewById(R.id.v2_card_summary);

        cardTimeline = new CardDataBinder();

        actionButtons = findViewById(R.id.v2_action_buttons);

        setupUsageAlert();

        mobileButton = (UnderlineImageView) findViewById(R.id.v2_action_buttons_mobile);
        wifiButton = (UnderlineImageView) findViewById(R.id.v2_action_buttons_wifi);
        // When UiUtils.isNetworkConnected reports false, the mobile button and its spacer are
        // removed and the Wi-Fi button gets the start-edge background so it leads the row. This
        // check runs once at inflation, while updateActionButtons repeats it for the underlines.
        if (!UiUtils.isNetworkConnected(getContext())) {
            mobileButton.setVisibility(GONE);
            findViewById(R.id.v2_action_buttons_mobile_spacing).setVisibility(View.GONE);
            wifiButton.setBackgroundResource(R.drawable.v2_card_background_start);
        } else {
            mobileButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A true result from showOrNotify means the usage-access dialog handled the
                    // tap, so the block state only changes when it returns false.
                    if (!UsageAccessDialog.showOrNotify(getContext(), UsageAccessDialog.LaunchContext.APP_BLOCKING)) {
                        if (app == null)
                            return;

                        // The true argument selects the mobile flag; the tap inverts it and logs
                        // the matching event.
                        if (app.isBlocked(true)) {
                            app.setBlocked(false, true);
                            showToast(getContext().getString(R.string.v2_enabled_mobile_data_access_for_app, app.getLabel()));
                            reportAppAction(StatisticsTracker.EventName.APPLICATION_UNBLOCKED_MOBILE);
                        } else {
                            app.setBlocked(true, true);
                            showToast(getContext().getString(R.string.v2_disabled_mobile_data_access_for_app, app.getLabel()));
                            reportAppAction(StatisticsTracker.EventName.APPLICATION_BLOCKED_MOBILE_VIA_APP_DETAILS);
                        }
                        HintManager.HintType.AppMobileBlocking.hide(getContext());
                    }
                }
            });
        }

        backgroundButton = (UnderlineImageView) findViewById(R.id.v2_action_buttons_background);
        backgroundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UsageAccessDialog.showOrNotify(getContext(), UsageAccessDialog.LaunchContext.APP_BLOCKING)) {
                    if (app == null)
                        return;

                    // Background counts as blocked only when both the true and false flags are
                    // set; a mixed state is treated as unblocked, so a tap on it sets both flags
                    // to blocked.
                    if (app.isBackgroundBlocked(true) && app.isBackgroundBlocked(false)) {
                        app.setBackgroundBlocked(false, true);
                        app.setBackgroundBlocked(false, false);
                        showToast(getContext().getString(R.string.v2_enabled_background_data_for_app, app.getLabel()));
                        reportAppAction(StatisticsTracker.EventName.APPLICATION_UNBLOCKED_BACKGROUND);
                    } else {
                        app.setBackgroundBlocked(true, true);
                        app.setBackgroundBlocked(true, false);
                        showToast(getContext().getString(R.string.v2_disabled_background_data_for_app, app.getLabel()));
                        reportAppAction(StatisticsTracker.EventName.APPLICATION_BLOCKED_BACKGROUND_VIA_APP_DETAILS);
                    }
                    HintManager.HintType.AppBackgroundBlocking.hide(getContext());
                }
            }
        });

        wifiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UsageAccessDialog.showOrNotify(getContext(), UsageAccessDialog.LaunchContext.APP_BLOCKING)) {
                    if (app == null)
                        return;

                    // The false argument selects the Wi-Fi flag, mirroring the mobile handler.
                    if (app.isBlocked(false)) {
                        app.setBlocked(false, false);
                        showToast(getContext().getString(R.string.v2_enabled_wifi_data_access_for_app, app.getLabel()));
                        reportAppAction(StatisticsTracker.EventName.APPLICATION_UNBLOCKED_WIFI);
                    } else {
                        app.setBlocked(true, false);
                        showToast(getContext().getString(R.string.v2_disabled_wifi_data_access_for_app, app.getLabel()));
                        reportAppAction(StatisticsTracker.EventName.APPLICATION_BLOCKED_WIFI_VIA_APP_DETAILS);
                    }
                    HintManager.HintType.AppWifiBlocking.hide(getContext());
                }
            }
        });

        savingsButton = (UnderlineImageView) findViewById(R.id.v2_action_buttons_savings);

        savingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other three buttons, the savings toggle does not go through the
                // usage-access dialog.
                if (app != null) {
                    if (app.isSavingsBlocked()) {
                        app.setSavingsBlocked(false);
                        // Re-enabling savings for an app that isYoutubeExempt reports shows a long
                        // compatibility warning instead of the usual confirmation.
                        if (AppWhitelist.isYoutubeExempt(app)) {
                            showToast(getContext().getString(R.string.v2_media_savings_compatibility_warning), Toast.LENGTH_LONG);
                        } else {
                            showToast(getContext().getString(R.string.v2_enabled_savings_for_app, app.getLabel()));
                        }
                        reportAppAction(StatisticsTracker.EventName.APPLICATION_UNBLOCKED_SAVINGS);
                    } else {
                        app.setSavingsBlocked(true);
                        showToast(getContext().getString(R.string.v2_disabled_savings_for_app, app.getLabel()));
                        reportAppAction(StatisticsTracker.EventName.APPLICATION_BLOCKED_SAVINGS_VIA_APP_DETAILS);
                    }
                    HintManager.HintType.AppSavingsBlocking.hide(getContext());
                }
            }
        });

        pacingInfoCard = (PacingInfoCard) findViewById(R.id.v2_card_pacing_info);

        // These registrations last until a REMOVE visibility event; HIDE leaves them in place.
        ApplicationManager appManager = ApplicationManager.getInstance(getContext());
        appManager.addNetworkListener(packageListener);
        appManager.addExemptListener(stateListener);
        AppWhitelist.getInstance().addListener(whitelistListener);

        Settings2.getInstance(getContext()).addListener(settingsListener);
    }

    /**
     * Wires the alert's two actions. Ignore hides the card, bumps the monitor's dismiss count and
     * stores the current time. Block sets both background flags, as the background button does,
     * hides the card and stores the time. Either stored time makes shouldShowUsageAlert return
     * false until the delay passes.
     */
    private void setupUsageAlert() {
        usageAlertCard = (BgUsageAlertCard) findViewById(R.id.v2_card_usage_alert);
        usageAlertCard.setOnCardActionListener(new BgUsageAlertCard.OnCardActionListener() {
            @Override
            public void onIgnore() {
                hideUsageAlert();
                BackgroundUsageMonitor.getInstance(getContext()).incrementDismissCount(app.getId());
                saveAlertTime(app.getId(), System.currentTimeMillis());
            }

            @Override
            public void onBlock() {
                if (!UsageAccessDialog.showOrNotify(usageAlertCard.getContext(), UsageAccessDialog.LaunchContext.APP_BLOCKING)) {
                    if (app == null)
                        return;

                    app.setBackgroundBlocked(true, true);
                    app.setBackgroundBlocked(true, false);
                    hideUsageAlert();
                    saveAlertTime(app.getId(), System.currentTimeMillis());
                }
            }
        });

        // During inflation timelineMode is normally still null, so initDataMode applies the
        // appearance later.
        if (timelineMode != null)
            usageAlertCard.updateAppearance(timelineMode);
    }

    private void hideUsageAlert() {
        usageAlertCard.setVisibility(GONE);
    }

    /**
     * Returns false without an app, true when no time was stored (-1), and otherwise true only
     * once the delay has elapsed. Example with the one-day delay of 86,400,000 ms: an alert
     * ignored 10 hours ago gives 36,000,000 < 86,400,000, so it stays hidden.
     */
    private boolean shouldShowUsageAlert() {
        boolean result = true;
        if (app != null) {
            long lastAlert = getLastAlertTime(app.getId());
            if (lastAlert != -1) {
                if (System.currentTimeMillis() - lastAlert < getUsageAlertDelay())
                    result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    private long getUsageAlertDelay() {
        final boolean bgUsageDebug = Settings2.getInstance(getContext()).bgUsageAlertsDebug.get();
        // Two minutes (2 * 60 * 1000 = 120,000 ms) when the debug setting is on, otherwise one day
        // (86,400,000 ms).
        return bgUsageDebug ? 2 * 60 * 1000 : 24 * 60 * 60 * 1000;
    }

    private long getLastAlertTime(int appId) {
        // The -1 default marks an app with no stored alert time.
        return prefs.getLong(Integer.toString(appId), -1);
    }

    private void saveAlertTime(int appId, long time) {
        prefsEditor.putLong(Integer.toString(appId), time);
        // apply writes asynchronously; the same editor is reused for every save.
        prefsEditor.apply();
    }

    /**
     * Binds the card to an app: timeline period, entry lookup, pacing card id, then a refresh of
     * buttons and alert. Placeholder uids leave app null, which hides the action buttons and turns
     * every update method into a no-op. An id of -3 leaves all fields untouched.
     */
    public void setAppId(int appId, IconCache iconCache) {
        if (appId == -3)
            return;

        cardTimeline.setPeriod(appId);

        app = ApplicationManager.isPlaceholderUid(appId) ? null : ApplicationManager.getInstance(getContext()).getEntry(appId);

        if (app != null)
            pacingInfoCard.setAppId(app.getId());

        PreinstallHandler.OemFlags oemFlags = PreinstallHandler.getInstance(getContext()).getOemFlags();
        // Action buttons appear only when the OEM flags allow app blocking, an entry exists and
        // the app is not excluded.
        actionButtons.setVisibility(!oemFlags.disableBlockedApps && app != null && !app.isExcluded() ? View.VISIBLE : View.GONE);
        updateActionButtons();
        updateSavingsButton();
        updateUsageAlert(getBadAppUsage());
    }

    /**
     * Ranges up to DAY_IN_MILLIS set shortSpan and recompute the alert; an exactly 24-hour range
     * counts as short. Longer ranges only clear the flag, so an alert that is already visible is
     * not hidden here.
     */
    public void setTimeSpan(TimeRange range, TimeManager.TimeCallback timeCallback) {
        cardTimeline.bindTimeSpan(range, timeCallback);
        if (range.getLength() <= DateUtils.DAY_IN_MILLIS) {
            shortSpan = true;
            updateUsageAlert(getBadAppUsage());
        } else {
            shortSpan = false;
        }
    }

    public void connectTimeline(boolean enabled) {
        cardTimeline.setTimelineConnected(enabled);
    }

    public void setDisplayProps(DataSizeFormatter.DisplayMode variant, DataSizeFormatter.ValueUnit format) {
        cardTimeline.applyDisplayProps(variant, format);
    }

    /**
     * Stores the mode used for the usage lookup, the alert text and the background icon; the
     * action buttons are not repainted here, so the background icon follows the new mode on their
     * next refresh.
     */
    public void initDataMode(TimelineDataMode dataMode) {
        timelineMode = dataMode;
        cardTimeline.setDataMode(dataMode);

        usageAlertCard.updateAppearance(dataMode);
        if (shortSpan)
            updateUsageAlert(getBadAppUsage());
    }

    public void setSummaryCardListener(SummaryCard.DisplayPropsListener listener) {
        summaryCard.setListener(listener);
    }

    public void onSummaryCardClicked() {
        summaryCard.applyDisplayChange(true);
    }

    public void changeSummaryCardPage(long snappedPage) {
        summaryCard.changeVariantAndFormat(snappedPage);
    }

    public DataSizeFormatter.ValueUnit getSummaryCardDisplayFormat() {
        return summaryCard.getDisplayFormat();
    }

    public DataSizeFormatter.DisplayMode getSummaryCardDisplayVariant() {
        return summaryCard.getDisplayVariant();
    }

    @Override
    public void onVisibilityEvent(VisibilityAction action) {
        switch (action) {
        case SHOW:
            summaryCard.checkUsageAccess();

            cardTimeline.setActive(true);
            cardTimeline.setCard(summaryCard);

            if (shortSpan) {
                if (!UsageAccess.getInstance().isPermissionRequired()) {
                    startBackgroundMonitoring();
                    updateUsageAlert(getBadAppUsage());
                } else {
                    stopBackgroundMonitoring();
                    hideUsageAlert();
                }
            }
            break;
        case HIDE:
            // Detaches in the reverse order of SHOW and stops monitoring, but keeps the listeners
            // from onFinishInflate.
            cardTimeline.removeCard(summaryCard);
            cardTimeline.setActive(false);
            stopBackgroundMonitoring();
            break;
        case REMOVE:
            // Final teardown: drops the toast and the binder's card, and unregisters every
            // listener added in onFinishInflate.
            cancelToast();

            cardTimeline.clearCard();

            Settings2.getInstance(getContext()).removeListener(settingsListener);
            AppWhitelist.getInstance().removeListener(whitelistListener);
            ApplicationManager appManager = ApplicationManager.getInstance(getContext());
            appManager.removeNetworkListener(packageListener);
            appManager.removeExemptListener(stateListener);

            stopBackgroundMonitoring();
            break;
        default:
            break;
        }
    }

    private void startBackgroundMonitoring() {
        if (!backgroundMonitoring) {
            BackgroundUsageMonitor.getInstance(getContext()).addListener(alertListener);
            backgroundMonitoring = true;
        }
    }

    private void stopBackgroundMonitoring() {
        if (backgroundMonitoring) {
            BackgroundUsageMonitor.getInstance(getContext()).removeListener(alertListener);
            backgroundMonitoring = false;
        }
    }

    /**
     * Icons follow the block flags. Underlines use the start-edge variants on whichever button
     * leads the row: mobile when it is present, otherwise Wi-Fi. The background button is shown
     * only for apps AppBlockManager reports as restrictable.
     */
    private void updateActionButtons() {
        if (app != null) {
            boolean blockWifi = app.isBlocked(false);
            wifiButton.setImageResource(blockWifi ? R.drawable.v2_icon_wireless_off_40 : R.drawable.v2_icon_wireless_40);
            if (UiUtils.isNetworkConnected(getContext())) {
                boolean blockMobile = app.isBlocked(true);
                mobileButton.setImageResource(blockMobile ? R.drawable.v2_icon_mobile_off_40 : R.drawable.v2_icon_mobile_40);
                mobileButton.setUnderline(blockMobile ? R.drawable.v2_button_underline_grey_start : R.drawable.v2_button_underline_blue_start);
                wifiButton.setUnderline(blockWifi ? R.drawable.v2_button_underline_grey : R.drawable.v2_button_underline_teal);
            } else {
                wifiButton.setUnderline(blockWifi ? R.drawable.v2_button_underline_grey_start : R.drawable.v2_button_underline_teal_start);
            }
            if (AppBlockManager.isRestrictable(app)) {
                if (backgroundButton.getVisibility() != View.VISIBLE) {
                    backgroundButton.setVisibility(View.VISIBLE);
                }
                // Uses the same both-flags rule as the click handler, so the icon matches what the
                // next tap will do.
                boolean blockBackground = app.isBackgroundBlocked(true) && app.isBackgroundBlocked(false);
                if (blockBackground) {
                    if (timelineMode == TimelineDataMode.Mobile) {
                        backgroundButton.setImageResource(R.drawable.v2_background_off_40);
                        backgroundButton.setUnderline(R.drawable.v2_button_underline_grey_end);
                    } else {
                        backgroundButton.setImageResource(R.drawable.v2_background_off_40);
                        backgroundButton.setUnderline(R.drawable.v2_button_underline_grey_end);
                    }

                } else if (timelineMode == TimelineDataMode.Mobile) {
                    backgroundButton.setImageResource(R.drawable.v2_icon_background_mobile_on_40);
                    backgroundButton.setUnderline(R.drawable.v2_button_underline_blue_end);
                } else {
                    backgroundButton.setImageResource(R.drawable.v2_icon_background_wifi_on_40);
                    backgroundButton.setUnderline(R.drawable.v2_button_underline_teal_end);
                }
            } else {
                if (backgroundButton.getVisibility() != View.GONE) {
                    backgroundButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * When the app is not restrictable the background button is hidden and savings takes the
     * end-edge underline instead.
     */
    private void updateSavingsButton() {
        if (app != null) {
            boolean blockSavings = app.isSavingsBlocked();
            savingsButton.setImageResource(blockSavings ? R.drawable.v2_icon_savings_off_40 : R.drawable.v2_icon_savings_on_40);
            if (AppBlockManager.isRestrictable(app)) {
                savingsButton.setUnderline(blockSavings ? R.drawable.v2_button_underline_grey : R.drawable.v2_button_underline_green);
            } else {
                savingsButton.setUnderline(blockSavings ? R.drawable.v2_button_underline_grey_end : R.drawable.v2_button_underline_green_end);
            }
            // The pacing warning depends on the savings state, so it is refreshed right after.
            updatePacingInfo();
        }
    }

    private void updatePacingInfo() {
        if (app != null) {
            AppWhitelist whitelist = AppWhitelist.getInstance();
            // The warning shows only when savings is on for the app, its uid is active in the
            // whitelist and the whitelist does not allow it.
            boolean showWarning =
                    !app.isSavingsBlocked() && whitelist.isActiveUid(app.getId()) && !whitelist.isAllowed(app.getId());
            pacingInfoCard.setVisibility(showWarning ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns -1 when the app or data mode is unknown, and updateUsageAlert treats -1 as having
     * nothing to report.
     */
    private long getBadAppUsage() {
        return app != null && timelineMode != null ? BackgroundUsageMonitor.getInstance(getContext())
                .getUsageTime(app.getId(), timelineMode) : -1;
    }

    /**
     * Acts only on short spans with a known mode, and only if the card is already visible or the
     * delay since the last dismissal has passed. It hides the card while usage access is required.
     * Otherwise it redraws only when presence or value changed or the card is about to appear.
     * Example: with lastBadUsage 300 and a visible card, a new 300 does nothing, while a new -1
     * hides it and stores -1.
     */
    private void updateUsageAlert(long badAppUsage) {
        if (app == null)
            return;
        if (shortSpan && timelineMode != null
                && (usageAlertCard.getVisibility() == View.VISIBLE || shouldShowUsageAlert())) {
            if (UsageAccess.getInstance().isPermissionRequired()) {
                hideUsageAlert();
            } else {
                boolean wasShowing = lastBadUsage != -1;
                boolean isShowing = badAppUsage != -1;
                boolean appearing = usageAlertCard.getVisibility() != View.VISIBLE && isShowing;
                if (wasShowing != isShowing || lastBadUsage != badAppUsage || appearing) {
                    lastBadUsage = badAppUsage;
                    if (isShowing) {
                        // A null text from buildAppText hides the card instead of showing it
                        // empty.
                        CharSequence text =
                                BackgroundUsageMonitor.AlertMessages.buildAppText(getContext(), app.getId(), badAppUsage, timelineMode,
                                        BackgroundUsageMonitor.AlertMessages.Period.THIS_WEEK, true);
                        if (text != null) {
                            usageAlertCard.setStyledMessage(text);
                            usageAlertCard.setVisibility(View.VISIBLE);
                        } else {
                            hideUsageAlert();
                        }
                    } else {
                        hideUsageAlert();
                    }
                }
            }
        }
    }

    /**
     * Logs the label and display package of the entry returned by resolveEffective, not of app
     * itself.
     */
    private void reportAppAction(StatisticsTracker.EventName action) {
        if (app != null) {
            Map<StatisticsTracker.DimensionKey, String> params = new HashMap<>();
            params.put(StatisticsTracker.DimensionKey.APP_NAME, app.resolveEffective().getLabel());
            params.put(StatisticsTracker.DimensionKey.APP_PACKAGE_NAME, app.resolveEffective().getDisplayPackage());
            StatisticsTracker.logUiActionWithParams(getContext(), action, params, StatisticsTracker.vpnParams);
        }
    }

    /**
     * The previous toast is cancelled first, so only one toast from this card is on screen at a
     * time.
     */
    private void showToast(CharSequence text, int length) {
        cancelToast();
        toast = Toast.makeText(getContext(), text, length);
        toast.show();
    }

    private void showToast(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
