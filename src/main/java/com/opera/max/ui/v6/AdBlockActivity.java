package com.opera.max.ui.v6;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.statistics.BoostEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.GotoFunctionEvent;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The ad blocking screen: turns blocking on or off, shows today's and all-time blocked counts and
 * the filter date, checks for filter updates, and lists the apps whose ads were blocked, each
 * with its own switch. Started with EXTRA_FLAG, it turns blocking on as it opens.
 */
public class AdBlockActivity extends AppCompatActivity {
    /** Boolean extra: turn ad blocking on when the screen opens. */
    public static final String EXTRA_FLAG = "com.opera.max.adblock.start_with_boost";

    private CompoundButton enabledSwitch;
    private TextView todayCount;
    private TextView totalCount;
    private TextView updateTime;
    private AppListAdapter adapter;

    private final AdBlockManager.BlockCountListener countListener = new AdBlockManager.BlockCountListener() {
        @Override
        public void onBlocked(int count) {
            updateCounts();
        }
    };

    private final AdBlockManager.FilterChangeListener filterListener = new AdBlockManager.FilterChangeListener() {
        @Override
        public void onFiltersChanged() {
            updateState();
        }
    };

    /**
     * Opens the screen without turning blocking on.
     */
    public static void start(Context context) {
        start(context, false);
    }

    public static void start(Context context, boolean startWithBoost) {
        Intent intent = new Intent(context, AdBlockActivity.class);
        intent.putExtra(EXTRA_FLAG, startWithBoost);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v6_activity_ad_block);
        setTitle(R.string.v6_ad_block_title);

        enabledSwitch = (CompoundButton) findViewById(R.id.ad_block_switch);
        todayCount = (TextView) findViewById(R.id.ad_block_today_count);
        totalCount = (TextView) findViewById(R.id.ad_block_total_count);
        updateTime = (TextView) findViewById(R.id.ad_block_update_time);
        adapter = new AppListAdapter();
        ((ListView) findViewById(R.id.ad_block_app_list)).setAdapter(adapter);

        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // updateState calls setChecked, which fires this listener too. The comparison
                // keeps a switch that only mirrors the manager's state from calling setEnabled
                // again.
                if (checked != AdBlockManager.getInstance().isEnabled()) {
                    AdBlockManager.getInstance().setEnabled(checked);
                }
            }
        });
        findViewById(R.id.ad_block_check_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdBlockManager.getInstance().checkForUpdates();
            }
        });

        // Only a fresh start acts on the intent, so turning the screen does not enable again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest one.
        setIntent(intent);
        handleIntent(intent);
        // Refreshes at once so the switch shows blocking that the new intent just turned on.
        updateState();
    }

    /**
     * A "from" extra of 0 marks a start from the notification bar, which is recorded like the
     * other screens opened from there.
     */
    private void handleIntent(Intent intent) {
        boolean boost = intent.getBooleanExtra(EXTRA_FLAG, false);
        // A missing extra reads as -1, so only an explicit 0 counts as a start from the
        // notification bar.
        boolean fromNotification = intent.getIntExtra("com.opera.max.from", -1) == 0;
        if (fromNotification) {
            DrarinoStatsReporter.getInstance().recordEvent(
                    new GotoFunctionEvent(GotoFunctionEvent.GotoFeature.ad_block, GotoFunctionEvent.GotoWhere.notif_bar));
        }
        // Does nothing if blocking is already on, so the boost event is recorded only when this
        // start really enabled blocking.
        if (boost && !AdBlockManager.getInstance().isEnabled()) {
            AdBlockManager.getInstance().setEnabled(true);
            if (fromNotification) {
                DrarinoStatsReporter.getInstance().recordEvent(
                        new BoostEvent(BoostEvent.BoostType.BOOST_AD_BLOCK, BoostEvent.BoostWhere.NOTIFICATION_BAR));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are held only while resumed. The refresh comes after registering, so no change
        // is missed between the two.
        AdBlockManager.getInstance().addBlockCountListener(countListener);
        AdBlockManager.getInstance().addFilterListener(filterListener);
        updateState();
    }

    @Override
    protected void onPause() {
        // Removed in onPause to match onResume, so the manager holds no listener of a paused
        // screen.
        AdBlockManager.getInstance().removeBlockCountListener(countListener);
        AdBlockManager.getInstance().removeFilterListener(filterListener);
        super.onPause();
    }

    private void updateState() {
        AdBlockManager manager = AdBlockManager.getInstance();
        enabledSwitch.setChecked(manager.isEnabled());
        long time = manager.getUpdateTime();
        // A time of 0 or less means the filters were never updated.
        String updated = time > 0
                ? getString(R.string.v6_ad_block_updated, DateFormat.getDateFormat(this).format(new Date(time)))
                : getString(R.string.v6_ad_block_never_updated);
        updateTime.setText(updated);
        updateCounts();
    }

    private void updateCounts() {
        AdBlockManager manager = AdBlockManager.getInstance();
        todayCount.setText(String.valueOf(manager.getTodayBlockCount()));
        totalCount.setText(String.valueOf(manager.getTotalBlockCount()));
        // Every count callback also rebuilds the app list from the manager.
        adapter.setApps(manager.getBlockedAppsSorted());
    }

    /**
     * One row per app whose ads were blocked: its name, its count, and whether its ads are blocked.
     */
    private class AppListAdapter extends BaseAdapter {
        /**
         * Starts empty so getCount works before the first setApps. setApps keeps the list it is
         * given.
         */
        private List apps = new ArrayList();

        void setApps(List apps) {
            this.apps = apps;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public AdBlockManager.BlockedAppEntry getItem(int position) {
            return (AdBlockManager.BlockedAppEntry) apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // An app's uid serves as its row id.
            return getItem(position).uid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.v6_ad_block_app_item, parent, false);
            final AdBlockManager.BlockedAppEntry entry = getItem(position);
            ((TextView) row.findViewById(R.id.app_name)).setText(entry.getAppName());
            ((TextView) row.findViewById(R.id.block_count)).setText(String.valueOf(entry.blockCount));
            CheckBox blocked = (CheckBox) row.findViewById(R.id.app_blocked);
            // A recycled row still carries the listener of its former app. Without clearing it,
            // setChecked would change blocking for that app.
            blocked.setOnCheckedChangeListener(null);
            blocked.setChecked(AdBlockManager.getInstance().isAppBlocked(entry.getPackageName()));
            blocked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    AdBlockManager.getInstance().setAppBlocked(entry.getPackageName(), checked);
                }
            });
            return row;
        }
    }
}
