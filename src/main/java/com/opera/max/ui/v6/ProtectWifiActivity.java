/*
 * A single-tab activity that hosts ProtectWifiFragment and can start a Wi-Fi boost soon after it
 * resumes. launch sets a startWithBoost extra, handleIntent reads it and records statistics when
 * the from-extra is 0, and onResume uses the flag once to schedule a delayed boost on the
 * fragment. The fragment is tracked through onFragmentResumed and onFragmentPaused. Connectivity
 * events from EventBus schedule the boost again while the activity is resumed, or otherwise start
 * an intent from AppIntents.
 */
package com.opera.max.ui.v6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.opera.max.statistics.BoostEvent;
import com.opera.max.statistics.GotoFunctionEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ProtectWifiFragment;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.EventBus;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.UrgencyColors;
import com.opera.max.web.AppIntents;
import com.opera.max.web.ConnectivityEvent;
import com.drarino.safedata.R;

import java.util.Arrays;
import java.util.List;

public class ProtectWifiActivity extends BaseTabActivity implements ProtectWifiFragment.ProtectWifiListener {
    /**
     * Only page id 0 exists, so createPage and getPageTrackingInfo handle just that id.
     */
    private static final List TAB_INDEXES = Arrays.asList(0);
    ProtectWifiFragment fragment;
    /**
     * Set from the intent and cleared after its first use in onResume.
     */
    boolean startWithBoost = false;

    public static void startProtectWifi(Context context) {
        launch(context, true);
    }

    public static void startProtectWifiWithoutBoost(Context context) {
        launch(context, false);
    }

    private static void launch(Context context, boolean boost) {
        Intent intent = new Intent(context, ProtectWifiActivity.class);
        // Without a boost no extra is added, so handleIntent keeps the current flag.
        if (boost) {
            intent.putExtra("startWithBoost", true);
        }
        context.startActivity(intent);
        // The slide animation needs an Activity; other contexts only start the activity.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            UiUtils.animateSlideForward(activity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.v2_drawer_menu_protect_wifi);
        handleIntent(getIntent());
        // Registered here and unregistered in onDestroy, so events reach the activity for its
        // whole lifetime, even while paused.
        EventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent. The onResume that
        // follows onNewIntent then picks up a new boost request.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("startWithBoost")) {
                startWithBoost = intent.getBooleanExtra("startWithBoost", false);
            }
            // Only when this extra equals 0 does the visit get recorded as coming from the
            // notification bar; a boost started that way is recorded as well.
            if (intent.hasExtra("com.opera.max.from") && intent.getExtras().getInt("com.opera.max.from", -1) == 0) {
                DrarinoStatsReporter.getInstance().recordEvent(
                        new GotoFunctionEvent(GotoFunctionEvent.GotoFeature.wifi_protect, GotoFunctionEvent.GotoWhere.notif_bar));
                if (startWithBoost) {
                    DrarinoStatsReporter.getInstance().recordEvent(
                            new BoostEvent(BoostEvent.BoostType.BOOST_WIFI, BoostEvent.BoostWhere.NOTIFICATION_BAR));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (startWithBoost) {
            setupCollapsingAppBar();
            // Cleared so that a later resume, for example after leaving and coming back, does not
            // boost again.
            startWithBoost = false;
        }
    }

    private void setupCollapsingAppBar() {
        // The runnable runs after 500 ms on this thread's looper. It checks again that the
        // activity is resumed and that a fragment is attached, because either may have changed
        // during the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed() && fragment != null) {
                    fragment.boostNow(true);
                }
            }
        }, 500);
    }

    /**
     * While resumed, a connectivity event schedules the same delayed boost; otherwise it starts
     * the activity for the intent built by AppIntents.buildIntentCode20.
     */
    public void onEventMainThread(ConnectivityEvent event) {
        if (isResumed()) {
            setupCollapsingAppBar();
        } else {
            startActivity(AppIntents.buildIntentCode20(ProtectWifiActivity.this));
        }
    }


    @Override
    protected List getPageIds() {
        return TAB_INDEXES;
    }

    @Override
    protected Fragment createPage(int id) {
        // Any id other than 0 gives no page.
        return id == 0 ? ProtectWifiFragment.newInstance() : null;
    }

    @Override
    protected View createTabView(int id) {
        return null;
    }

    @Override
    protected int getBoostColor() {
        // Until a fragment is attached, the low-urgency colors are used.
        return fragment != null ? fragment.getAccentColor() :
                UrgencyColors.colorUrgencyLow;
    }

    @Override
    protected int getBoostBackgroundColor() {
        return fragment != null ? fragment.getBackgroundColor() :
                UrgencyColors.colorUrgencyDarkLow;
    }

    @Override
    protected boolean hasBoostButton() {
        return false;
    }

    @Override
    protected StatisticsTracker.EventName getPageTrackingInfo(int id) {
        return id == 0 ? StatisticsTracker.EventName.PROTECT_WIFI_TAB_DISPLAYED : null;
    }

    @Override
    public void onFragmentResumed(ProtectWifiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFragmentPaused(ProtectWifiFragment fragment) {
        // Clears the reference only for the fragment that is stored, so a late pause from an older
        // fragment does not drop a newer one.
        if (this.fragment == fragment) {
            this.fragment = null;
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the slide-back transition replaces the default close
        // animation.
        UiUtils.animateSlideBack(this);
    }
}
