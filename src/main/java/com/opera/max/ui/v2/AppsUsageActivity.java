/*
 * Hosts one of two app-usage fragments under a toolbar, choosing it from a string extra written by
 * the two launch helpers. The data mode travels in the intent and picks the toolbar colors, with
 * the top-savings screen always green. Launching and finishing both play slide animations.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.drarino.safedata.R;

public class AppsUsageActivity extends BaseActivity {
    private static final String FRAGMENT_EXTRA = "AppsUsageActivity.FRAGMENT";
    private static final String TITLE_EXTRA = "AppsUsageActivity.TITLE_ID";
    private static final String TAG_TOP_SAVINGS = "TopSavingsFragment";
    private static final String TAG_APP_USAGE = "AppUsageFragment";
    /**
     * Read in onCreate with Mobile as the default, before setupToolbar, because the toolbar colors
     * depend on it.
     */
    private TimelineDataMode dataMode;

    public static void launchTopSavings(Context context, TimelineDataMode dataMode) {
        Intent intent = new Intent(context, AppsUsageActivity.class);
        intent.putExtra(FRAGMENT_EXTRA, TAG_TOP_SAVINGS);
        intent.putExtra(TITLE_EXTRA, R.string.v2_summary_view_top_savings_title);
        dataMode.putInIntent(intent);
        context.startActivity(intent);
        // The slide animation is applied only when the caller is an Activity; other contexts just
        // start the screen.
        if (context instanceof Activity) {
            UiUtils.animateSlideForward((Activity) context);
        }
    }

    /**
     * No title extra is set here, so setupToolbar falls back to the all-time title string.
     */
    public static void launchAppUsage(Context context, TimelineDataMode dataMode) {
        Intent intent = new Intent(context, AppsUsageActivity.class);
        intent.putExtra(FRAGMENT_EXTRA, TAG_APP_USAGE);
        dataMode.putInIntent(intent);
        context.startActivity(intent);
        if (context instanceof Activity) {
            UiUtils.animateSlideForward((Activity) context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_toolbar);

        dataMode = TimelineDataMode.fromIntent(getIntent(), TimelineDataMode.Mobile);

        // A fragment is added only when the container is empty, so after recreation the restored
        // fragment is kept rather than duplicated.
        if (getSupportFragmentManager().findFragmentById(R.id.v2_activity_toolbar_content) == null) {
            Fragment fragment;
            // Any other extra value, including a missing one, yields AppUsageFragment.
            if (TAG_TOP_SAVINGS.equals(getIntent().getStringExtra(FRAGMENT_EXTRA)))
                fragment = AppUsageFragment2.newInstance(dataMode, null);
            else
                fragment = AppUsageFragment.newInstance(dataMode, null, -1, true);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.v2_activity_toolbar_content, fragment)
                    .commit();
        }

        setupToolbar();
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar)findViewById(R.id.v2_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        UiUtils.applyActionBarColors(this, getToolbarColor(), getToolbarDarkColor());

        int titleId = getIntent().getIntExtra(TITLE_EXTRA, R.string.v2_tab_title_all_time);
        getSupportActionBar().setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = false;
        if (item != null) {
            if (item.getItemId() == android.R.id.home) {
                finish();
                used = true;
            }
        }
        // The home button is handled by finish; every other item goes to the superclass.
        return !used ? super.onOptionsItemSelected(item) : used;
    }

    private int getToolbarColor() {
        int colorId;
        if (TAG_TOP_SAVINGS.equals(getIntent().getStringExtra(FRAGMENT_EXTRA))) {
            colorId = R.color.v2_material_green_primary;
        } else {
            // Every mode other than Mobile gets the teal color.
            switch (dataMode) {
            case Mobile: colorId = R.color.v2_material_blue_primary; break;
            default:     colorId = R.color.v2_material_teal_primary; break;
            }
        }
        return getResources().getColor(colorId);
    }

    private int getToolbarDarkColor() {
        int colorId;
        if (TAG_TOP_SAVINGS.equals(getIntent().getStringExtra(FRAGMENT_EXTRA))) {
            colorId = R.color.v2_material_green_primary_dark;
        } else {
            switch (dataMode) {
            case Mobile: colorId = R.color.v2_material_blue_primary_dark; break;
            default:     colorId = R.color.v2_material_teal_primary_dark; break;
            }
        }
        return getResources().getColor(colorId);
    }

    @Override
    public void finish() {
        // The slide-back animation runs after every finish, including the one triggered by the
        // home button.
        super.finish();
        UiUtils.animateSlideBack(this);
    }
}
