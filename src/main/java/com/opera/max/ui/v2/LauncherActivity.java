/*
 * Shows a list of launchable apps through LauncherCard's item adapter and opens the one tapped. A
 * tap launches the app, logs the launch and closes this screen without an animation. The toolbar's
 * up button and back close it with the slide-back animation. The adapter is released when the
 * activity is destroyed.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.opera.max.ui.v2.cards.LauncherCard;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.ViewUtils;
import com.opera.max.web.ApplicationManager;
import com.drarino.safedata.R;

import java.util.HashMap;
import java.util.Map;

public final class LauncherActivity extends BaseActivity {
    private AppListAdapter adapter;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, LauncherActivity.class));
        if (context instanceof Activity) {
            UiUtils.animateSlideForward((Activity)context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_launcher);

        Toolbar toolbar = (Toolbar)findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // Up navigation and the green toolbar colors are applied only when the support action bar
        // was set up from the toolbar.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            int colorPrimary = ViewUtils.getColor2(this, R.color.v2_material_green_primary);
            int colorPrimaryDark = ViewUtils.getColor2(this, R.color.v2_material_green_primary_dark);
            UiUtils.applyActionBarColors(this, colorPrimary, colorPrimaryDark);
        }

        ListView listView = (ListView)findViewById(R.id.v2_list);
        adapter = new AppListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each list row is a LauncherItem. Closing follows the launch call even when no
                // launch intent was found, so the screen closes either way.
                LauncherCard.LauncherItem item = (LauncherCard.LauncherItem)parent.getItemAtPosition(position);
                launchApp(item.app);
                closeActivity(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item != null && item.getItemId() == android.R.id.home) {
            closeActivity(true);
        } else {
            // Items other than home fall through to the base class, and its result is returned.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        closeActivity(true);
    }

    private void closeActivity(boolean slideBack) {
        finish();
        if (slideBack) {
            UiUtils.animateSlideBack(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is created in onCreate, which always runs before onDestroy, so it is set
        // here.
        adapter.release();
    }

    private void launchApp(ApplicationManager.AppEntry app) {
        // Packages with no launch intent are skipped silently: nothing starts and nothing is
        // tracked.
        Intent intent = IntentUtils.getLaunchIntent(this, app.getDisplayPackage());
        if (intent != null) {
            startActivity(intent);
            trackLaunch(this, app);
        }
    }

    private void trackLaunch(Context context, ApplicationManager.AppEntry app) {
        // Logs the app label and display package as dimensions, together with the shared VPN
        // parameters.
        Map<StatisticsTracker.DimensionKey, String> params = new HashMap<StatisticsTracker.DimensionKey, String>();
        params.put(StatisticsTracker.DimensionKey.APP_NAME, app.getLabel());
        params.put(StatisticsTracker.DimensionKey.APP_PACKAGE_NAME, app.getDisplayPackage());
        StatisticsTracker.logUiActionWithParams(context,
                                                StatisticsTracker.EventName.LAUNCHER_ACTIVITY_APP_LAUNCH,
                                                params,
                                                StatisticsTracker.vpnParams);
    }

    /**
     * Supplies this screen's own row layout to the shared launcher adapter.
     */
    private static final class AppListAdapter extends LauncherCard.LauncherItemAdapter {
        private AppListAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.v2_activity_launcher_item;
        }
    }
}
