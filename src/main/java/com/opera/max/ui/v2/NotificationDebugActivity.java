/*
 * Debug screen that posts a sample savings notification and keeps it in step with its controls.
 * The spinner picks a SavingsMasterNotification.NotificationState, and the checkbox decides
 * whether the default English pass is included. Each change rebuilds the notification and reposts
 * it under one fixed id, replacing the previous one. A separate button fires a many-apps
 * background data alert with values taken from the clock, and leaving the screen cancels the
 * posted notification.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.opera.max.pass.Pass;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.BackgroundUsageMonitor;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationDebugActivity extends android.support.v7.app.AppCompatActivity {
    private Spinner typeSpinner;
    private CheckBox passesCheckBox;
    private Button alertButton;

    /**
     * Holds the single default pass built in onCreate; the same list object is handed to every
     * notification built while the checkbox is on.
     */
    private List passes;
    private NotificationManager notificationManager;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, NotificationDebugActivity.class));
        UiUtils.animateSlideForward(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_debug_notification);

        typeSpinner = (Spinner) findViewById(R.id.spinner);
        typeSpinner.setAdapter(new NotificationTypeAdapter(this));
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                refreshNotification();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        passesCheckBox = (CheckBox) findViewById(R.id.passes_checkbox);
        passesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshNotification();
            }
        });

        alertButton = (Button) findViewById(R.id.bg_data_alert);
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pseudo-random sample values derived from the current time
                long rnd = System.currentTimeMillis();
                // mb falls in 1..1500 and count in 1..5; for example rnd ending in 1000003 gives
                // 1000003 % 1500 = 1003, so 1004 MB, and 1000003 % 5 = 3, so 4 apps. The largest
                // byte count, 1500 * 1024 * 1024 = 1,572,864,000, still fits in an int.
                int mb = (int) (rnd % 1500) + 1;
                int count = (int) (rnd % 5) + 1;
                BackgroundUsageMonitor.getInstance(NotificationDebugActivity.this).showManyAppsAlert(count, mb * 1024 * 1024, TimelineDataMode.Mobile);
            }
        });

        passes = new ArrayList();
        passes.add(Pass.createDefault(this, "en"));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Posts once for the initial spinner and checkbox state; the views, the passes list and
        // the manager must all be set up before this call.
        refreshNotification();

        UiUtils.setupToolbar(this, (Toolbar) findViewById(R.id.v2_toolbar));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();

        // Same id that refreshNotification posts under, so the sample notification is removed when
        // the screen closes.
        notificationManager.cancel(18);

        UiUtils.animateSlideBack(this);
    }

    private void refreshNotification() {
        SavingsMasterNotification.NotificationState state =
                (SavingsMasterNotification.NotificationState) typeSpinner.getSelectedItem();

        // With the box unchecked the notification is built with no passes at all.
        List usedPasses = passesCheckBox.isChecked() ? passes : Collections.emptyList();
        Notification notification = SavingsMasterNotification.getOrCreate(this).buildNotification(state, usedPasses);

        // Reposting under the same id replaces the previous sample instead of adding another.
        notificationManager.notify(18, notification);
    }

    private class NotificationTypeAdapter
            extends ArrayAdapter {
        public NotificationTypeAdapter(Context context) {
            // Lists every NotificationState constant in declaration order, labelled by its string
            // form, so getSelectedItem in refreshNotification returns an enum constant that can be
            // cast directly.
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1, SavingsMasterNotification.NotificationState.values());
        }
    }
}
