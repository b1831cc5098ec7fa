/*
 * Lists apps whose savings in a chosen time range and network mode reach at least 1 MB, each with
 * a name, an icon and a styled savings figure. onCreate sets the mode and range from the
 * newInstance arguments. The first onResume starts a traffic query through WebUsageManager. Each
 * change the query reports, or a resume while it is already ready, pushes its UID list into
 * AppUsageAdapter, which copies, sorts and trims it. Pause and resume only toggle the query, view
 * teardown drops the whitelist listener and icon cache, and onDestroy stops the query.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppWhitelist;
import com.opera.max.web.IconCache;
import com.opera.max.web.UsageComparator;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppUsageFragment2 extends android.support.v4.app.Fragment {

    /**
     * Passed to IconCache as its size each time the view is created.
     */
    private static int maxItems = 25;
    private IconCache iconLoader;
    private ListView listView;
    private AppUsageAdapter adapter;
    /**
     * Overwritten with Mobile in onCreate(Bundle), so Mobile is the effective default when arguments
     * carry no mode.
     */
    private TimelineDataMode mode = TimelineDataMode.Both;
    private TimeRange timeRange;
    private WebMonitors.UidTrafficMonitor query;
    /**
     * Whitelist changes only rebind the current rows. The listener is registered in onCreateView
     * and removed in onDestroyView, so adapter exists whenever it fires.
     */
    private final AppWhitelist.WhitelistListener appChangeListener = new AppWhitelist.WhitelistListener() {
        @Override
        public void onChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Either argument may be null; its keys are then left out, and readArguments keeps the
     * defaults set in onCreate. The range is stored as start plus length, under the two keys
     * readArguments expects.
     */
    public static AppUsageFragment2 newInstance(TimelineDataMode mode, TimeRange timeRange) {
        Bundle args = new Bundle();

        if (mode != null) {
            mode.putInBundle(args);
        }
        if (timeRange != null) {
            args.putLong("TIMESTAMP.START", timeRange.getStart());
            args.putLong("TIMESTAMP.DURATION", timeRange.getLength());
        }

        AppUsageFragment2 fragment = new AppUsageFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing range falls back to one that starts at 0 and has length Long.MAX_VALUE, the
        // widest range expressible.
        mode = TimelineDataMode.Mobile;
        timeRange = new TimeRange(0, Long.MAX_VALUE);
        readArguments(getArguments());
    }

    private void readArguments(Bundle args) {
        if (args != null) {
            mode =  TimelineDataMode.fromBundle(args, mode);
            // The range is replaced only when both keys are present, so a bundle carrying just one
            // of them keeps the default.
            if (args.containsKey("TIMESTAMP.START") && args.containsKey("TIMESTAMP.DURATION")) {
                long start = args.getLong("TIMESTAMP.START");
                long duration = args.getLong("TIMESTAMP.DURATION");
                timeRange = new TimeRange(start, duration);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new cache is built for each view and released in onDestroyView; the adapter holds this
        // instance.
        iconLoader = new IconCache(getActivity(), maxItems);
        View rootView = inflater.inflate(R.layout.v2_app_usage_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        adapter = new AppUsageAdapter(getActivity(), iconLoader);
        listView.setAdapter(adapter);
        AppWhitelist.getInstance().addListener(appChangeListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The query is created lazily on the first resume and kept across pauses; only onDestroy() stops
        // it.
        setActive(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setActive(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The icon cache is released with the view, while the query lives on until onDestroy().
        AppWhitelist.getInstance().removeListener(appChangeListener);
        iconLoader.release();
        iconLoader = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopQuery();
    }

    private void startQuery() {
        // The filter limits traffic to the bearers of the current mode, and the notifier refreshes
        // the list each time the monitor reports a change.
        query = WebUsageManager.getInstance(getActivity()).fetchAppStats(
                timeRange, WebMonitors.TrafficFilter.forBearers(mode.getCarriers()),
                new WebMonitors.Notifier() {
                    @Override
                    public void onMonitorChanged(WebMonitors.Monitor monitor) {
                        refreshList();
                    }
                });
    }

    private void stopQuery() {
        if (query != null) {
            query.stop();
            query = null;
        }
    }

    /**
     * Creates the query on first use, so setEnabled is never called on null. On activation, a
     * query that already has data refreshes at once rather than waiting for its next change
     * notification.
     */
    private void setActive(boolean active) {
        if (query == null) {
            startQuery();
        }

        query.setEnabled(active);

        if (active && query.isReady()) {
            refreshList();
        }
    }

    /**
     * The notifier may fire while no view exists, between onDestroyView and onDestroy, so the list
     * is touched only when a view is attached.
     */
    private void refreshList() {
        if (getView() != null) {
            List<WebMonitors.UidTraffic> items = query.listUids(false);
            adapter.setItems(items);
        }
    }

    private static class AppUsageAdapter extends BaseAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private final ApplicationManager appManager;
        private final IconCache iconLoader;
        private final String savingsSuffix;

        private List<WebMonitors.UidTraffic> items = Collections.emptyList();

        AppUsageAdapter(Context context, IconCache iconLoader) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            appManager = ApplicationManager.getInstance(this.context);
            this.iconLoader = iconLoader;
            savingsSuffix = this.context.getString(R.string.v2_savings_lower_case);
        }

        public void setItems(List<WebMonitors.UidTraffic> items) {
            // Works on a copy, so sorting and cutting never alter the caller's list.
            this.items = new ArrayList<>(items);

            Collections.sort(this.items, new UsageComparator(context, UsageComparator.SortMode.BY_FREE));

            // Sorted by savings: cut the list at the first app that saved less than 1 MB
            for (int i = 0; i < this.items.size(); i++) {
                WebMonitors.UidTraffic item = this.items.get(i);
                if (item.getTxExcess() < 1024 * 1024) {
                    this.items = this.items.subList(0, i);
                    break;
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        public WebMonitors.UidTraffic getRecord(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are the app UIDs, so a row keeps its ID when the list is re-sorted.
            return items.get(position).getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.v2_widget_high_savings_card_item, parent, false);
            }

            AppItemViewHolder viewHolder = holderOf(convertView);

            WebMonitors.UidTraffic item = getRecord(position);

            viewHolder.nameView.setText(appManager.getDisplayName(item.getUid()));
            viewHolder.savingsView.setText(buildSavingsText(item.getUid(), item.getTxExcess()));
            viewHolder.iconView.setImageDrawable(iconLoader.getIcon(item.getUid()));

            return convertView;
        }

        private AppItemViewHolder holderOf(View itemView) {

            // The holder constructor stores itself as the view's tag, so findViewById runs only
            // once per inflated row.
            return itemView.getTag() != null ? (AppItemViewHolder) itemView.getTag() : new AppItemViewHolder(itemView);
        }

        /**
         * Formats the byte count with its unit and passes it, with the UID, to
         * UiUtils.withApproxPrefix. It then styles the result through DataSizeFormatter.styleText
         * and colours that whole part with v2_bold_green. Last, it appends a space and the plain
         * lower-case savings word.
         */
        private CharSequence buildSavingsText(int uid, long freeBytes) {
            SpannableStringBuilder str = new SpannableStringBuilder(DataSizeFormatter.styleText(true,
                    UiUtils.withApproxPrefix(
                            uid,
                            DataSizeFormatter.formatBytesWithUnit(freeBytes))));

            // The span covers only the amount. Text appended afterwards lies outside it and,
            // because the span is EXCLUSIVE_EXCLUSIVE, does not take on the style.
            str.setSpan(
                    new TextAppearanceSpan(context, R.style.v2_bold_green),
                    0,
                    str.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            str.append(" ").append(savingsSuffix);

            return str;
        }

        private class AppItemViewHolder {
            public TextView nameView;
            public TextView savingsView;
            public ImageView iconView;

            public AppItemViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.v2_widget_item_app_name);
                savingsView = (TextView) view.findViewById(R.id.v2_widget_item_savings);
                iconView = (ImageView) view.findViewById(R.id.v2_widget_item_icon);
                view.setTag(this);
            }
        }
    }

}
