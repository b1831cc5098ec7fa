/*
 * Turns a list of per-app traffic entries into rows, each showing the app's icon, its display
 * name, a two-segment strip chart and a formatted byte amount. The chart mode chooses the traffic
 * figure: received-with-overhead for Usage, tx excess for Savings. The chart mode and the data
 * mode together choose the accent color. In each row the first strip is the entry's own value and
 * the second is the gap up to the first entry's value, so the two strips of every row add up to
 * that first value. setItems replaces the data and asks the list to redraw.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.ui.v2.StripChart;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.ViewUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.opera.max.web.WebMonitors.UidTraffic;
import com.drarino.safedata.R;

import java.util.Collections;
import java.util.List;

class AppStripAdapter extends BaseAdapter {
    /**
     * Text color for the amount label, taken from the same resource as the first strip. Savings
     * uses green; otherwise the Mobile data mode uses blue and any other data mode uses teal.
     */
    private final int color;
    /**
     * Index 0 colors the value strip and index 1 the filler strip. They are handed to each
     * StripChart once, when that row's holder is built.
     */
    final private int[] stripColors;
    final private IconCache iconCache;
    private final LayoutInflater inflater;
    private final ChartMode mode;
    private final ApplicationManager appManager;
    private final TimelineDataMode dataMode;

    public enum ChartMode {
        Savings,
        Usage
    }

    /**
     * Starts empty, so getCount returns 0 until setItems is first called.
     */
    private List<UidTraffic> items = Collections.emptyList();

    AppStripAdapter(Context context, IconCache iconCache, ChartMode mode,
            TimelineDataMode dataMode) {
        this.dataMode = dataMode;
        this.mode = mode;
        inflater = LayoutInflater.from(context);
        appManager = ApplicationManager.getInstance(context);
        this.iconCache = iconCache;

        int colorResource;
        if (mode == ChartMode.Savings) {
            colorResource = R.color.v2_material_green_primary;
        } else if (dataMode == TimelineDataMode.Mobile) {
            colorResource = R.color.v2_material_blue_primary;
        } else {
            colorResource = R.color.v2_material_teal_primary;
        }
        color = context.getResources().getColor(colorResource);

        stripColors = new int[2];
        stripColors[0] = ViewUtils.getColor2(context, colorResource);
        stripColors[1] = ViewUtils.getColor2(context,
                R.color.v2_timeline_item_app_strips_padding);
    }

    /**
     * Keeps the given list itself, not a copy. The first entry is the scale for every row, so the
     * list should put its largest value first.
     */
    public void setItems(List<UidTraffic> values) {
        items = values;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    public UidTraffic getEntry(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The app uid serves as the row id.
        return items.get(position).getUid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a row is inflated only when the list view offers none, and getHolder
        // reuses the holder stored in that row's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.v2_top_savers_item, parent, false);
        }

        ViewHolder holder = getHolder(convertView);

        long value;
        long maxValue;
        CharSequence label;

        UidTraffic saver = getEntry(position);
        switch (mode) {
            case Usage:
                value = saver.getRxWithOverhead();
                // Example: with values 500 and 200 and 500 first, position 1 gets strips of 200
                // and 300, so its bar ends where the top row's bar ends.
                maxValue = items.get(0).getRxWithOverhead();
                label = formatUsage(value);
                break;
            case Savings:
            default:
                value = saver.getTxExcess();
                maxValue = items.get(0).getTxExcess();
                label = formatSavings(saver.getUid(), value);
        }

        holder.icon.setImageDrawable(iconCache.getIcon(saver.getUid()));
        holder.name.setText(appManager.getDisplayName(saver.getUid()));
        holder.strips.setStripValue(0, value);
        // The second strip fills the rest up to the largest value in the list
        holder.strips.setStripValue(1, maxValue - value);
        holder.savings.setText(label);

        return convertView;
    }

    /**
     * A new holder stores itself in the view's tag, so each inflated row runs its view lookups and
     * strip setup only once.
     */
    private ViewHolder getHolder(View view) {
        ViewHolder holder = view.getTag() != null ? (ViewHolder) view.getTag()
                : new ViewHolder(view);
        return holder;
    }

    private CharSequence formatSavings(int uid, long savings) {
        String label = DataSizeFormatter.formatBytesWithUnit(savings);
        // The uid is passed so UiUtils can decide the prefix for each app; Usage labels skip this
        // step.
        label = UiUtils.withApproxPrefix(uid, label);
        return DataSizeFormatter.styleText(true, label);
    }

    private CharSequence formatUsage(long savings) {
        String label = DataSizeFormatter.formatBytesWithUnit(savings);
        return DataSizeFormatter.styleText(true, label);
    }

    private class ViewHolder {
        public ImageView icon;
        public TextView name;
        public StripChart strips;
        public TextView savings;

        public ViewHolder(View view) {
            icon = ((ImageView) view.findViewById(R.id.v2_item_icon));
            name = ((TextView) view.findViewById(R.id.v2_item_app_name));
            strips = ((StripChart) view.findViewById(R.id.v2_item_strips));
            strips.initStrips(stripColors);
            savings = ((TextView) view.findViewById(R.id.v2_item_savings));
            // Only Usage rows get an icon beside the amount, mobile or Wi-Fi depending on the data
            // mode; Savings rows have none.
            if (mode == ChartMode.Usage) {
                savings.setCompoundDrawablesWithIntrinsicBounds(
                        dataMode == TimelineDataMode.Mobile ? R.drawable.v2_mobile_data_small
                                : R.drawable.v2_wifi_data_small, 0, 0, 0);
            }
            savings.setTextColor(color);
            view.setTag(this);
        }
    }
}
