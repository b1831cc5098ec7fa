/*
 * Shows the app's settings screen. The activity hosts one PreferencesFragment, which appends five
 * preference XML resources in a fixed order and wires each switch or entry to the settings stores,
 * statistics reporting or another screen. A caller can pass a preference key through start; the
 * fragment reads it from its arguments on first creation and, half a second after resuming, turns
 * that switch on if it is still off. All delayed work goes through one lazily created Handler
 * whose queue is emptied in onDestroy. Because background usage alerts depend on usage access,
 * onResume re-checks that permission and applies or reverts the setting.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.opera.max.BoostApplication;
import com.opera.max.core.UserSettings;
import com.opera.max.download.UpdateHandler;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.SettingChangeEvent;
import com.opera.max.ui.v2.dialogs.SystemAlertWindowDialog;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v6.FeedbackActivity;
import com.opera.max.ui.v6.LongClickablePreference;
import com.opera.max.ui.v6.WebActivity;
import com.opera.max.util.StringUtils;
import com.opera.max.util.ToastUtils;
import com.opera.max.web.UsageAccess;
import com.opera.max.web.VpnUtils;
import com.drarino.safedata.R;

public class PreferencesActivity extends VpnUtils.VpnPermissionActivity {

    /**
     * Intent extra holding the key of a preference to switch on once the screen is showing. The
     * fragment sees it as an argument because onCreate copies the intent extras into the
     * fragment's arguments.
     */
    private static final String EXTRA_ACTIVATE_PREF_KEY = "extra.activate.pref.key";

    public static void start(Context context) {
        start(context, null);
    }

    /**
     * The extra is added only for a non-empty key, so start(context) and start(context, "") both
     * open the screen without activating anything. The forward slide is played only when the
     * caller is an Activity, since a plain Context has no transition to animate.
     */
    public static void start(Context context, String activatePrefKey) {
        Intent intent = new Intent(context, PreferencesActivity.class);
        if (!StringUtils.isEmpty(activatePrefKey)) {
            intent.putExtra(EXTRA_ACTIVATE_PREF_KEY, activatePrefKey);
        }
        context.startActivity(intent);

        if (context instanceof Activity) {
            UiUtils.animateSlideForward((Activity)context);
        }
    }

    /**
     * Passes false to the VpnPermissionActivity base; what that flag controls is decided in the
     * base class.
     */
    public PreferencesActivity() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_toolbar);

        // After a configuration change the fragment manager restores the tagged fragment by
        // itself, so a new one is added only when none is found; adding one every time would stack
        // a second fragment over the first.
        if (getFragmentManager().findFragmentByTag("MainPreferencesFragment") == null) {
            Fragment fragment = new PreferencesFragment();
            // Hands the intent extras, including EXTRA_ACTIVATE_PREF_KEY when present, to the
            // fragment as its arguments.
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.v2_activity_toolbar_content, fragment, "MainPreferencesFragment")
                    .commit();
        }

        UiUtils.setupToolbar(this, (Toolbar) findViewById(R.id.v2_toolbar));
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.SETTINGS_SCREEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and closes the screen just as back
        // does.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overridden so that every exit path, the up arrow included, plays the backward slide that
     * mirrors the forward slide in start.
     */
    @Override
    public void finish() {
        super.finish();
        UiUtils.animateSlideBack(this);
    }

    public static class PreferencesFragment extends PreferenceFragment {
        /**
         * Created on first use by getHandler and shared by every delayed runnable; onDestroy
         * removes all pending callbacks so none runs against a destroyed fragment.
         */
        private Handler handler;
        /**
         * Key to activate, taken from the arguments; onResume consumes it once and clears it.
         */
        private String activatedPrefKey;
        /**
         * Non-null only while an enable of background usage alerts waits for usage access; it is
         * only ever set to true or back to null, and onResume stores the setting once the
         * permission is no longer required.
         */
        private Boolean pendingBgAlert = null;

        /**
         * Set only when a network was connected at creation, otherwise null, which is why the
         * lifecycle methods check it before use.
         */
        private SavingsPreference mobileSavingsPref;
        private SavingsPreference savingsPref;

        private Handler getHandler() {
            if (handler == null) {
                handler = new Handler();
            }
            return handler;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle argsBundle = getArguments();
            // The key is read only on first creation. After a restore savedInstanceState is
            // non-null, so a key that was already applied is not applied a second time.
            if (argsBundle != null && savedInstanceState == null)
                activatedPrefKey = argsBundle.getString(EXTRA_ACTIVATE_PREF_KEY);

            noOp();

            // Each call appends its XML resource to the same preference screen, so this order
            // fixes the order of the sections the user sees.
            addBasicPreferences();
            addHintPreferences();
            addSavingsPreferences();
            addHelpPreferences();
            addAboutPreferences();

            // markOpened here and markDisplayed in onDestroy bracket the time the screen was shown
            // for the savings notification hint.
            HintManager.HintType.SavingsNotificationSetting.markOpened(getActivity());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            View v = super.onCreateView(inflater, container, savedState);
            if (v != null) {
                View view = v.findViewById(android.R.id.list);
                if (view instanceof ListView) {
                    ListView listView = (ListView) view;
                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                            boolean handled = false;
                            ListView listView = (ListView)parent;
                            ListAdapter adapter = listView.getAdapter();
                            // getItem returns the Preference at that row; only
                            // LongClickablePreference instances receive the event, and everything
                            // else leaves handled false.
                            Object obj = adapter.getItem(position);
                            if (obj != null && obj instanceof LongClickablePreference) {
                                LongClickablePreference pref = (LongClickablePreference)obj;
                                handled = pref.dispatchLongClick(view);
                            }
                            return handled;
                        }
                    });
                }
            }

            return v;
        }

        @Override
        public void onResume() {
            super.onResume();

            // The key is copied and cleared before posting, so a later resume cannot apply it
            // again. Because of the 500 ms delay and the isResumed check, nothing changes if the
            // user leaves within half a second.
            if (!StringUtils.isEmpty(activatedPrefKey)) {
                final String key = activatedPrefKey;
                activatedPrefKey = null;

                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            activatePreference(getActivity(), key);
                        }
                    }
                }, 500);
            }

            // If alerts are on while usage access is still required (revoked, or never granted
            // after the user flipped the switch, whose listener still returns true), the switch
            // and the setting are turned back off after 500 ms.
            SwitchPreference bgUsageAlertsPref = (SwitchPreference)findPreference("v2_pref_background_usage_alerts");
            if (bgUsageAlertsPref.isChecked() && UsageAccess.getInstance().isPermissionRequired()) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            deactivatePreference(getActivity(), "v2_pref_background_usage_alerts");
                        }
                    }
                }, 500);
            }

            // Completes an enable deferred by the change listener: on returning with access
            // granted, the setting is stored and the pending flag cleared. The check above does
            // not fire in that case, because it needs the permission to still be required.
            if (pendingBgAlert != null && !UsageAccess.getInstance().isPermissionRequired()) {
                AppSettings.setBackgroundUsageAlerts(getActivity(), true);
                pendingBgAlert = null;
            }

            // SHOW on resume and HIDE on pause keep the savings entries' visibility in step with
            // the fragment being on screen.
            if (mobileSavingsPref != null) {
                mobileSavingsPref.onVisibilityEvent(VisibilityContract.VisibilityAction.SHOW);
            }
            if (savingsPref != null) {
                savingsPref.onVisibilityEvent(VisibilityContract.VisibilityAction.SHOW);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mobileSavingsPref != null) {
                mobileSavingsPref.onVisibilityEvent(VisibilityContract.VisibilityAction.HIDE);
            }
            if (savingsPref != null) {
                savingsPref.onVisibilityEvent(VisibilityContract.VisibilityAction.HIDE);
            }
        }

        @Override
        public void onDestroy() {
            // Drops every pending activate or deactivate runnable; handler is still null if
            // nothing was ever posted.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            super.onDestroy();


            HintManager.HintType.SavingsNotificationSetting.markDisplayed(getActivity());
        }

        private void noOp() {
        }

        /**
         * Both switches write straight through to their stores and return true, so the switch
         * keeps the state the user chose.
         */
        private void addBasicPreferences() {
            addPreferencesFromResource(R.xml.pref_basic);

            {
                SwitchPreference persistentNotificationPref = (SwitchPreference) findPreference("v2_pref_persistent_notification");
                // The checked state is derived from the master notification state: checked only
                // for PinnedToTop.
                persistentNotificationPref.setChecked(AppSettings.getMasterNotificationState().isPinnedToTop());
                persistentNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean enable = (boolean) newValue;
                        // Maps the boolean back, on to PinnedToTop and off to Disabled, so no
                        // other NotificationState can be picked here. The savings notification
                        // hint is hidden because the user has now acted on this setting.
                        AppSettings.setMasterNotificationState(enable ? Settings2.NotificationState.PinnedToTop : Settings2.NotificationState.Disabled);
                        HintManager.HintType.SavingsNotificationSetting.hide(getActivity());
                        DrarinoStatsReporter.getInstance().recordEvent(new SettingChangeEvent
                                (SettingChangeEvent.SettingItem.NOTIFICATION_BAR, enable));
                        return true;
                    }
                });
            }

            {
                SwitchPreference persistentNotificationPref = (SwitchPreference) findPreference("v6_pref_show_locksreen_notification");
                // This switch is read from and written to UserSettings, not AppSettings.
                persistentNotificationPref.setChecked(UserSettings.getInstance().isLockscreenNotificationShown());
                persistentNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean show = (boolean) newValue;
                        UserSettings.getInstance().setLockscreenNotificationShown(show);

                        DrarinoStatsReporter.getInstance().recordEvent(new SettingChangeEvent
                                (SettingChangeEvent.SettingItem.LOCKSCREEN_NOTIFY, show));
                        return true;
                    }
                });
            }
        }

        private void addHintPreferences() {
            addPreferencesFromResource(R.xml.pref_hint);
            SwitchPreference bgAlertPref = (SwitchPreference) findPreference("v2_pref_background_usage_alerts");
            bgAlertPref.setChecked(AppSettings.isBackgroundUsageAlerts(getActivity()));
            bgAlertPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    boolean enabled = (boolean) newValue;
                    // When showOrNotify returns true, nothing is stored now and no stats event is
                    // recorded; only an enable is remembered in pendingBgAlert for onResume. When
                    // it returns false, the value is stored and reported at once.
                    if (UsageAccessDialog.showOrNotify(getActivity(), UsageAccessDialog.LaunchContext.APP_BLOCKING)) {
                        // The setting is applied in onResume once usage access has been granted
                        if (enabled) {
                            pendingBgAlert = true;
                        }
                    } else {
                        AppSettings.setBackgroundUsageAlerts(getActivity(), enabled);
                        DrarinoStatsReporter.getInstance().recordEvent(new SettingChangeEvent
                                (SettingChangeEvent.SettingItem.HINT_BG_BIG_USAGE, enabled));
                    }
                    // Returning true lets the switch show the new state even when storing was
                    // deferred; onResume turns it back off if access is still missing.
                    return true;
                }
            });

            SwitchPreference showoffAlertPref = (SwitchPreference) findPreference("v2_showoff_notification");

            showoffAlertPref.setChecked(AppSettings.isShowoffWindow(getActivity()));
            showoffAlertPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    boolean enabled = (boolean) newValue;
                    if (enabled) {
                        // Turning on offers the system alert window dialog first, and the setting
                        // is stored whatever the dialog's outcome. The cast requires the hosting
                        // activity to be a support FragmentActivity.
                        SystemAlertWindowDialog.showIfNeeded((android.support.v4.app.FragmentActivity) getActivity());
                    }
                    AppSettings.setShowoffWindow(getActivity(), enabled);
                    DrarinoStatsReporter.getInstance().recordEvent(new SettingChangeEvent
                            (SettingChangeEvent.SettingItem.SHOWOFF_SAVING, enabled));
                    return true;
                }
            });

            // Follows the same pattern as the showoff switch, with its own setting and stats item.
            SwitchPreference adblockAlertPref = (SwitchPreference) findPreference("v2_adblock_notification");
            adblockAlertPref.setChecked(AppSettings.isAdblockWindow(getActivity()));
            adblockAlertPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    boolean enabled = (boolean) newValue;
                    if (enabled) {
                        SystemAlertWindowDialog.showIfNeeded((android.support.v4.app.FragmentActivity) getActivity());
                    }
                    AppSettings.setAdblockWindow(getActivity(), enabled);
                    DrarinoStatsReporter.getInstance().recordEvent(new SettingChangeEvent
                            (SettingChangeEvent.SettingItem.SHOWOFF_ADBLOCK, enabled));
                    return true;
                }
            });
        }

        private void addSavingsPreferences() {
            // The mobile savings entry is added only while a network is connected. Its VPN
            // preparation goes through the hosting activity, so the activity must implement
            // VpnUtils.PermissionCallback or the cast fails.
            if (UiUtils.isNetworkConnected(getActivity())) {
                addPreferencesFromResource(R.xml.pref_savings_mobile_only);
                mobileSavingsPref = (SavingsPreference) findPreference("mobile_savings");
                mobileSavingsPref.setVpnPreparation((VpnUtils.PermissionCallback)getActivity());
            }

            Preference highSavingsPref = findPreference("v2_pref_help_high_savings");
            // When no apps qualify for average savings, the high savings entry is removed from the
            // "v2_pref_savings" category rather than hidden. Otherwise a click opens
            // AvgSavingsActivity.
            if (!shouldShowHighSavings()) {
                // Remove "High Savings" preference
                PreferenceCategory savingsPref = (PreferenceCategory) findPreference("v2_pref_savings");
                if (savingsPref != null)
                    savingsPref.removePreference(highSavingsPref);
            } else {
                highSavingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override public boolean onPreferenceClick(Preference preference) {
                        AvgSavingsActivity.start(getActivity(), false, false);
                        return true;
                    }
                });
            }
        }

        private void addHelpPreferences() {
            addPreferencesFromResource(R.xml.pref_help);

            // "Report problem"
            findPreference("v2_pref_help_report_problem").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FeedbackActivity.start(getActivity());
                    return true;
                }
            });

            // "Frequently Asked Questions"
            findPreference("v2_pref_help_faq").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        // The click counts as handled only when the fragment is attached; with no
                        // activity it returns false and nothing opens.
                        @Override public boolean onPreferenceClick(Preference preference) {
                            Activity activity = getActivity();
                            assert activity != null;
                            if (activity != null) {
                                WebActivity.start(getActivity(),
                                        "http://help.example/faq2.html",
                                        getResources().getString(
                                                R.string.v2_frequently_asked_questions));
                            }
                            return activity != null;
                        }
                    }
            );
        }

        private boolean shouldShowHighSavings() {
            return AvgSavingsManager.getInstance(getActivity()).hasActiveApps(getActivity(), false);
        }

        private void addAboutPreferences() {
            addPreferencesFromResource(R.xml.pref_about);

            // "Third-Party Licenses"
            findPreference("v2_pref_about_third_party_licenses").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ThirdPartyActivity.start(getActivity());
                    return true;
                }
            });

            // "Version"
            findPreference("v2_pref_about_version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A tap on the version entry starts the current update handler's flow.
                    UpdateHandler.current().onStart();
                    return true;
                }
            });

            //"privacy policy"
            findPreference("v2_pref_privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    WebActivity.start(getActivity(),
                            "http://help.example/eula2.html",
                            getResources().getString(R.string.v2_privacy_policy));
                    return true;
                }
            });

            // Set version
            Context context = getActivity();
            // getPackageInfo declares NameNotFoundException, so the version summary and the group
            // entry are both set inside the try; if it throws, the group entry keeps no summary
            // and no long-click listener.
            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                findPreference("v2_pref_about_version").setSummary(version);
                LongClickablePreference preference = (LongClickablePreference) findPreference("v2_pref_qq_group");
                final String groupName = getString(R.string.drarino_qq_group);
                preference.setSummary(groupName);
                // A long press copies the group name as plain text to the clipboard and confirms
                // with a short toast. It uses the application context, so the listener does not
                // need the fragment to still be attached.
                preference.setLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) {
                        Context context = BoostApplication.getAppContext();
                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("support qq group", groupName);
                        clipboardManager.setPrimaryClip(clipData);
                        ToastUtils.showToast(context,
                                context.getString(R.string.drarino_qq_group_copied),
                                Toast.LENGTH_SHORT);
                        return true;
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only three keys are recognised and any other is ignored. Each branch acts only when its
         * switch is off, so an already-on setting gets no toast. setChecked does not call the
         * change listener, so the backing store is updated here directly and no stats event is
         * recorded.
         */
        private void activatePreference(Context context, String key) {
            Preference preference;
            if (StringUtils.equalsNullSafe(key, "v2_pref_persistent_notification")) {
                preference = findPreference(key);
                if (preference != null) {
                    SwitchPreference switchPref = (SwitchPreference) preference;
                    if (!switchPref.isChecked()) {
                        switchPref.setChecked(true);
                        AppSettings.setMasterNotificationState(switchPref.isChecked() ? Settings2.NotificationState.PinnedToTop : Settings2.NotificationState.Disabled);
                        Toast.makeText(context, R.string.v2_persistent_notification_enabled, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (StringUtils.equalsNullSafe(key, "v2_pref_background_usage_alerts")) {
                // Background alerts are turned on only when usage access is unsupported or needs
                // no permission; otherwise the request is dropped without a toast.
                if (!UsageAccess.getInstance().isSupported() || !UsageAccess.getInstance().needsPermission()) {
                    preference = findPreference(key);
                    if (preference != null) {
                        SwitchPreference switchPref = (SwitchPreference) preference;
                        if (!switchPref.isChecked()) {
                            switchPref.setChecked(true);
                            AppSettings.setBackgroundUsageAlerts(getActivity(), true);
                            Toast.makeText(context, R.string.v2_bg_data_alert_enabled_toast, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (StringUtils.equalsNullSafe(key, "v6_pref_show_locksreen_notification")) {
                preference = findPreference(key);
                if (preference != null) {
                    SwitchPreference switchPref = (SwitchPreference) preference;
                    if (!switchPref.isChecked()) {
                        switchPref.setChecked(true);
                        UserSettings.getInstance().setLockscreenNotificationShown(true);
                        Toast.makeText(context, R.string.v2_bg_data_alert_enabled_toast, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        /**
         * Only the background usage alerts key is handled. Like activatePreference, it updates the
         * switch and the stored value together and shows a toast only if the switch was on.
         */
        private void deactivatePreference(Context context, String key) {
            Preference preference;
            if (StringUtils.equalsNullSafe(key, "v2_pref_background_usage_alerts")) {
                preference = findPreference(key);
                if (preference != null) {
                    SwitchPreference switchPref = (SwitchPreference) preference;
                    if (switchPref.isChecked()) {
                        switchPref.setChecked(false);
                        AppSettings.setBackgroundUsageAlerts(getActivity(), false);
                        Toast.makeText(context, R.string.v2_bg_data_alert_disabled_toast, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
