/*
 * Shows a debug screen that fires the app's dialogs, toasts, notifications, activities and cards
 * on demand, so each can be checked without reaching the real condition that would trigger it. The
 * activity inflates a toolbar layout and puts a preference fragment into it. The fragment builds
 * four categories in code; each click entry calls the matching launcher with fixed or picked data.
 * The toggles write straight into static AppFlags fields (pendingList, overrideTimelineData,
 * debugBoostButton), which other parts of the app read. The two card entries push support
 * fragments over the window content, and those fragments forward their lifecycle to the card views
 * they hold.
 */
package com.opera.max.ui.v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.opera.max.PreinstallDiscovery;
import com.opera.max.boost.BoostMeter;
import com.opera.max.boost.MeterDebugActivity;
import com.opera.max.boost.MeterManager;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.cards.HurrayCard;
import com.opera.max.ui.v2.cards.SeeTimelineBigCard;
import com.opera.max.ui.v2.dialogs.AdblockWarningDialog;
import com.opera.max.ui.v2.dialogs.DialogBgDataRestricted;
import com.opera.max.ui.v2.dialogs.DialogDeviceBlockedActivity;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.ui.v2.dialogs.DialogDisableTetheringProgress;
import com.opera.max.ui.v2.dialogs.DialogDisableThirdPartyVpn;
import com.opera.max.ui.v2.dialogs.DialogEnableBgData;
import com.opera.max.ui.v2.dialogs.DialogPreinstallDiscovery;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;
import com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated;
import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.dialogs.XposedWarningDialog;
import com.opera.max.ui.v2.pass.ActivationConfirmDialog;
import com.opera.max.ui.v2.pass.ActivationDialog;
import com.opera.max.ui.v2.pass.ActivationErrorDialog;
import com.opera.max.ui.v2.pass.DialogEnablePasses;
import com.opera.max.ui.v2.pass.DialogRoamingPasses;
import com.opera.max.ui.v2.pass.MobileRequiredDialog;
import com.opera.max.ui.v2.pass.PassActivationErrorActivity;
import com.opera.max.ui.v2.pass.PassActivationSuccessActivity;
import com.opera.max.ui.v2.pass.RoamingDialog;
import com.opera.max.ui.v2.pass.SavingsPassWidget;
import com.opera.max.ui.v2.pass.TicketPopupActivity;
import com.opera.max.ui.v2.timeline.ShareReminderTracker;
import com.opera.max.ui.v2.timeline.TimelineBuilder;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppIntents;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.TimelineWatcher;
import com.opera.max.web.VpnReminder;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Host activity for the debug preferences. The fragment below casts its host to a support
 * FragmentActivity, so whatever BaseActivity extends must stay compatible with that cast.
 */
public class UiDebugActivity extends BaseActivity {
    /**
     * Opens the debug screen from any activity with an explicit intent. The slide-forward
     * transition is applied right after startActivity and is matched by the slide-back call in
     * finish, so entering and leaving animate as a pair.
     */
    public static void start(Activity parent) {
        Intent intent = new Intent(parent, UiDebugActivity.class);
        parent.startActivity(intent);
        UiUtils.animateSlideForward(parent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to supply both the content container and the v2_toolbar view used below.
        // replace, rather than add, drops any fragment the framework restored into the container
        // on recreation, so the list is never stacked twice.
        setContentView(R.layout.v2_activity_toolbar);
        getFragmentManager().beginTransaction()
                .replace(R.id.v2_activity_toolbar_content, new DebugPreferenceFragment())
                .commit();
        // This runs after setContentView because findViewById only finds the toolbar once the
        // layout is inflated.
        UiUtils.setupToolbar(this, (Toolbar) findViewById(R.id.v2_toolbar));
    }

    /**
     * Every close goes through here, including the toolbar's up button, so the slide-back
     * transition always runs after super.finish has ended the activity.
     */
    @Override
    public void finish() {
        super.finish();
        UiUtils.animateSlideBack(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up/home arrow is turned into finish so it leaves with the same animation as the back
        // key. Any other item, or a null item, goes to the default handling.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A no-op base class rather than an interface, so each toggle overrides only onToggle.
     * createToggle calls it with the checkbox's new state every time the user changes it.
     */
    private static class ToggleListener {
        public void onToggle(boolean isOn) {
        }
    }

    /**
     * Builds the whole screen in code rather than from preference XML. No entry is persistent, so
     * nothing here is written to shared preferences; every state shown comes from static flags or
     * live managers at build time.
     */
    public static class DebugPreferenceFragment extends PreferenceFragment {

        /**
         * The TargetApi annotation covers setLayoutDirection, which only exists from API 17. The
         * Settings2.isApi17OrLater check keeps older devices off that call at runtime.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View result = super.onCreateView(inflater, container, savedInstanceState);
            // The list is forced left-to-right so this debug list keeps the same layout in
            // right-to-left locales. A null root or a missing android.R.id.list view just leaves
            // the default direction.
            if (result != null && Settings2.isApi17OrLater) {
                final View list = result.findViewById(android.R.id.list);
                if (list != null)
                    list.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            return result;
        }

        /**
         * The deprecation warning is suppressed because the framework PreferenceFragment and
         * PreferenceManager APIs used here are deprecated.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The host is captured once as a support FragmentActivity. The activation dialogs need
            // its support fragment manager, and every anonymous listener below closes over this
            // final reference.
            final android.support.v4.app.FragmentActivity activity = (android.support.v4.app.FragmentActivity) getActivity();
            final PreferenceManager prefMan = getPreferenceManager();
            // The screen is created empty and filled by hand. It becomes visible only when
            // setPreferenceScreen runs at the end of this method.
            final PreferenceScreen screen = prefMan.createPreferenceScreen(activity);

            final PreferenceCategory appPassCategory = new PreferenceCategory(activity);
            appPassCategory.setTitle(R.string.v2_label_ui_debug_app_pass);
            // Only the first category uses the "first category" layout; the other three share the
            // regular category layout.
            appPassCategory.setLayoutResource(R.layout.v2_pref_first_category_layout);

            final PreferenceCategory statesCategory = new PreferenceCategory(activity);
            statesCategory.setTitle(R.string.v2_label_ui_debug_states);
            statesCategory.setLayoutResource(R.layout.v2_pref_category_layout);

            final PreferenceCategory popupsCategory = new PreferenceCategory(activity);
            popupsCategory.setTitle(R.string.v2_label_ui_debug_popups);
            popupsCategory.setLayoutResource(R.layout.v2_pref_category_layout);

            final PreferenceCategory cardsCategory = new PreferenceCategory(activity);
            cardsCategory.setTitle(R.string.v2_label_ui_debug_cards);
            cardsCategory.setLayoutResource(R.layout.v2_pref_category_layout);

            // The categories are attached to the screen before any child is added. A group hands
            // each new child its preference manager, and a category gets one only once it sits on
            // the screen.
            screen.addPreference(appPassCategory);
            screen.addPreference(statesCategory);
            screen.addPreference(popupsCategory);
            screen.addPreference(cardsCategory);

            appPassCategory.addPreference(
                    createClickPreference(R.string.v2_label_ui_debug_enable_passes_dialog,
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    DialogEnablePasses.start(activity);
                                    return true;
                                }
                            }));

            // Opens the same dialog as the entry above, but passes a fixed string argument instead
            // of none.
            appPassCategory.addPreference(
                    createClickPreference(R.string.v2_label_ui_debug_enable_savings_pass_dialog,
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    DialogEnablePasses.start(activity, "1");
                                    return true;
                                }
                            }));

            appPassCategory.addPreference(
                    createClickPreference(R.string.v2_label_ui_debug_roaming_get_pass_dialog,
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    RoamingDialog.showRoamingDialog(activity);
                                    return true;
                                }
                            }));

            appPassCategory.addPreference(
                    createClickPreference(R.string.v2_label_ui_debug_roaming_passes_dialog,
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    DialogRoamingPasses.start(activity);
                                    return true;
                                }
                            }));

            // Same pairing as the two enable-passes entries: the roaming passes dialog with no
            // argument and then with a fixed string argument.
            appPassCategory.addPreference(
                    createClickPreference(R.string.v2_label_ui_debug_roaming_pass_dialog,
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    DialogRoamingPasses.start(activity, "1");
                                    return true;
                                }
                            }));

            appPassCategory.addPreference(
                    createClickPreference(R.string.v2_label_ui_debug_ticket_popup,
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    TicketPopupActivity.start(activity);
                                    return true;
                                }
                            }));

            // Picks the last pass in the available list, for example C from [A, B, C]. With an
            // empty list appPass is null and the whole block of activation entries is left out, so
            // every listener inside can use appPass without a null check. The list is read only
            // once, when the fragment is created.
            List<Pass> passes = PassManager.getInstance(activity).getAvailablePasses().getPasses();
            final Pass appPass = !passes.isEmpty() ? passes.get(passes.size() - 1) : null;
            if (appPass != null) {
                appPassCategory.addPreference(
                        createClickPreference(R.string.v2_label_ui_debug_pass_activation_progress_fragment,
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // Each click builds a fresh dialog and shows it through
                                        // the support fragment manager with no tag, so repeated
                                        // clicks can stack several instances.
                                        ActivationDialog dialog = new ActivationDialog(appPass);
                                        dialog.show(activity.getSupportFragmentManager(), null);
                                        return true;
                                    }
                                }));
                appPassCategory.addPreference(
                        createClickPreference(R.string.v2_label_ui_debug_pass_activation_success_fragment,
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // markSuccess is called before show, so this dialog opens
                                        // in its success presentation rather than the in-progress
                                        // one created by the entry above.
                                        ActivationDialog dialog = new ActivationDialog(appPass);
                                        dialog.markSuccess();
                                        dialog.show(activity.getSupportFragmentManager(), null);
                                        return true;
                                    }
                                }));
                appPassCategory.addPreference(
                        createClickPreference(R.string.v2_label_ui_debug_pass_activation_success_activity,
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // Starts the success activity for the chosen pass id with
                                        // fixed values for the remaining arguments.
                                        PassActivationSuccessActivity.start(activity, appPass.id, 0, false);
                                        return true;
                                    }
                                }));
                appPassCategory.addPreference(
                        createClickPreference(R.string.v2_label_ui_debug_pass_activation_error_fragment,
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        // The error dialog and the error activity below take only
                                        // the pass name, not its id.
                                        ActivationErrorDialog dialog = new ActivationErrorDialog(appPass.name);
                                        dialog.show(activity.getSupportFragmentManager(), null);
                                        return true;
                                    }
                                }));
                appPassCategory.addPreference(
                        createClickPreference(R.string.v2_label_ui_debug_pass_activation_error_activity,
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        PassActivationErrorActivity.start(activity, appPass.name);
                                        return true;
                                    }
                                }));
                appPassCategory.addPreference(
                        createClickPreference(R.string.v2_label_ui_debug_pass_activation_confirm,
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        ActivationConfirmDialog.showActivationConfirm(activity, appPass.id);
                                        return true;
                                    }
                                }));
                appPassCategory.addPreference(
                        createClickPreference(R.string.v2_label_ui_debug_pass_activation_mobile_required,
                                new Preference.OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference) {
                                        MobileRequiredDialog.showMobileRequired(activity);
                                        return true;
                                    }
                                }));
            }

            // The checkbox starts checked whenever AppFlags.pendingList already holds entries.
            // Checking it refills the list with sample timeline data; unchecking it empties the
            // list, so the box and the list stay in step while this screen is open.
            statesCategory.addPreference(
                    createToggle(R.string.v2_label_ui_debug_timeline_data, !AppFlags.pendingList.isEmpty(), new ToggleListener() {
                        @Override
                        public void onToggle(boolean isOn) {
                            if (isOn) {
                                populateTimelineData();
                            } else {
                                AppFlags.pendingList.clear();
                            }
                        }
                    })
            );

            // Mirrors the box straight into AppFlags.overrideTimelineData with no other side
            // effect.
            statesCategory.addPreference(
                    createToggle(R.string.v2_label_ui_debug_timeline_data_override, AppFlags.overrideTimelineData, new ToggleListener() {
                        @Override
                        public void onToggle(boolean isOn) {
                            AppFlags.overrideTimelineData = isOn;
                        }
                    })
            );

            // The flag is written first, and then startBoost is called on every meter MeterManager
            // returns. The boost starts on both check and uncheck, since isOn only affects the
            // flag.
            statesCategory.addPreference(
                    createToggle(R.string.v2_label_ui_debug_boost_button, AppFlags.debugBoostButton, new ToggleListener() {
                        @Override
                        public void onToggle(boolean isOn) {
                            AppFlags.debugBoostButton = isOn;
                            BoostMeter[] meters = MeterManager.getInstance().getAllMeters();
                            for (BoostMeter meter : meters) {
                                meter.startBoost();
                            }
                        }
                    })
            );

            // Opens the meter debug activity, which is defined elsewhere.
            popupsCategory.addPreference(createClickPreference(R.string.debug_label_boost_meters_data,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            MeterDebugActivity.start(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_background_data_alert_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // A pseudo-random size derived from the clock, in the range 1 to
                            // 200000. For example, a time ending in ...123456 ms gives 123457. It
                            // is multiplied by 1024 when passed on, and the largest result,
                            // 204,800,000, still fits in an int.
                            int megaBytes = (int) (System.currentTimeMillis() % 200000) + 1;
                            // The app to blame is chosen from the set returned for flag value 3.
                            // The index is the clock modulo the set size, and the set is indexed
                            // through toArray, so the pick follows that set's iteration order.
                            Set<ApplicationManager.AppEntry> apps = ApplicationManager.getInstance(getActivity()).getPackagesByFlags(3);
                            int index = (int) (System.currentTimeMillis() % apps.size());
                            int uid = ((ApplicationManager.AppEntry) apps.toArray()[index]).getId();
                            // Shows the background-usage alert for the picked uid in Mobile data
                            // mode.
                            BackgroundUsageMonitor.getInstance(getActivity()).showAlertActivity(uid, megaBytes * 1024, TimelineDataMode.Mobile);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_actionable_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showActionableToast();
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_use_data,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Delegates to SavingsAssistant, which chooses the app for the toast
                            // itself.
                            SavingsAssistant.getInstance().showRandomAppToast();
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_vpn_not_supported_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            VpnNotSupportedActivity.launch(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_vpn_approval_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Starts the VPN approval dialog with null for its second argument.
                            DialogVpnApproval.start(activity, null);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_savings_off_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // This screen has no static launcher, so it is started with a plain
                            // explicit intent.
                            activity.startActivity(new Intent(activity, SavingsOffActivity.class));
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_force_update_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            ForceUpdateActivity.start(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_ipv6_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Uses the new-task variant of the IPv6 dialog launcher.
                            IPv6DialogActivity.startNewTask(activity);
                            return true;
                        }
                    }));
            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_no_savings_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            NoSavingsInfoHelper.showNoSavingsInfo(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_tethering_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogTetheringActivated.launch(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_disable_tethering_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogDisableTethering.launch(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_disable_tethering_progress_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogDisableTetheringProgress.launch(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_tethering_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Shows the toast form of the tethering message rather than the dialog
                            // opened by the tethering entry above.
                            DialogTetheringActivated.showToast(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_app_blocked_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppBlockedDialogActivity.showFirstBlocked(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_app_blocked_cellular_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The boolean picks the variant: true for the cellular toast here,
                            // false for the Wi-Fi toast in the next entry, matching their titles.
                            AppBlockedDialogActivity.showFirstBlockedFor(activity, true);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_app_blocked_wifi_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppBlockedDialogActivity.showFirstBlockedFor(activity, false);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_disconnected_reminder,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            VpnReminder.showReminderToast(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_cobrand,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            CobrandActivity.start(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_xposed_warning_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            XposedWarningDialog.show(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_adblock_warning_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AdblockWarningDialog.show(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_overlay_warning_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Shows the overlay warning with null for its second argument.
                            OverlayWarningDialog.show(activity, null);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_third_party_vpn_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogThirdPartyVpnActivated.launch(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_disable_third_party_vpn_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogDisableThirdPartyVpn.launch(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_bg_data_restricted,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogBgDataRestricted.launch(activity);
                            return true;
                        }
                    }));
            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_bg_data_restricted_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Toast form of the restricted-background-data message; the entry
                            // above opens it as a dialog.
                            DialogBgDataRestricted.showToast(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_enable_bg_data,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogEnableBgData.launch(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_preinstall_discovery_notification,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Posts the preinstall discovery notification; the next entry opens
                            // the matching dialog directly.
                            PreinstallDiscovery.showDiscoveryNotification(activity);
                            return true;
                        }
                    }));
            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_preinstall_discovery_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogPreinstallDiscovery.launch(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_restart_phone,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogRestartPhone.launch(activity);
                            return true;
                        }
                    }));
            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_device_blocked,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogDeviceBlockedActivity.launch(activity);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_unlock_blocking_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Each usage-access entry chooses a LaunchContext that matches its
                            // title. The notification entries below use the same contexts as their
                            // dialog entries.
                            UsageAccessDialog.show(activity, UsageAccessDialog.LaunchContext.APP_BLOCKING);
                            return true;
                        }
                    }));
            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_unlock_blocking_notification,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            UsageAccessDialog.showNotification(activity, UsageAccessDialog.LaunchContext.APP_BLOCKING);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_unlock_passes_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            UsageAccessDialog.show(activity, UsageAccessDialog.LaunchContext.PASSES);
                            return true;
                        }
                    }));
            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_unlock_passes_notification,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            UsageAccessDialog.showNotification(activity, UsageAccessDialog.LaunchContext.PASSES);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_unlock_app_management_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            UsageAccessDialog.show(activity, UsageAccessDialog.LaunchContext.APP_MANAGEMENT);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_unlock_feature_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Passing null gives the dialog no launch context, which this list
                            // offers as the generic unlock-feature case.
                            UsageAccessDialog.show(activity, null /*No context*/);
                            return true;
                        }
                    }));

            popupsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_allow_usage_access_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // A plain system toast showing the usage-access hint string for the
                            // long duration.
                            Toast.makeText(activity, R.string.v2_usage_access_hint, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }));

            cardsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_cards,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The card screen is added over android.R.id.content, so it covers the
                            // toolbar and the preference list, which stays underneath.
                            // addToBackStack lets the back key remove it and show the list again.
                            android.support.v4.app.FragmentTransaction transaction = ((android.support.v4.app.FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                            transaction.add(android.R.id.content, new CardDebugFragment());
                            transaction.addToBackStack((String) null);
                            transaction.commit();
                            return true;
                        }
                    }));

            cardsCategory.addPreference(createClickPreference(R.string.v2_label_ui_debug_action_cards,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Same pattern as the entry above, but with the action-cards fragment.
                            android.support.v4.app.FragmentTransaction transaction = ((android.support.v4.app.FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                            transaction.add(android.R.id.content, new ActionCardsFragment());
                            transaction.addToBackStack((String) null);
                            transaction.commit();
                            return true;
                        }
                    }));


            // Installing the screen last means the user sees all four categories only once they
            // are fully built.
            setPreferenceScreen(screen);
        }

        /**
         * Builds a checkbox that is never persisted, so its state lives only in the flags the
         * listener writes. The change listener always returns true, which lets the box flip, and
         * it casts the new value to Boolean, the type a CheckBoxPreference reports.
         */
        private Preference createToggle(int title, boolean checked, final ToggleListener listener) {
            CheckBoxPreference pref = new CheckBoxPreference(getActivity());
            pref.setPersistent(false);
            pref.setTitle(title);
            pref.setChecked(checked);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    listener.onToggle((Boolean) newValue);
                    return true;
                }
            });
            return pref;
        }

        /**
         * A plain clickable row with a title and nothing stored. Every click entry above goes
         * through here, and each listener returns true to mark the click as handled.
         */
        private Preference createClickPreference(int title, final Preference.OnPreferenceClickListener listener) {
            Preference pref = new Preference(getActivity());
            pref.setPersistent(false);
            pref.setTitle(title);
            pref.setOnPreferenceClickListener(listener);
            return pref;
        }

        /**
         * Builds a savings-pass widget and shows it as an actionable toast for 10,000 ms.
         * setTimeLeft gets 3 hours (10,800,000 ms) and 5 days (432,000,000 ms); both fit in an
         * int.
         */
        private void showActionableToast() {
            final SavingsPassWidget widget = new SavingsPassWidget(getActivity());
            widget.setCustomLowOnSavingsMessage(R.string.v2_app_passes_app_pass_low_on_savings);
            widget.setTimeLeft(3 * 60 * 60 * 1000, 5 * 24 * 60 * 60 * 1000);
            // The application context and the toast manager are captured for the click handler
            // because the toast can outlive this fragment and its activity.
            final Context appContext = getActivity().getApplicationContext();
            final ActionableToastManager toastManager = ActionableToastManager.getInstance(appContext);
            widget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click first removes the widget if it is still the toast on screen. It then
                    // starts the launcher intent with the extra set to 5 and
                    // FLAG_ACTIVITY_CLEAR_TOP, so any activities above an existing launcher
                    // instance are cleared.
                    toastManager.dismissIfCurrent(widget);
                    Intent intent = AppIntents.buildLauncherIntent(appContext, false);
                    intent.putExtra("com.opera.max.mad", 5);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    appContext.startActivity(intent);
                }
            });
            toastManager.showToast(widget, 10 * 1000);
        }

        /**
         * Replaces the contents of the shared AppFlags.pendingList with a fixed sample containing
         * one of each timeline segment kind, all starting at the same timestamp t. Clearing first
         * means turning the toggle on twice never duplicates entries. The sample has 18 items in
         * total.
         */
        private void populateTimelineData() {
            final long t = System.currentTimeMillis();

            // The list is raw-typed, so it holds every segment class below without a common
            // element type.
            final List pendingList = AppFlags.pendingList;

            pendingList.clear();

            pendingList.add(new TimelineBuilder.TopStateSegment(t, TimelineBuilder.TopState.NO_CONNECTION));

            // The share milestone takes its value from the live combined timeline's getTxExcess,
            // so this item shows real data while the others use fixed values.
            pendingList.add(new TimelineBuilder.MilestoneSegment(t,
                    new ShareReminderTracker.Reminder(TimelineBuilder.MilestoneKind.SHARE,
                            TimelineWatcher.getInstance(getActivity()).getBothTimeline().getTxExcess())));

            pendingList.add(TimelineBuilder.InstallationSegment.create(t));

            // Segments running from t to t + 15 * 60 * 1000 span 900,000 ms, that is 15 minutes.
            // The same shape is added again after the state changes and after the usage segment.
            pendingList.add(new TimelineBuilder.Segment(t, t + 15 * 60 * 1000));

            // A savings segment with a fixed ratio of 0.5.
            pendingList.add(new TimelineBuilder.SavingsSegment(t, 0.5f));

            // Uses the default co-branding for both co-branding arguments.
            pendingList.add(new TimelineBuilder.BrandingSegment(t, CobrandingManager.defaultCoBranding(), CobrandingManager.defaultCoBranding()));

            // A segment only 1 ms long, unlike the 15-minute ones.
            pendingList.add(new TimelineBuilder.Segment(t, t + 1));

            // Add state changes
            pendingList.add(new TimelineBuilder.StateChangeSegment(t, TimelineBuilder.StateChangeSegment.StateKind.TURBO, true, true));
            // Together with the line above, this covers all four combinations of the two booleans
            // for TURBO, and the next four lines do the same for ROAMING, giving eight
            // state-change items.
            pendingList.add(new TimelineBuilder.StateChangeSegment(t, TimelineBuilder.StateChangeSegment.StateKind.TURBO, true, false));
            pendingList.add(new TimelineBuilder.StateChangeSegment(t, TimelineBuilder.StateChangeSegment.StateKind.TURBO, false, true));
            pendingList.add(new TimelineBuilder.StateChangeSegment(t, TimelineBuilder.StateChangeSegment.StateKind.TURBO, false, false));
            pendingList.add(new TimelineBuilder.StateChangeSegment(t, TimelineBuilder.StateChangeSegment.StateKind.ROAMING, true, true));
            pendingList.add(new TimelineBuilder.StateChangeSegment(t, TimelineBuilder.StateChangeSegment.StateKind.ROAMING, true, false));
            pendingList.add(new TimelineBuilder.StateChangeSegment(t, TimelineBuilder.StateChangeSegment.StateKind.ROAMING, false, true));
            pendingList.add(new TimelineBuilder.StateChangeSegment(t, TimelineBuilder.StateChangeSegment.StateKind.ROAMING, false, false));

            pendingList.add(new TimelineBuilder.Segment(t, t + 15 * 60 * 1000));

            // The usage record combines the live combined and mobile timelines with zero for both
            // numeric fields and an empty SparseArray.
            final TimelineBuilder.UsageRecord usageRecord =
                    new TimelineBuilder.UsageRecord(TimelineWatcher.getInstance(getActivity()).getBothTimeline(),
                            TimelineWatcher.getInstance(getActivity()).getMobileTimeline(),
                            0, 0, new SparseArray<>());

            pendingList.add(new TimelineBuilder.UsageSegment(t, usageRecord));

            pendingList.add(new TimelineBuilder.Segment(t, t + 15 * 60 * 1000));
        }
    }

    /**
     * Shows the card_debug_view layout with no extra wiring. attachToRoot is false because the
     * fragment manager adds the returned view to the container itself.
     */
    public static class CardDebugFragment extends android.support.v4.app.Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.card_debug_view, container, false);
            return view;
        }
    }

    /**
     * Shows the action cards layout and drives its cards through the fragment lifecycle. The cards
     * list is filled in onCreateView, and the lifecycle overrides below walk it in the order they
     * are called.
     */
    public static class ActionCardsFragment extends android.support.v4.app.Fragment {
        private List<CardLifecycle> cards = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.action_cards_debug_view, container, false);

            // The hurray card is given a random app from the set returned for flag value 0,
            // together with the fixed amount 12345678 in Mobile mode. nextInt(length) gives an
            // index from 0 to length - 1.
            HurrayCard hurrayCard = (HurrayCard) view.findViewById(R.id.v2_hurray_card);

            // Pick a random app for the card
            ApplicationManager appManager = ApplicationManager.getInstance(getActivity());
            Set<ApplicationManager.AppEntry> apps = appManager.getPackagesByFlags(0);
            ApplicationManager.AppEntry[] appArray = apps.toArray(new ApplicationManager.AppEntry[0]);
            Random rand = new Random();
            int index = (int) rand.nextInt(appArray.length);
            hurrayCard.setHappyApp(appArray[index].getId(), 12345678L, TimelineDataMode.Mobile);

            ViewGroup cardsContainer = (LinearLayout) view.findViewById(R.id.v2_cards);
            // Only direct children of the v2_cards container that implement CardLifecycle are
            // collected; cards nested deeper are not driven by this fragment.
            for (int i = 0; i < cardsContainer.getChildCount(); i++) {
                View child = cardsContainer.getChildAt(i);
                if (child instanceof CardLifecycle) {
                    cards.add((CardLifecycle) child);
                }
            }
            // onCreate is forwarded to each collected card right away, before the view is
            // returned, so the cards are set up before the fragment reaches onResume.
            for (CardLifecycle card : cards) {
                card.onCreate(this);
            }

            // The Wi-Fi timeline card is switched to Wifi mode after the cards' onCreate calls
            // have run.
            SeeTimelineBigCard seeTimelineBigCard_wifi = (SeeTimelineBigCard) view.findViewById(R.id.v2_see_timeline_big_card_wifi);
            seeTimelineBigCard_wifi.updateMode(TimelineDataMode.Wifi);

            return view;
        }

        /**
         * Each card is resumed after the fragment itself.
         */
        @Override
        public void onResume() {
            super.onResume();
            for (CardLifecycle card : cards) {
                card.onResume();
            }
        }

        /**
         * Each card is paused after the fragment's own onPause.
         */
        @Override
        public void onPause() {
            super.onPause();
            for (CardLifecycle card : cards) {
                card.onPause();
            }
        }

        /**
         * The cards are views, so their onDestroy is tied to the fragment's view going away rather
         * than to the fragment being destroyed.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            for (CardLifecycle card : cards) {
                card.onDestroy();
            }
        }
    }
}
