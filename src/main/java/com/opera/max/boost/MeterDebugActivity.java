/*
 * Debug screen that shows the mobile data, Wi-Fi data and Wi-Fi protect meters as text, each with
 * a button that tries to start a boost. Listeners added in onCreate and removed in onDestroy copy
 * a meter's full state into a snapshot and redraw it whenever the meter reports a change. While
 * the screen is resumed, a task repeats every second to refresh only the elapsed times shown. The
 * snapshots are the single source of the displayed text, so both paths redraw from them.
 */
package com.opera.max.boost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.RepeatableTask;
import com.opera.max.web.WebMonitors;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MeterDebugActivity extends BaseActivity {
    private TextView mobileMeterText;
    /**
     * Last captured state per meter; the one-second refresh overwrites only the time field before
     * redrawing.
     */
    private final MeterSnapshot mobileSnapshot = new MeterSnapshot();
    private TextView protectMeterText;
    private final ProtectMeterSnapshot protectSnapshot = new ProtectMeterSnapshot();
    /**
     * Each run calls getScreenName, which posts this task again one second later, so the loop
     * continues until cancel2 is called.
     */
    private final RepeatableTask refreshTask = new RepeatableTask() {
        @Override
        protected void execute2() {
            MeterDebugActivity.this.getScreenName();
        }
    };
    private TextView wifiMeterText;
    private final MeterSnapshot wifiSnapshot = new MeterSnapshot();

    /**
     * Copies a BoostController's state at capture time so toString can render it without querying
     * the meter again.
     */
    private static class MeterSnapshot {
        private boolean debugMode;
        private String state;
        private long timeSinceBoost;
        private boolean wasBoosted;
        private int level;

        private int previousLevel;
        /**
         * The lists start empty so they are not null before the first capture.
         */
        private List currentUsage = new ArrayList();
        private List previousUsage = new ArrayList();

        public void capture(BoostController boostMeter) {
            this.debugMode = boostMeter.isDebugMode();
            this.wasBoosted = boostMeter.wasBoosted();
            this.level = boostMeter.getLevel();
            this.previousLevel = boostMeter.getPreviousLevel();
            this.state = boostMeter.getUrgency().toString();
            this.timeSinceBoost = boostMeter.getBoostDuration();
            this.currentUsage = boostMeter.getRunningApps(true);
            this.previousUsage = boostMeter.getPreviousApps(true);
        }

        /**
         * Takes a BoostMeter rather than a BoostController, so updateMeter can call it without a
         * cast.
         */
        public void updateTime(BoostMeter boostMeter) {
            this.timeSinceBoost = boostMeter.getBoostDuration();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("mode: ").append(this.debugMode ? "DEBUG" : "NORMAL");
            builder.append("; was boosted: ").append(this.wasBoosted ? "YES" : "NO").append("\n\n");
            builder.append("Current level: ").append(this.level).append(" / 100\n");
            builder.append("Previous level: ").append(this.previousLevel).append(" / 100\n");
            builder.append(this.state).append("\n");
            builder.append("Time since boost: ").append(formatDuration(this.timeSinceBoost)).append("\n");
            // The current and previous app lists are each shown as an app count, total bytes used
            // and extra bytes, labelled as saved.
            builder.append("Curr. usage: ").append(this.currentUsage.size()).append(" apps, ").append(DataSizeFormatter.formatBytesWithUnit(WebMonitors.sumTotal(this.currentUsage))).append(" used, ").append(DataSizeFormatter.formatBytesWithUnit(WebMonitors.sumExtra(this.currentUsage))).append(" saved\n");
            builder.append("Prev. usage: ").append(this.previousUsage.size()).append(" apps, ").append(DataSizeFormatter.formatBytesWithUnit(WebMonitors.sumTotal(this.previousUsage))).append(" used, ").append(DataSizeFormatter.formatBytesWithUnit(WebMonitors.sumExtra(this.previousUsage))).append(" saved");
            return builder.toString();
        }

        /**
         * Splits milliseconds into whole hours, leftover minutes and leftover seconds. For
         * example, 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3,725 - 3,720 = 5 seconds,
         * so "01:02:05". Hours do not wrap at 24, so 90,000,000 ms prints "25:00:00".
         */
        private static String formatDuration(long duration) {
            return String.format(Locale.US, "%02d:%02d:%02d", new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toHours(duration)), Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration))), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)))});
        }
    }

    /**
     * Same role as MeterSnapshot for the protect meter, which reports a network state, the time
     * spent in that state and one list of items instead of current and previous usage.
     */
    private static class ProtectMeterSnapshot {
        private boolean debugMode;
        private String networkState;
        private long timeSinceChange;
        private boolean wasBoosted;
        private int level;
        private List usage = new ArrayList();

        public void capture(ProtectMeter boostMeter) {
            this.debugMode = boostMeter.isDebugMode();
            this.wasBoosted = boostMeter.wasBoosted();
            this.level = boostMeter.getLevel();
            this.networkState = boostMeter.getState().name();
            this.timeSinceChange = boostMeter.getTimeInState();
            this.usage = boostMeter.getItems();
        }

        public void updateTime(ProtectMeter boostMeter) {
            this.timeSinceChange = boostMeter.getTimeInState();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("mode: ").append(this.debugMode ? "DEBUG" : "NORMAL");
            builder.append("; was boosted: ").append(this.wasBoosted ? "YES" : "NO").append("\n\n");
            builder.append("Current level: ").append(this.level).append(" / 100\n");
            builder.append("Network state: ").append(this.networkState).append("\n");
            builder.append("Time since state change: ").append(formatDuration(this.timeSinceChange)).append("\n");
            // Only the total byte sum of the items is shown, with no app count or extra bytes.
            builder.append("State usage: ").append(DataSizeFormatter.formatBytesWithUnit(WebMonitors.sumTotal(this.usage)));
            return builder.toString();
        }

        /**
         * Same formatting as MeterSnapshot.formatDuration.
         */
        private static String formatDuration(long duration) {
            return String.format(Locale.US, "%02d:%02d:%02d", new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toHours(duration)), Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration))), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)))});
        }
    }

    public static void start(Activity parent) {
        parent.startActivity(new Intent(parent, MeterDebugActivity.class));
        // Plays the forward slide transition after starting; finish plays the matching back slide.
        UiUtils.animateSlideForward(parent);
    }

    /**
     * When startBoost returns false, nothing is redrawn or scheduled and false is returned.
     * Otherwise the meter is redrawn at once and a refresh is posted for one second later.
     */
    private boolean updateIfReady(BoostMeter boostMeter) {
        if (!boostMeter.startBoost()) {
            return false;
        }
        showMeter(boostMeter);
        this.refreshTask.postDelayed2(1000L);
        return true;
    }

    /**
     * Redraws the full snapshot of whichever controller reports a boost change.
     */
    private final BoostController.BoostListener boostMeterListener = new BoostController.BoostListener() {
        @Override
        public void onBoostChanged(BoostController boostMeter) {
            MeterDebugActivity.this.showMeter(boostMeter);
        }
    };

    /**
     * Added to all three meters, so a level change from any of them redraws the matching snapshot.
     */
    private final BoostMeter.MeterLevelListener dataMeterListener = new BoostMeter.MeterLevelListener() {
        @Override
        public void onMeterLevelChanged(BoostMeter meter) {
            MeterDebugActivity.this.showMeter(meter);
        }
    };

    /**
     * The protect meter has two further listeners, one for state changes and one for general meter
     * changes; both redraw its snapshot.
     */
    private final ProtectMeter.StateListener protectMeterCallback = new ProtectMeter.StateListener() {
        @Override
        public void onStateChanged(ProtectMeter boostMeter) {
            MeterDebugActivity.this.showMeter(boostMeter);
        }
    };

    private final ProtectMeter.Listener protectMeterListener = new ProtectMeter.Listener() {
        @Override
        public void onMeterChanged(ProtectMeter boostMeter) {
            MeterDebugActivity.this.showMeter(boostMeter);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_meter_debug);
        UiUtils.setupToolbar(this, (Toolbar) findViewById(R.id.v2_toolbar));
        this.mobileMeterText = (TextView) findViewById(R.id.mobile_meter_text);
        findViewById(R.id.mobile_meter_boost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is ignored here, so a refused boost on either data meter gives no
                // feedback.
                MeterDebugActivity.this.updateIfReady(MeterType.MobileDataMeter.getMeter());
            }
        });
        this.wifiMeterText = (TextView) findViewById(R.id.wifi_meter_text);
        findViewById(R.id.wifi_meter_boost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeterDebugActivity.this.updateIfReady(MeterType.WiFiDataMeter.getMeter());
            }
        });
        this.protectMeterText = (TextView) findViewById(R.id.protect_wifi_meter_text);
        findViewById(R.id.protect_wifi_meter_boost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MeterDebugActivity.this.updateIfReady(MeterType.WiFiProtectMeter.getMeter())) {
                    // Only the protect meter shows a short toast when the boost is refused.
                    Toast.makeText(v.getContext(), "Failed to Boost! Connect to WiFi first.", 0).show();
                }
            }
        });
        // Each bind also draws the meter once, which needs the text views found above to be set
        // first.
        bindMeter(MeterManager.getInstance().getMobileDataMeter(), true);
        bindMeter(MeterManager.getInstance().getWifiDataMeter(), true);
        bindProtectMeter(MeterManager.getInstance().getWifiProtectMeter(), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed and the refresh task is cancelled here, so no callback or timed
        // refresh writes to the views after destruction.
        bindProtectMeter(MeterManager.getInstance().getWifiProtectMeter(), false);
        bindMeter(MeterManager.getInstance().getMobileDataMeter(), false);
        bindMeter(MeterManager.getInstance().getWifiDataMeter(), false);
        this.refreshTask.cancel2();
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.animateSlideBack(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's Home item is handled here, by finishing; a null item or any other id
        // goes to the superclass.
        if (item == null || item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts here and is cancelled in onPause, so times are not refreshed while the
        // screen is paused.
        setPolling(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setPolling(false);
    }

    /**
     * Binding adds the level and boost listeners and draws the meter once; unbinding removes the
     * same two listeners in reverse order.
     */
    private void bindMeter(BoostController boostMeter, boolean isBinding) {
        if (isBinding) {
            boostMeter.addListener(this.dataMeterListener);
            boostMeter.addListener(this.boostMeterListener);
            showMeter(boostMeter);
            return;
        }
        boostMeter.removeListener(this.boostMeterListener);
        boostMeter.removeListener(this.dataMeterListener);
    }

    /**
     * Same pattern as bindMeter, with three listeners for the protect meter.
     */
    private void bindProtectMeter(ProtectMeter protectMeter, boolean isBinding) {
        if (isBinding) {
            protectMeter.addListener(this.dataMeterListener);
            protectMeter.addListener(this.protectMeterCallback);
            protectMeter.addListener(this.protectMeterListener);
            showMeter(protectMeter);
            return;
        }
        protectMeter.removeListener(this.protectMeterListener);
        protectMeter.removeListener(this.protectMeterCallback);
        protectMeter.removeListener(this.dataMeterListener);
    }

    private void setPolling(boolean isPolling) {
        if (isPolling) {
            // Refreshes at once instead of waiting a second, and the repost inside that call
            // starts the one-second loop.
            getScreenName();
        } else {
            this.refreshTask.cancel2();
        }
    }

    // Refreshes the elapsed times of all meters and schedules the next refresh in a second.
    private void getScreenName() {
        // Levels, state and usage stay as last captured; only listener callbacks change them.
        updateMeter(MeterManager.getInstance().getMobileDataMeter());
        updateMeter(MeterManager.getInstance().getWifiDataMeter());
        updateMeter(MeterManager.getInstance().getWifiProtectMeter());
        this.refreshTask.postDelayed2(1000L);
    }

    /**
     * Chooses the snapshot by meter type, captures the full state and rewrites that meter's text.
     * The casts assume a data meter type is always a BoostController and the protect type is a
     * ProtectMeter; any other type is ignored.
     */
    private void showMeter(BoostMeter meter) {
        switch (meter.getType()) {
            case MobileDataMeter:
                this.mobileSnapshot.capture((BoostController) meter);
                this.mobileMeterText.setText(this.mobileSnapshot.toString());
                return;
            case WiFiDataMeter:
                this.wifiSnapshot.capture((BoostController) meter);
                this.wifiMeterText.setText(this.wifiSnapshot.toString());
                return;
            case WiFiProtectMeter:
                this.protectSnapshot.capture((ProtectMeter) meter);
                this.protectMeterText.setText(this.protectSnapshot.toString());
                return;
            default:
                return;
        }
    }

    /**
     * Same dispatch as showMeter, but refreshes only the elapsed time; the data snapshots accept
     * any BoostMeter, while the protect snapshot needs the cast.
     */
    private void updateMeter(BoostMeter meter) {
        switch (meter.getType()) {
            case MobileDataMeter:
                this.mobileSnapshot.updateTime(meter);
                this.mobileMeterText.setText(this.mobileSnapshot.toString());
                return;
            case WiFiDataMeter:
                this.wifiSnapshot.updateTime(meter);
                this.wifiMeterText.setText(this.wifiSnapshot.toString());
                return;
            case WiFiProtectMeter:
                this.protectSnapshot.updateTime((ProtectMeter) meter);
                this.protectMeterText.setText(this.protectSnapshot.toString());
                return;
            default:
                return;
        }
    }
}
