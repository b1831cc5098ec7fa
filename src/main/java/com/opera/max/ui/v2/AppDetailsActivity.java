/*
 * Shows one app's data usage on two pager pages, a daily view and a monthly view, each driven by a
 * picker that doubles as its page tab, and offers an overflow menu that toggles the app's mobile,
 * Wi-Fi, background and savings settings. start() packs the app id, tab index, span start and
 * timeline mode into an intent; both onCreate and onNewIntent pass it through applyIntent, which
 * sets appId, the selected page and the day and month spans. Fragments announce themselves through
 * listener callbacks, and each bind step pushes the icon cache, app id and span only once all of
 * them exist, so binding works whichever side is ready first. Picker selections flow to the
 * fragments, fragment changes flow back to the pickers, and lifecycle events reach both pickers as
 * visibility actions.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppBlockManager;
import com.opera.max.web.AppWhitelist;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.opera.max.web.PreinstallHandler;
import com.drarino.safedata.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the smart-menu listener for the overflow toggles and as the callback target of both the
 * daily and the monthly fragment.
 */
public class AppDetailsActivity extends BaseActivity implements
        SmartMenu.OnItemSelectedListener, AppDailyFragment.AppDailyListener, AppMonthlyFragment.AppMonthlyListener {
    /**
     * Intent extra keys read back by readAppId, readTabIndex and applyIntent.
     */
    public static final String EXTRA_APP_ID = "com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_APP_ID";
    public static final String EXTRA_TAB_INDEX = "com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_TAB_INDEX";
    public static final String EXTRA_SPAN_START = "com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_SPAN_START";

    /**
     * The wifi flag chooses the starting page: true stores tab index 0 (daily), false stores 1
     * (monthly). SINGLE_TOP with REORDER_TO_FRONT lets an existing instance be reused, which then
     * receives the intent in onNewIntent instead of onCreate.
     */
    public static void start(Context context, TimelineDataMode timelineType, int appId, long timestamp, boolean wifi) {
        Intent intent = new Intent(context, AppDetailsActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_TAB_INDEX, wifi ? 0 : 1);
        intent.putExtra(EXTRA_SPAN_START, timestamp);
        timelineType.putInIntent(intent);

        HintManager.HintType.AppDetails.hide(context);

        context.startActivity(intent);

        // The forward slide animation is applied only when the caller is an Activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            UiUtils.animateSlideForward(activity);
        }
    }

    /**
     * Two-page adapter whose logical index 0 is the daily page and 1 the monthly page; positions
     * are translated through getMirroredPosition, so the on-screen order may be flipped depending
     * on the configuration given to the superclass.
     */
    private class AppDetailsPagerAdapter extends MirroredViewPager.MirroredPagerAdapter
            implements PagerViewTab.TabProvider {

        public AppDetailsPagerAdapter() {
            super(AppDetailsActivity.this.getResources().getConfiguration(),
                    AppDetailsActivity.this.getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is created with the current timeline mode; the activity keeps no
            // reference from this return value and learns of the fragment only through
            // registerFragment and onAttached.
            return getMirroredPosition(position) == 0 ?
                    AppDailyFragment.newInstance(timelineType) :
                    AppMonthlyFragment.newInstance(timelineType);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because each tab is a picker view supplied by getTabView.
            return "";
        }

        @Override
        public View getTabView(ViewGroup parent, int position) {
            // The picker for a page is its own tab, so the day picker is the tab of the daily page
            // and the month picker the tab of the monthly page.
            switch (getMirroredPosition(position)) {
                case 0:
                    return dayPicker;
                default:
                    assert position == 1;
                    return monthPicker;
            }
        }

        /**
         * Ids follow the logical page rather than the on-screen position, so each fragment keeps
         * the same id even when the order is mirrored.
         */
        @Override
        public long getItemId(int position) {
            return getMirroredPosition(position);
        }
    }

    private ViewPager viewPager;
    /**
     * Icon cache shared by both fragments; created in onCreate and released in onDestroy, and the
     * bind methods skip binding while it is null.
     */
    private IconCache webSession;

    private SmartMenu smartMenu;
    private AppDailyFragment dayFragment;
    private AppMonthlyFragment monthFragment;
    private DayPicker dayPicker;
    private MonthPicker monthPicker;
    /**
     * -3 marks "no app id yet"; bindings are skipped while it holds, and findSelectableApp also
     * rejects any id that is not positive.
     */
    private int appId = -3;
    /**
     * Both spans stay null until applyIntent sees a valid tab index and span start; the fragments
     * are not bound before then.
     */
    private TimeRange daySpan;
    private TimeRange monthSpan;
    private TimelineDataMode timelineType = TimelineDataMode.Mobile;
    /**
     * Rebuilt on every onCreateOptionsMenu; stays null when no launch intent is found for the
     * app's package.
     */
    private Intent launchIntent;
    /**
     * At most one toast is kept, so a new message cancels the one still showing.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any fragment can register, so registerFragment and onAttached find a
        // cache to bind.
        webSession = new IconCache(this, 1);

        setContentView(R.layout.v2_activity_app_details);

        viewPager = (ViewPager)findViewById(R.id.v2_view_pager);
        AppDetailsPagerAdapter adapter = new AppDetailsPagerAdapter();
        viewPager.setAdapter(adapter);
        // Starts on the logical daily page; applyIntent may switch pages afterwards.
        viewPager.setCurrentItem(adapter.getMirroredPosition(0));

        PagerViewTabStrip pagerTabStrip = (PagerViewTabStrip)findViewById(R.id.v2_page_tabs);

        timelineType = TimelineDataMode.fromIntent(getIntent(), TimelineDataMode.Mobile);

        // Read straight from the intent here because the pickers need them before applyIntent
        // stores appId.
        int initAppId = readAppId(getIntent());
        int initTabIndex = readTabIndex(getIntent());

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dayPicker = (DayPicker)inflater.inflate(R.layout.v2_day_picker, pagerTabStrip, false);
        dayPicker.setListener(new PickerUtils.SelectionListener() {
            @Override
            public void onSelected(TimeRange selected) {
                // Selections are forwarded only while a daily fragment is registered;
                // unregisterFragment sets the reference back to null.
                if (dayFragment != null) {
                    dayFragment.setTimeSpan(selected);
                }
            }
        });

        dayPicker.init(initAppId, timelineType);
        // Only the picker of the starting tab is enabled: tab index 1 enables just the month
        // picker, and any other value, including the default -1, enables just the day picker.
        dayPicker.setEnabled(initTabIndex != 1);

        monthPicker = (MonthPicker)inflater.inflate(R.layout.v2_month_picker, pagerTabStrip, false);
        monthPicker.setListener(new PickerUtils.SelectionListener() {
            @Override
            public void onSelected(TimeRange selected) {
                if (monthFragment != null){
                    monthFragment.setTimeSpan(selected);
                }
            }
        });

        monthPicker.init(initAppId, timelineType);
        monthPicker.setEnabled(initTabIndex == 1);

        // Attached after both pickers are inflated, because getTabView returns them as the tab
        // views.
        pagerTabStrip.setViewPager(viewPager, adapter);

        Toolbar toolbar = (Toolbar)findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The null check still guards the calls when assertions are disabled at run time.
        assert actionBar != null;
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // The primary colour is reused for the tab strip so it matches the action bar.
            int mainPurple = getResources().getColor(R.color.v6_color_primary);
            int darkPurple = getResources().getColor(R.color.v6_color_primary_dark);
            UiUtils.applyActionBarColors(this, mainPurple, darkPurple);
            pagerTabStrip.setBackgroundColor(mainPurple);
        }

        // Runs after the views exist, because applyIntent writes the title text and selects the
        // pager page.
        applyIntent(getIntent());

        // A fragment that registered before applyIntent set the spans was skipped by the ready
        // check, so it is bound here.
        if (dayFragment != null) {
            bindDayFragment();
        }
        if (monthFragment != null) {
            bindMonthFragment();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        // The menu is inflated only for an app that findSelectableApp accepts; otherwise the
        // default menu handling applies.
        ApplicationManager.AppEntry appEntry = findSelectableApp();
        if (appEntry != null) {
            // Show menu
            getMenuInflater().inflate(R.menu.v2_menu_app_details, menu);

            final View menuView = menu.findItem(R.id.v2_overflow_menu_app_details).getActionView();
            result = true;

            ApplicationManager.AppEntry appInfo = ApplicationManager.getInstance(this).getEntry(appId);

            // Built once and reused, so the item removals below are decided only when the menu is
            // first created.
            if (smartMenu == null) {
                smartMenu = (SmartMenu)getLayoutInflater().inflate(R.layout.v2_smart_menu_app_details_overflow, null);
                smartMenu.setItemSelectedListener(this);
                // The mobile data row is dropped when UiUtils.isNetworkConnected is false;
                // updateMenuState checks the same condition before touching that row.
                if (!UiUtils.isNetworkConnected(this)) {
                    smartMenu.removeItem(R.id.v2_menu_app_details_mobile_data);
                }

                // The background data row is dropped when the app cannot be restricted;
                // updateMenuState finds out by looking the row up.
                if (!AppBlockManager.isRestrictable(appInfo)) {
                    smartMenu.removeItem(R.id.v2_menu_app_details_background_data);
                }
            }
            if (menuView != null) {
                smartMenu.attachToAnchorView(menuView);
            }

            // Reset on every rebuild so a launch intent from an earlier app is not reused.
            launchIntent = null;
            MenuItem launchMenuItem = menu.findItem(R.id.v2_launch_application);
            if (appInfo != null && appInfo.hasUid()) {
                launchIntent = IntentUtils.getLaunchIntent(this, appInfo.getPackageName());
                if (launchIntent != null) {
                    launchMenuItem.setVisible(true);
                }
            }
        } else {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public void onSmartItemSelected(int id) {
        lowBit(id);
    }

    @Override
    public void onPrepareSmartMenu() {
        updateMenuState();
    }

    /**
     * Copies the app's current state into each menu row: icon, enabled or disabled summary, and
     * checked flag.
     */
    private void updateMenuState() {
        ApplicationManager.AppEntry appEntry = findSelectableApp();

        ImageView wifiIcon = (ImageView)smartMenu.findViewById(R.id.v2_menu_app_details_wifi_data_icon);
        TextView wifiSummary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_wifi_data_summary);
        if (appEntry.isBlocked(false)) {
            wifiIcon.setImageResource(R.drawable.v2_icon_wireless_off_40);
            wifiSummary.setText(R.string.v2_disabled);
            smartMenu.setChecked(R.id.v2_menu_app_details_wifi_data, false);
        } else {
            wifiIcon.setImageResource(R.drawable.v2_icon_wireless_40);
            wifiSummary.setText(R.string.v2_enabled);
            smartMenu.setChecked(R.id.v2_menu_app_details_wifi_data, true);
        }

        ImageView savingsIcon = (ImageView)smartMenu.findViewById(R.id.v2_menu_app_details_savings_icon);
        TextView savingsSummary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_savings_summary);
        if (appEntry.isSavingsBlocked()) {
            savingsIcon.setImageResource(R.drawable.v2_icon_savings_off_40);
            savingsSummary.setText(R.string.v2_disabled);
            smartMenu.setChecked(R.id.v2_menu_app_details_savings, false);
        } else {
            savingsIcon.setImageResource(R.drawable.v2_icon_savings_on_40);
            savingsSummary.setText(R.string.v2_enabled);
            smartMenu.setChecked(R.id.v2_menu_app_details_savings, true);
        }

        if (smartMenu.findViewById(R.id.v2_menu_app_details_background_data) != null) {
            ImageView backDataIcon = (ImageView)smartMenu.findViewById(R.id.v2_menu_app_details_background_data_icon);
            TextView backDataSummary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_background_data_summary);

            // Background data counts as disabled only when it is blocked for both flag values; for
            // example, blocked for true but not for false shows as enabled.
            if (appEntry.isBackgroundBlocked(true) && appEntry.isBackgroundBlocked(false)) {
                if (timelineType == TimelineDataMode.Mobile) {
                }
                backDataIcon.setImageResource(R.drawable.v2_background_off_40);
                backDataSummary.setText(R.string.v2_disabled);
                smartMenu.setChecked(R.id.v2_menu_app_details_background_data, false);
            } else {
                // The enabled background icon follows the timeline mode: Mobile shows the mobile
                // variant, any other mode the Wi-Fi variant.
                backDataIcon.setImageResource(timelineType == TimelineDataMode.Mobile ?
                        R.drawable.v2_icon_background_mobile_on_40 :
                        R.drawable.v2_icon_background_wifi_on_40);
                backDataSummary.setText(R.string.v2_enabled);
                smartMenu.setChecked(R.id.v2_menu_app_details_background_data, true);
            }
        }

        // Uses the same connectivity check that decided whether the mobile row was removed.
        if (UiUtils.isNetworkConnected(this)) {
            ImageView mobileIcon = (ImageView)smartMenu.findViewById(R.id.v2_menu_app_details_mobile_data_icon);
            TextView mobileSummary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_mobile_data_summary);
            if (appEntry.isBlocked(true)) {
                mobileIcon.setImageResource(R.drawable.v2_icon_mobile_off_40);
                mobileSummary.setText(R.string.v2_disabled);
                smartMenu.setChecked(R.id.v2_menu_app_details_mobile_data, false);
            } else {
                mobileIcon.setImageResource(R.drawable.v2_icon_mobile_40);
                mobileSummary.setText(R.string.v2_enabled);
                smartMenu.setChecked(R.id.v2_menu_app_details_mobile_data, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The pickers are told HIDE while paused and SHOW again on resume.
        dispatchVisibility(VisibilityContract.VisibilityAction.HIDE);
    }

    @Override
    public void onResume() {
        super.onResume();

        dispatchVisibility(VisibilityContract.VisibilityAction.SHOW);
    }

    @Override
    protected void onDestroy() {
        // The pending toast is cancelled so it does not outlive the screen.
        cancelToast();
        // Pickers get REMOVE before the base class tears down; the icon cache is released
        // afterwards and nulled so the bind methods skip it.
        dispatchVisibility(VisibilityContract.VisibilityAction.REMOVE);
        super.onDestroy();

        if(webSession != null) {
            webSession.release();
            webSession = null;
        }
    }

    @Override
    protected Map getAnalyticsParams() {
        // Adds the app name and package to the base parameters only when the entry exists and each
        // value is non-empty; otherwise the base map is returned unchanged.
        Map result = super.getAnalyticsParams();
        ApplicationManager.AppEntry packageName = ApplicationManager.getInstance(this).getEntry(appId);
        if (packageName != null) {
            String appName = packageName.getLabel();
            String packagename = packageName.getPackageName();

            if (!StringUtils.isEmpty(appName)) {
                result.put(StatisticsTracker.DimensionKey.APP_NAME, appName);
            }
            if (!StringUtils.isEmpty(packagename)) {
                result.put(StatisticsTracker.DimensionKey.APP_PACKAGE_NAME, packagename);
            }
        }

        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent; the reused activity then
        // re-applies it and rebinds whichever fragments are registered.
        setIntent(intent);

        applyIntent(getIntent());
        if (dayFragment != null) {
            bindDayFragment();
        }
        if (monthFragment != null) {
            bindMonthFragment();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the back navigation plays the slide-back transition.
        UiUtils.animateSlideBack(this);
    }

    /**
     * Handles a smart-menu tap by flipping one setting. Each case shows a toast with the app
     * label, updates the row's summary text, logs the change and hides the matching hint; icons
     * and checked flags are refreshed by updateMenuState on the next onPrepareSmartMenu.
     */
    private void lowBit(int id) {
        // The three blocking toggles first go through UsageAccessDialog.showOrNotify, and when it
        // returns true the tap is dropped without a change; the savings toggle skips this step.
        if ((id == R.id.v2_menu_app_details_mobile_data
                || id == R.id.v2_menu_app_details_background_data
                || id == R.id.v2_menu_app_details_wifi_data)
                && UsageAccessDialog.showOrNotify((Context) this, UsageAccessDialog.LaunchContext.APP_BLOCKING)) {
            return;
        }

        ApplicationManager.AppEntry appEntry = findSelectableApp();

        switch (id) {
            case R.id.v2_menu_app_details_mobile_data: {
                TextView mobileSummary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_mobile_data_summary);
                if (appEntry.isBlocked(true)) {
                    appEntry.setBlocked(false, true);
                    showMessage(getString(R.string.v2_enabled_mobile_data_access_for_app, appEntry.getLabel()));
                    mobileSummary.setText(R.string.v2_enabled);
                    logBlockingChange(appEntry, StatisticsTracker.EventName.APPLICATION_UNBLOCKED_MOBILE);
                } else {
                    appEntry.setBlocked(true, true);
                    showMessage(getString(R.string.v2_disabled_mobile_data_access_for_app, appEntry.getLabel()));
                    mobileSummary.setText(R.string.v2_disabled);
                    logBlockingChange(appEntry, StatisticsTracker.EventName.APPLICATION_BLOCKED_MOBILE_VIA_APP_DETAILS_MENU);
                }

                HintManager.HintType.AppMobileBlocking.hide(this);
            } break;
            case R.id.v2_menu_app_details_wifi_data: {
                TextView wifiSummary = (TextView) smartMenu.findViewById(R.id.v2_menu_app_details_wifi_data_summary);
                if (appEntry.isBlocked(false)) {
                    appEntry.setBlocked(false, false);
                    showMessage(getString(R.string.v2_enabled_wifi_data_access_for_app, appEntry.getLabel()));
                    wifiSummary.setText(R.string.v2_enabled);
                    logBlockingChange(appEntry, StatisticsTracker.EventName.APPLICATION_UNBLOCKED_WIFI);
                } else {
                    appEntry.setBlocked(true, false);
                    showMessage(getString(R.string.v2_disabled_wifi_data_access_for_app, appEntry.getLabel()));
                    wifiSummary.setText(R.string.v2_disabled);
                    logBlockingChange(appEntry, StatisticsTracker.EventName.APPLICATION_BLOCKED_WIFI_VIA_APP_DETAILS_MENU);
                }
                HintManager.HintType.AppWifiBlocking.hide(this);

            } break;
            case R.id.v2_menu_app_details_savings: {
                TextView savingsSummary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_savings_summary);
                if (appEntry.isSavingsBlocked()) {
                    appEntry.setSavingsBlocked(false);
                    // When savings are turned back on, an app that AppWhitelist.isYoutubeExempt
                    // accepts gets a long compatibility warning instead of the usual confirmation.
                    if (AppWhitelist.isYoutubeExempt(appEntry)) {
                        showToast(getString(R.string.v2_media_savings_compatibility_warning), Toast.LENGTH_LONG);
                    } else {
                        showMessage(getString(R.string.v2_enabled_savings_for_app, appEntry.getLabel()));
                    }

                    savingsSummary.setText(R.string.v2_enabled);
                    logBlockingChange(appEntry, StatisticsTracker.EventName.APPLICATION_UNBLOCKED_SAVINGS);
                } else {
                    appEntry.setSavingsBlocked(true);
                    showMessage(getString(R.string.v2_disabled_savings_for_app, appEntry.getLabel()));
                    savingsSummary.setText(R.string.v2_disabled);
                    logBlockingChange(appEntry, StatisticsTracker.EventName.APPLICATION_BLOCKED_SAVINGS_VIA_APP_DETAILS_MENU);
                }

                HintManager.HintType.AppSavingsBlocking.hide(this);
            } break;
            case R.id.v2_menu_app_details_background_data: {
                TextView backDataSummary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_background_data_summary);
                // Background data is toggled as a pair: if both flag values are blocked, both are
                // unblocked; if only one is blocked, the tap blocks both.
                if (appEntry.isBackgroundBlocked(true) && appEntry.isBackgroundBlocked(false)) {
                    appEntry.setBackgroundBlocked(false, true);
                    appEntry.setBackgroundBlocked(false, false);
                    showMessage(getString(R.string.v2_enabled_background_data_for_app, appEntry.getLabel()));
                    backDataSummary.setText(R.string.v2_enabled);
                    logBlockingChange(appEntry, StatisticsTracker.EventName.APPLICATION_UNBLOCKED_BACKGROUND);
                } else {
                    appEntry.setBackgroundBlocked(true, true);
                    appEntry.setBackgroundBlocked(true, false);
                    showMessage(getString(R.string.v2_disabled_background_data_for_app, appEntry.getLabel()));
                    backDataSummary.setText(R.string.v2_disabled);
                    logBlockingChange(appEntry, StatisticsTracker.EventName.APPLICATION_BLOCKED_BACKGROUND_VIA_APP_DETAILS_MENU);
                }
                HintManager.HintType.AppBackgroundBlocking.hide(this);
            } break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item != null) {
            switch (item.getItemId()) {
                // Home goes through the overridden finish, so it also plays the slide-back
                // animation.
                case android.R.id.home:
                    finish();
                    return result;
                case R.id.v2_launch_application:
                    HintManager.HintType.LaunchApplicationButton.hide(this);
                    // Uses the intent stored by onCreateOptionsMenu, which only makes this item
                    // visible when that intent is not null.
                    startActivity(launchIntent);
                    return result;
            }
        }

        // A null item and every other id fall through to the base class.
        result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Returns null when the OEM flag disableBlockedApps is set, when appId is not positive (which
     * covers the -3 default), when no entry exists, or when the entry is excluded.
     */
    private ApplicationManager.AppEntry findSelectableApp() {
        if (!PreinstallHandler.getInstance(this).getOemFlags().disableBlockedApps && appId > 0) {
            ApplicationManager.AppEntry entry = ApplicationManager.getInstance(this).getEntry(appId);
            if (entry != null && !entry.isExcluded()) {
                return entry;
            }
        }

        return null;
    }

    private void logBlockingChange(ApplicationManager.AppEntry entry, StatisticsTracker.EventName eventName) {
        Map params = new HashMap<>();
        // Logs the label and display package of the resolved effective entry rather than of the
        // entry itself.
        params.put(StatisticsTracker.DimensionKey.APP_NAME, entry.resolveEffective().getLabel());
        params.put(StatisticsTracker.DimensionKey.APP_PACKAGE_NAME, entry.resolveEffective().getDisplayPackage());
        StatisticsTracker.logUiActionWithParams(this, eventName, params, StatisticsTracker.vpnParams);
    }

    private void showToast(CharSequence message, int duration) {
        // Cancelling first keeps rapid taps from queuing up a series of toasts.
        cancelToast();
        toast = Toast.makeText(this, message, duration);
        toast.show();
    }

    private void showMessage(CharSequence message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Returns -3 when the intent is null or has no app id extra.
     */
    private int readAppId(Intent intent) {
        assert intent != null;
        return intent != null ?
                intent.getIntExtra(EXTRA_APP_ID, -3) :
                -3;
    }

    /**
     * Returns -1 when the extra is missing; applyIntent ignores any value other than 0 or 1.
     */
    private int readTabIndex(Intent intent) {
        return intent.getIntExtra(EXTRA_TAB_INDEX, -1);
    }

    private void applyIntent(Intent intent) {
        assert intent != null;
        if (intent != null) {

            appId = readAppId(intent);
            assert appId != -3;
            // The title comes from the app manager's display name for the id.
            if (appId != -3) {
                ApplicationManager appManager = ApplicationManager.getInstance(this);
                String appName = appManager.getDisplayName(appId);
                TextView titleText = (TextView)findViewById(R.id.v2_app_details_title);
                titleText.setText(appName);
            }

            int tabIndex = readTabIndex(intent);
            assert tabIndex == 0 || tabIndex == 1;
            // With an invalid tab index, neither the page nor the spans change, so the spans keep
            // their earlier values or stay null.
            if (tabIndex == 0 || tabIndex == 1) {
                viewPager.setCurrentItem(((AppDetailsPagerAdapter)viewPager.getAdapter()).getMirroredPosition(tabIndex));
                long startSpan = intent.getLongExtra(EXTRA_SPAN_START, -1);
                assert startSpan >= 0;
                if (startSpan >= 0) {
                    long monthStart = TimeRange.startOfMonth(startSpan);
                    // On the monthly tab with a start in the current month, the day span starts
                    // today; in every other case it starts at the day containing startSpan. For
                    // example, a startSpan in an earlier month on tab 1 uses that day, not today.
                    long dayStart = (tabIndex == 1 && monthStart ==TimeRange.startOfThisMonth()) ? TimeRange.startOfToday() : TimeRange.startOfDay(startSpan);

                    // Each length is the difference to the next day or month start, not a fixed
                    // duration.
                    daySpan = new TimeRange(dayStart, TimeRange.addDays(dayStart, 1) - dayStart);
                    monthSpan = new TimeRange(monthStart, TimeRange.addMonths(monthStart, 1) - monthStart);
                }
            }

            // The options menu is rebuilt so it reflects the app id just read.
            invalidateOptionsMenu();
        }
    }

    /**
     * Pushes the cache, app id and day span into the daily fragment, and does nothing when any of
     * them is missing.
     */
    private void bindDayFragment() {
        assert dayFragment != null && daySpan != null && webSession != null && appId != -3;
        if (dayFragment != null && daySpan != null && webSession != null && appId != -3) {
            dayFragment.setIconsCache(webSession);
            dayFragment.setAppId2(appId);
            dayFragment.applyTimeSpan(daySpan);
        }
    }

    /**
     * Same as bindDayFragment but for the monthly fragment and the month span.
     */
    private void bindMonthFragment() {
        assert monthFragment != null && monthSpan != null && webSession != null && appId != -3;
        if (monthFragment != null && monthSpan != null && webSession != null && appId != -3) {
            monthFragment.setIconsCache(webSession);
            monthFragment.setAppId(appId);
            monthFragment.applyTimeSpan(monthSpan);
        }
    }

    @Override
    public void onTimeSpanChanged(long start) {
        assert dayPicker != null;
        if (dayPicker != null) {
            dayPicker.display(start);
        }
    }

    @Override
    public void registerFragment(AppDailyFragment dayFragment) {
        // Binds at once when the cache, app id and day span are ready; otherwise onCreate or
        // onNewIntent binds it later.
        this.dayFragment = dayFragment;

        if(webSession != null && appId != -3 && daySpan != null) {
            bindDayFragment();
        }
    }

    @Override
    public void unregisterFragment(AppDailyFragment dayFragment) {
        // Clearing the reference stops the day picker from forwarding selections to a fragment
        // that is gone.
        this.dayFragment = null;
    }

    @Override
    public void onTimestampChanged(long timestamp) {
        assert monthPicker != null;
        if (monthPicker != null) {
            monthPicker.display(timestamp);
        }
    }

    @Override
    public void onAttached(AppMonthlyFragment monthFragment) {
        // Binds at once only when the cache, app id and month span are all ready.
        this.monthFragment = monthFragment;

        if (webSession != null && appId != -3 && monthSpan != null) {
            bindMonthFragment();
        }
    }

    @Override
    public void onDetached(AppMonthlyFragment monthFragment) {
        // Clearing the reference stops the month picker from forwarding selections.
        this.monthFragment = null;
    }

    /**
     * Forwards one visibility action to both pickers, skipping any picker that does not exist yet.
     */
    private void dispatchVisibility(VisibilityContract.VisibilityAction action) {
        assert dayPicker != null;
        if (dayPicker != null) {
            dayPicker.onVisibilityEvent(action);
        }
        assert monthPicker != null;
        if (monthPicker != null) {
            monthPicker.onVisibilityEvent(action);
        }
    }
}
