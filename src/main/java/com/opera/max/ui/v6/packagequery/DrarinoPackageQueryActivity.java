package com.opera.max.ui.v6.packagequery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.core.dualsim.SimManager;
import com.opera.max.core.e.SlotStateEvent;
import com.opera.max.core.traffic_package.QueryEngine;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.plan.PackageTracker;
import com.opera.max.core.traffic_package.sms.SmsPackageQuery;
import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.EventBus;
import com.opera.max.web.WebUsageManager;

/**
 * The data balance of the active SIM: total, used and left of its plan as the operator last
 * answered, and a button that asks again by SMS. Opened with AUTO_QUERY_EXTRA set, it asks at once.
 */
public class DrarinoPackageQueryActivity extends BaseActivity {
    public static final String AUTO_QUERY_EXTRA = "auto_query";

    /**
     * Read once in onCreate; the screen keeps following this slot even if the active SIM changes
     * later.
     */
    private int mSlot;
    private TextView mTotalText;
    private TextView mUsedText;
    private TextView mLeftText;
    private TextView mStatusText;
    private Button mQueryButton;

    private final TrafficManager.TrafficListener mTrafficListener = new TrafficManager.TrafficListener() {
        @Override
        public void onTrafficChanged(int slot, QueryResult usage, QueryEngine.QueryStatus status,
                PackageTracker.RefreshReason reason) {
            showUsage(usage);
            // Only an answer to an SMS query re-enables the button and sets the status; other
            // refreshes just update the figures.
            if (reason.isPkgQuery()) {
                mQueryButton.setEnabled(true);
                mStatusText.setText(status.isOK() ? R.string.drarino_package_query_done : getErrorText(status));
            }
        }
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, DrarinoPackageQueryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drarino_package_query_activity);
        mTotalText = (TextView) findViewById(R.id.package_query_total);
        mUsedText = (TextView) findViewById(R.id.package_query_used);
        mLeftText = (TextView) findViewById(R.id.package_query_left);
        mStatusText = (TextView) findViewById(R.id.package_query_status);
        mQueryButton = (Button) findViewById(R.id.package_query_button);
        mQueryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQuery();
            }
        });

        mSlot = SimManager.getInstance().getActiveSlot();
        // The trackers hand plan changes to the usage engine, so it is made first, as the home
        // menu does before it asks TrafficManager.
        WebUsageManager.getInstance(this);
        TrafficManager manager = TrafficManager.getInstance();
        // Listener and event bus are registered before the refresh and the first query, so answers
        // they bring reach this screen.
        manager.addListener(mSlot, mTrafficListener);
        EventBus.register(this);
        // Finds the operator and its inquiry code, when not known yet.
        manager.refreshQuery(mSlot);
        // Shows the last known figures at once; the listener replaces them later.
        showUsage(manager.getQuery(mSlot).getUsage());

        if (getIntent().getBooleanExtra(AUTO_QUERY_EXTRA, false)) {
            startQuery();
        }
    }

    @Override
    protected void onDestroy() {
        // Each registration from onCreate is undone, so the singletons keep no reference to this
        // activity.
        EventBus.unregister(this);
        TrafficManager.getInstance().removeListener(mSlot, mTrafficListener);
        super.onDestroy();
    }

    /**
     * Shows whether the SMS query of this slot is running.
     */
    public void onEventMainThread(SlotStateEvent event) {
        // Only the start of a query on this slot is shown here; its outcome comes through the
        // traffic listener.
        if (event.slot == mSlot && event.active) {
            mQueryButton.setEnabled(false);
            mStatusText.setText(R.string.drarino_package_query_querying);
        }
    }

    private void startQuery() {
        TrafficManager manager = TrafficManager.getInstance();
        // With nothing to send, the button stays enabled.
        if (!manager.getQuery(mSlot).isSupported()) {
            mStatusText.setText(R.string.drarino_package_query_unsupported);
            return;
        }
        // The button is disabled by the SlotStateEvent, not here.
        manager.setActive(mSlot, true);
    }

    private void showUsage(QueryResult usage) {
        QueryResult.QuotaItem sum = usage != null ? usage.getSumItem() : null;
        // A figure the plan does not give clears its field instead of leaving old text.
        mTotalText.setText(sum != null && sum.isAvailable() ? formatKb(sum.total) : "");
        mUsedText.setText(sum != null && sum.hasUsed() ? formatKb(sum.used) : "");
        mLeftText.setText(sum != null && sum.hasLimit() ? formatKb(sum.left) : "");
    }

    private static String formatKb(int kb) {
        // Figures are in KB; abs times 1024L is a long product, so large values don't overflow
        // int, and the sign is put back by hand. E.g. -2048 KB formats 2,097,152 bytes with a
        // leading minus.
        String size = DataSizeFormatter.formatSizeDecimal(Math.abs(kb) * 1024L);
        return kb < 0 ? "-" + size : size;
    }

    private static int getErrorText(QueryEngine.QueryStatus status) {
        // Only SMS errors get their own text, and a missing inquiry code reads as unsupported; any
        // other status gets the generic failure.
        if (status instanceof SmsPackageQuery.SmsQueryError) {
            switch ((SmsPackageQuery.SmsQueryError) status) {
                case SIM_NOT_READY:
                    return R.string.drarino_package_query_sim_not_ready;
                case NO_INQUIRY_CODE:
                    return R.string.drarino_package_query_unsupported;
                case SEND_FAILED:
                    return R.string.drarino_package_query_send_failed;
                case NO_REPLY:
                    return R.string.drarino_package_query_no_reply;
                default:
                    break;
            }
        }
        return R.string.drarino_package_query_failed;
    }
}
