/*
 * Shows a savings summary screen: a scanning page first, then a results page that lists up to five
 * apps with their savings percentage and a headline average. onCreate loads per-app savings from
 * AvgSavingsManager and passes them to AppSavingsAdapter, which sorts them, keeps the qualifying
 * apps and computes the average text. onCreate closes the activity if fewer than three apps
 * qualify. Otherwise onResume posts mShowResultsTask with a three-second delay to flip the
 * ViewFlipper to the results page. The "do_not_scan" extra skips that wait by showing the results
 * page at once and setting mScanSkipped.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.opera.max.util.StringUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AvgSavingsActivity extends BaseActivity {
    /**
     * Pairs an installed app's entry with its savings record, so one list item gives the adapter
     * the label, the icon id and the savings fraction.
     */
    private static class AppSavingsEntry {
        public final ApplicationManager.AppEntry appInfo;
        public final AvgSavingsManager.AppSavings appUsage;

        public AppSavingsEntry(ApplicationManager.AppEntry appInfo, AvgSavingsManager.AppSavings appUsage) {
            this.appInfo = appInfo;
            this.appUsage = appUsage;
        }
    }

    private ViewFlipper mSwitcher;
    private ImageView mSaveIcon;
    private TextView mTotalSavingView;
    private ListView mAppList;
    private IconCache mIconCache;
    private boolean mShowWifi;
    private boolean mScanSkipped;
    /**
     * Posted by scheduleShowResults and run on the activity handler after the delay; it moves the
     * flipper from the scanning page to the results page.
     */
    private Runnable mShowResultsTask = new Runnable() {

        @Override
        public void run() {
            switchToResults();
        }
    };

    /**
     * The doNotScanNetwork value travels as the "do_not_scan" extra, and onCreate reads it to jump
     * straight to results; useWifiPref only decides whether AppFlags.handleIntent is applied to
     * the intent.
     */
    public static void start(Context context, boolean doNotScanNetwork, boolean useWifiPref) {
        Intent intent = new Intent(context, AvgSavingsActivity.class);
        intent.putExtra("do_not_scan", doNotScanNetwork);
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen, and the slide
        // animation below is applied only when the context is an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (useWifiPref) {
            AppFlags.handleIntent(intent);
        }
        context.startActivity(intent);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            UiUtils.animateSlideForward(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whether AppFlags accepts the launching intent decides which stats list is loaded below:
        // default stats when it does, average stats otherwise.
        mShowWifi = AppFlags.shouldHandleIntent(getIntent());

        setContentView(R.layout.v2_activity_scan_savings);

        mSwitcher = (ViewFlipper) findViewById(R.id.switcher);

        // Child 0 is the scanning page and child 1 the results page that switchToResults shows.
        mSwitcher.setDisplayedChild(0);

        // The cache must exist before the adapter is built below, because selectTopApps preloads
        // icons through it; the capacity of 5 matches the five-app cap there.
        mIconCache = new IconCache(this, 5);
        mTotalSavingView = (TextView) findViewById(R.id.total_avg_saving);
        mSaveIcon = (ImageView) findViewById(R.id.save_icon);
        mAppList = (ListView) findViewById(R.id.v2_list);

        AvgSavingsManager manager = AvgSavingsManager.getInstance(AvgSavingsActivity.this);
        List<AvgSavingsManager.AppSavings> allAppsSources;
        if (!mShowWifi) {
            allAppsSources = manager.getAverageStats();
        } else {
            allAppsSources = manager.getDefaultStats();
        }
        AppSavingsAdapter adapter = new AppSavingsAdapter(getLayoutInflater(), allAppsSources);

        // With fewer than three qualifying apps the screen is closed at once, so the results page
        // never shows a short list.
        if (adapter.getCount() >= 3) {
            mAppList.setAdapter(adapter);
            // Jumping to child 1 here, before any in/out animations are set, makes the switch
            // instant; mScanSkipped then stops onResume from posting the delayed switch.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("do_not_scan")) {
                mSwitcher.setDisplayedChild(1);
                mScanSkipped = true;
            }
            mTotalSavingView.setText(getString(R.string.v6_first_run_savings_msg, adapter.getAverageText()));
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIconCache != null) {
            mIconCache.release();
            mIconCache = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.animateSlideBack(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleShowResults();
    }

    // Returns true if the switch to the results page was scheduled.
    private boolean scheduleShowResults() {
        boolean scheduled;
        // mScanSkipped becomes true either from "do_not_scan" or once switchToResults has run, so
        // the delayed switch is posted only while the scanning page is still the intended view.
        if (!mScanSkipped) {
            getHandler().postDelayed(mShowResultsTask, 3000L);
            scheduled = true;
        } else {
            scheduled = false;
        }
        return scheduled;
    }

    private void switchToResults() {
        // Marking the scan as done stops a later onResume from posting the switch again.
        mScanSkipped = true;
        mSwitcher.setInAnimation(this, R.anim.slide_in_end_to_start);
        mSwitcher.setOutAnimation(this, R.anim.slide_out_end_to_start);
        mSwitcher.setDisplayedChild(1);
    }

    private class AppSavingsAdapter extends BaseAdapter {
        private List<AppSavingsEntry> mApps;
        private LayoutInflater mInflater;
        private String mAverageText;

        /**
         * Builds the list of shown apps first and then derives the average from that list only.
         * For example, savings of 0.8, 0.6 and 0.4 give 1.8 / 3 = 0.6, which is formatted as 60.
         */
        public AppSavingsAdapter(LayoutInflater inflater, List<AvgSavingsManager.AppSavings> usage) {
            mInflater = inflater;
            mApps = selectTopApps(usage);
            if (mApps != null && !mApps.isEmpty()) {
                float totalSavings = 0;
                for (AppSavingsEntry e : mApps) {
                    totalSavings += e.appUsage.savings;
                }
                mAverageText = formatSavings(totalSavings / mApps.size());
            } else {
                // An empty list gives empty average text, but onCreate finishes the activity in
                // that case anyway, because the count is below three.
                mAverageText = "";
            }
        }

        private String getAverageText() {
            return mAverageText;
        }

        /**
         * Sorts the input list in place by savings, largest first. It then walks the list and
         * keeps apps that resolve to an entry with a uid. It stops at the first saving below 0.3
         * or after five apps.
         */
        private List<AppSavingsEntry> selectTopApps(List<AvgSavingsManager.AppSavings> usage) {
            sortByBytesDesc(usage);
            List<AppSavingsEntry> result = new ArrayList<AppSavingsEntry>();
            ApplicationManager appMgr = ApplicationManager.getInstance(AvgSavingsActivity.this);
            for (AvgSavingsManager.AppSavings au : usage) {
                // Because the list is sorted in descending order, every later entry is also below
                // the 0.3 threshold, so the loop can stop here instead of skipping.
                if (au.savings < 0.3f) {
                    break;
                }
                ApplicationManager.AppEntry appInfo = appMgr.getEntryForPackage(au.packageName, 0);
                // Packages with no application entry or no uid are skipped and do not count toward
                // the five-app cap.
                if (appInfo != null && appInfo.hasUid()) {
                    // The return value is ignored; the call only fills the cache so getView later
                    // finds the icon ready.
                    mIconCache.getIcon(appInfo.getId());
                    result.add(new AppSavingsEntry(appInfo, au));
                    if (result.size() == 5) {
                        break;
                    }
                }
            }
            return result;
        }

        private void sortByBytesDesc(List<AvgSavingsManager.AppSavings>  list) {
            Collections.sort(list, new Comparator<Object>() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareSavings((AvgSavingsManager.AppSavings)obj1, (AvgSavingsManager.AppSavings)obj2);
                }

                public int compareSavings(AvgSavingsManager.AppSavings obj1, AvgSavingsManager.AppSavings obj2) {
                    // Swapping the arguments gives descending order, for example 0.7 sorts before
                    // 0.4.
                    return Float.compare(obj2.savings, obj1.savings);
                }
            });
        }

        public AppSavingsHolder getHolder(View view) {
            // A recycled row already carries its holder as a tag. A new row gets one, and the
            // holder constructor stores itself as the tag.
            return view.getTag() != null ? (AppSavingsHolder) view.getTag() : new AppSavingsHolder(view);
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public Object getItem(int position) {
            return getAppItem(position);
        }

        public AppSavingsEntry getAppItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are display-only, so the list neither highlights nor clicks them.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.v6_activity_scan_savings_item, parent, false);
            }
            AppSavingsEntry savings = getAppItem(position);
            AppSavingsHolder holder = getHolder(convertView);
            holder.nameView.setText(savings.appInfo.getLabel());
            holder.savingsView.setText(formatSavings(savings.appUsage.savings));
            holder.iconView.setImageDrawable(mIconCache.getIcon(savings.appInfo.getId()));

            return convertView;
        }

        private String formatSavings(float savings) {
            // Casting to int truncates instead of rounding, so 0.456 becomes 45 and 0.999 becomes
            // 99.
            return StringUtils.formatPercent((int)(savings * 100));
        }

        private class AppSavingsHolder {
            public TextView nameView;
            public TextView savingsView;
            public ImageView iconView;

            public AppSavingsHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.v2_widget_item_app_name);
                savingsView = (TextView) view.findViewById(R.id.v2_widget_item_savings);
                iconView = (ImageView) view.findViewById(R.id.v2_widget_item_icon);
                view.setTag(this);
            }
        }
    }

}
