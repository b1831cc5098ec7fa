/*
 * Builds a dropdown picker of time periods in which each row shows the data usage for its period.
 * PickerBase is a clickable layout that, after init, owns a PickerAdapter and a ListPopupWindow.
 * Clicking opens the popup, which activates and reloads the adapter, sizes itself to the widest
 * row and centers under the picker. Each PickerItem wraps a usage monitor for its time range and,
 * when the formatted usage text changes, asks the adapter through PickerItemHost to rebind its row
 * if that row is visible. Choosing a row whose start differs from the displayed time calls display
 * and then the SelectionListener, and the REMOVE visibility event unregisters the time listener
 * and stops every item's monitor.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.List;

public class PickerUtils {

    /**
     * Receives the range of the row the user picked, and only when its start differs from the time
     * currently displayed.
     */
    public interface SelectionListener {
        public void onSelected(TimeRange timeRange);
    }

    /**
     * Link from a PickerItem back to its adapter: items read the context and the current timeline
     * from it when loading, and call onItemUpdate to have their row rebound.
     */
    public interface PickerItemHost {
        public void onItemUpdate(PickerItem pickerItem);

        public Context getContext();

        public TimelineDataMode getTimeline();
    }

    public static abstract class PickerBase extends LinearLayout implements VisibilityContract {

        /**
         * Positions in this array are the indices read in readStyleAttributes: 0 for the enabled
         * appearance, 1 for the disabled one.
         */
        private static final int[] styleAttrs = {
                R.attr.textAppearanceEnabled,
                R.attr.textAppearanceDisabled
        };

        private PickerAdapter adapter;
        private PickerPopup popup;
        private SelectionListener listener;
        /**
         * Starts at -1, so before display is called any selection with a different start goes
         * through.
         */
        private long displayedTime = -1;
        protected TextView dateLabel;

        /**
         * -1 means no style resource was given, and applyAppearance then leaves the label's text
         * appearance as it is.
         */
        private int enabledAppearance = -1;
        private int disabledAppearance = -1;

        public void init(TimelineDataMode timelineDataMode) {
            init(-3, timelineDataMode);
        }

        /**
         * Must run before performClick, display, setDataMode or the REMOVE event, since all of
         * them dereference adapter or popup; the popup is built after the adapter because its
         * constructor binds the adapter and its prompt view.
         */
        public void init(int carrierId, TimelineDataMode timelineDataMode) {
            setClickable(true);
            adapter = createAdapter(carrierId, timelineDataMode);
            popup = new PickerPopup();
        }

        /**
         * The fallback values are the current fields, so attributes that are absent keep -1; the
         * TypedArray is recycled in finally even if reading throws.
         */
        private void readStyleAttributes(Context context, AttributeSet attrs) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, styleAttrs);

            try {
                enabledAppearance = attributes.getResourceId(0, enabledAppearance);
                disabledAppearance = attributes.getResourceId(1, disabledAppearance);
            } finally {
                attributes.recycle();
            }
        }

        public void setDataMode(TimelineDataMode timeline) {
            adapter.setTimeline(timeline);
        }

        /**
         * This constructor reads no style attributes, so both appearances stay -1.
         */
        protected PickerBase(Context context) {
            super(context);
        }

        protected PickerBase(Context context, AttributeSet attrs) {
            super(context, attrs);
            readStyleAttributes(context, attrs);
        }

        protected PickerBase(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            readStyleAttributes(context, attrs);
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();

            // setEnabled uses this label without a null check, so the inflated layout has to
            // contain it.
            dateLabel = (TextView) findViewById(R.id.v2_date_month_line1);
            applyAppearance(isEnabled());
        }

        @Override
        public boolean performClick() {
            // The popup opens only when no click listener handled the click and it is not already
            // showing; the click is reported as handled either way.
            if (!super.performClick()) {
                if (!popup.isShowing()) {
                    // The statistics event depends on the subclass type and on whether the
                    // adapter's timeline is Mobile; any other subclass logs nothing.
                    if (this instanceof DayPicker) {
                        StatisticsTracker.logUiAction(getContext(), adapter.isMobile() ? StatisticsTracker.EventName.MOBILE_DAILY_PICKER_CLICKED : StatisticsTracker.EventName.WIFI_DAILY_PICKER_CLICKED);
                    } else if (this instanceof MonthPicker) {
                        StatisticsTracker.logUiAction(getContext(), adapter.isMobile() ? StatisticsTracker.EventName.MOBILE_MONTHLY_PICKER_CLICKED : StatisticsTracker.EventName.WIFI_MONTHLY_PICKER_CLICKED);
                    }
                    popup.show();
                }
            }
            return true;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            // Dismissing here keeps a modal popup from staying anchored to a detached view; the
            // null check covers pickers that were never initialized.
            if (popup != null && popup.isShowing())
                popup.dismiss();
        }

        protected abstract PickerAdapter createAdapter(int carrierId, TimelineDataMode timelineDataMode);

        protected abstract void handleTimeUpdated(long time);

        @Override
        public void onVisibilityEvent(VisibilityAction event) {
            switch (event) {
                // Only REMOVE is handled, by releasing the adapter; every other event is ignored.
                case REMOVE:
                    adapter.release();
                    break;
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);

            // Compares against the label rather than the view, so the appearance is applied again
            // only on a real change.
            if (enabled != dateLabel.isEnabled()) {
                dateLabel.setEnabled(enabled);
                applyAppearance(enabled);
            }
        }

        private void applyAppearance(boolean enabled) {
            if (enabled) {
                if (enabledAppearance != -1)
                    dateLabel.setTextAppearance(getContext(), enabledAppearance);
            } else {
                if (disabledAppearance != -1)
                    dateLabel.setTextAppearance(getContext(), disabledAppearance);
            }
        }

        public void setListener(SelectionListener listener) {
            this.listener = listener;
        }

        /**
         * Stores the time for the duplicate check in onTimeSelected, gives it to the adapter to
         * mark the selected row, then lets the subclass update its label.
         */
        public void display(long time) {
            displayedTime = time;
            adapter.setTime(time);
            handleTimeUpdated(time);
        }

        private void onTimeSelected(TimeRange timeRange) {
            // Picking the row that is already displayed does nothing, so the listener never fires
            // for it.
            if (displayedTime != timeRange.getStart()) {
                display(timeRange.getStart());
                if (listener != null)
                    listener.onSelected(timeRange);
            }
        }

        /**
         * Lets subclasses widen the open popup after item labels change; the popup only grows
         * while open, it never shrinks.
         */
        protected void updatePopupWidth() {
            popup.refreshWidth();
        }

        /**
         * The adapter is fixed in the constructor, and the setAdapter override throws so it cannot
         * be replaced later.
         */
        private class PickerPopup extends ListPopupWindow {
            private int contentWidth;

            public PickerPopup() {
                super(PickerBase.this.getContext(), null, 0, R.style.v2_date_month_picker_popup);

                setAnchorView(PickerBase.this);
                // super.setAdapter is called directly because this class's own override throws.
                super.setAdapter(adapter);
                setPromptView(adapter.getPromptView());
                setModal(true);
                setInputMethodMode(INPUT_METHOD_NOT_NEEDED);

                setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        // The selection runs before dismiss, and the dismiss listener then
                        // deactivates the items.
                        PickerItem item = (PickerItem) adapter.getItem(position);
                        onTimeSelected(item.getTime());
                        dismiss();
                    }
                });

                setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Deactivating disables every item's monitor, and clearing the list view
                        // makes refreshItem do nothing while the popup is closed.
                        adapter.setActive(false);
                        adapter.setListView(null);
                    }
                });
            }

            @Override
            public void setAdapter(ListAdapter adapter) {
                throw new RuntimeException("Shouldn't be called");
            }

            @Override
            public void show() {
                // Items are activated and the adapter reloaded before measuring, so widths come
                // from the rows reload leaves.
                adapter.setActive(true);
                adapter.reload();

                contentWidth = measureContentWidth();
                setContentWidth(contentWidth);

                // Background padding is counted in the centering offset: content 300, anchor 200
                // and padding 10 on each side give -((300 - 200 + 20) / 2) = -60.
                Drawable background = getBackground();
                Rect backgroundRect = new Rect();
                if (background != null)
                    background.getPadding(backgroundRect);

                // Center the popup horizontally relative to the anchor view
                setHorizontalOffset(-((contentWidth - getAnchorView().getWidth()
                        + backgroundRect.left + backgroundRect.right) / 2));
                super.show();
                // The list view exists only after super.show, so it is configured afterwards.
                configureList(getListView());
            }

            protected void refreshWidth() {
                if (isShowing()) {
                    int newWidth = measureContentWidth();
                    // Only a wider measurement triggers; super.show re-lays out the open popup
                    // without the activate, reload and recenter steps of show.
                    if (contentWidth < newWidth) {
                        contentWidth = newWidth;
                        setContentWidth(contentWidth);
                        super.show();
                    }
                }
            }

            /**
             * Measures every row and the prompt view unconstrained, adds background padding and
             * caps the result at the screen width; for example, widest row 250, padding 8 and 8,
             * screen 1080 gives 266.
             */
            private int measureContentWidth() {
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int maxWidth = 0;

                View itemView = null;
                int lastViewType = 0;
                for (int i = 0; i < adapter.getCount(); ++i) {
                    int viewType = adapter.getItemViewType(i);
                    // A recycled view is passed only within a run of the same view type;
                    // lastViewType starts at 0, so the first row of type 0 is built with null
                    // anyway.
                    if (lastViewType != viewType) {
                        itemView = null;
                        lastViewType = viewType;
                    }
                    itemView = adapter.getView(i, itemView, PickerBase.this);
                    itemView.measure(measureSpec, measureSpec);
                    maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
                }
                // The prompt view is measured unconditionally, so reload must have set promptView
                // before the popup is measured.
                adapter.getPromptView().measure(measureSpec, measureSpec);
                maxWidth = Math.max(maxWidth, adapter.getPromptView().getMeasuredWidth());

                int maxAllowedWidth = getResources().getDisplayMetrics().widthPixels;

                Drawable background = getBackground();
                if (background != null) {
                    Rect backgroundRect = new Rect();
                    background.getPadding(backgroundRect);
                    maxWidth += backgroundRect.left + backgroundRect.right;
                }

                // A width of 0 or less from the display metrics leaves the width uncapped.
                if (maxAllowedWidth > 0)
                    maxWidth = Math.min(maxAllowedWidth, maxWidth);

                return maxWidth;
            }

            private void configureList(ListView listView) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                Resources res = getResources();
                listView.setDivider(new ColorDrawable(res.getColor(R.color.v2_date_month_picker_list_divider)));
                listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.v2_height_date_month_picker_list_divider));

                // Attaching the list view lets refreshItem rebind rows in place while the popup is
                // open.
                adapter.setListView(getListView());

                // Scrolls to the row whose range contains the displayed time; when none does (-1),
                // the list stays at its top.
                int selectedItem = adapter.findSelectedPosition();
                assert (selectedItem >= 0);
                if (selectedItem >= 0)
                    listView.setSelection(selectedItem);
            }
        }
    }

    /**
     * Subclasses fill items and promptView in reload; rows are bound through ItemViewHolder tags
     * that getView attaches.
     */
    public static abstract class PickerAdapter extends BaseAdapter {

        protected final LayoutInflater inflater;
        protected final List<PickerItem> items = new ArrayList<PickerItem>();
        protected View promptView;
        protected long time;

        /**
         * Shown in the usage column for items whose totals are zero.
         */
        private final String placeholder = "--";
        /**
         * Passes false to refreshItem, so a row's name is kept and only its usage, selection and
         * color are rebound.
         */
        protected final PickerItemHost host = new PickerItemHost() {
            @Override
            public void onItemUpdate(PickerItem pickerItem) {
                refreshItem(pickerItem, false);
            }

            @Override
            public Context getContext() {
                return inflater.getContext();
            }

            @Override
            public TimelineDataMode getTimeline() {
                return timeline;
            }
        };
        private final TimeManager.TimeListener timeListener = new TimeManager.TimeListener() {
            @Override
            public void onTimeChanged(int mask) {
                // Only mask 1 triggers a refresh, and only items whose range holds now are
                // reloaded.
                if (mask == 1) {
                    for (PickerItem item : items) {
                        if (item.getTime().containsNow()) {
                            item.reload();
                            refreshItem(item, false);
                        }
                    }
                }
            }
        };

        private final int primaryColor;
        private final int secondaryColor;

        private TimelineDataMode timeline;
        private ListView listView;

        /**
         * The time listener is registered here and stays registered until release.
         */
        protected PickerAdapter(Context context, TimelineDataMode timeline) {
            this.timeline = timeline;
            primaryColor = context.getResources().getColor(R.color.v2_date_month_picker_primary);
            secondaryColor = context.getResources().getColor(R.color.v2_date_month_picker_secondary);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TimeManager.getInstance().addListener(timeListener);
        }

        public View getPromptView() {
            return promptView;
        }

        /**
         * Stops every item's monitor; the items stay in the list.
         */
        public void release() {
            TimeManager.getInstance().removeListener(timeListener);

            for (PickerItem item : items) {
                item.cancel();
            }
        }

        public void setTimeline(TimelineDataMode newTimeline) {

            // The same timeline instance causes no reload; a new one re-fetches every item with
            // the new timeline's carriers and rebinds the visible rows.
            if (timeline != newTimeline) {
                timeline = newTimeline;
                for (PickerItem item : items) {
                    item.reload();
                    refreshItem(item, false);
                }
            }
        }

        public boolean isMobile() {
            return timeline == TimelineDataMode.Mobile;
        }

        public abstract void reload();

        public void setListView(ListView listView) {
            this.listView = listView;
        }

        public void setActive(boolean active) {
            for (PickerItem item : items)
                item.setActive(active);
        }

        public void setTime(long timeInMillis) {
            this.time = timeInMillis;
        }

        /**
         * Returns the first item whose range contains the displayed time, or -1 when none does,
         * for example while time is still 0 before setTime.
         */
        public int findSelectedPosition() {
            for (int i = 0; i < items.size(); ++i) {
                PickerItem item = items.get(i);
                if (item.getTime().contains(time))
                    return i;
            }
            return -1;
        }

        /**
         * Rebinds only a row that is on screen, since rows off screen are bound by getView when
         * scrolled in. Example: first visible position 5 with 1 header gives firstPosition 4; with
         * 6 children, positions 4 to 9 qualify, and item 7 uses child 3.
         */
        protected void refreshItem(PickerItem item, boolean showTime) {
            if (listView != null) {
                int position = items.indexOf(item);
                assert (position >= 0);

                if (position >= 0) {
                    final int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                    if (position >= firstPosition && position < firstPosition + listView.getChildCount()) {
                        View top = listView.getChildAt(position - firstPosition);
                        assert (top != null);
                        if (top != null)
                            bindView(top, item, showTime);
                    }
                }
            }
        }

        private void bindView(View view, PickerItem item, boolean useProperLabels) {
            // Expects a view from getView, which sets the holder tag.
            ItemViewHolder holder = (ItemViewHolder) view.getTag();

            holder.usageView.setText(item.isEmpty() ? placeholder : item.getUsage());
            holder.setSelected(item.getTime().contains(time));

            // An item with no usage whose range does not hold now is shown in the secondary
            // color and is disabled by isEnabled.
            boolean nonMobile = item.isEmpty() && !item.getTime().containsNow();
            if (nonMobile && holder.nameView.getCurrentTextColor() != secondaryColor)
                holder.nameView.setTextColor(secondaryColor);
            else if (!nonMobile && holder.nameView.getCurrentTextColor() != primaryColor)
                holder.nameView.setTextColor(primaryColor);

            // When false, the name text stays as it was last bound.
            if (useProperLabels)
                holder.nameView.setText(item.getName());
        }

        /**
         * Builds a fresh, unattached row view for the click, which reaches the popup's item click
         * listener; does nothing while the popup is closed.
         */
        protected void clickItem(int position) {
            if (listView != null)
                listView.performItemClick(getView(position, null, null), position, getItemId(position));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids change when reload reorders items.
            return position;
        }

        /**
         * Matches the secondary-color rule in bindView: empty items whose range does not hold now cannot
         * be picked.
         */
        @Override
        public boolean isEnabled(int position) {
            PickerItem item = items.get(position);
            return !item.isEmpty() || item.getTime().containsNow();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views already carry a holder, so a holder is attached once per new view.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.v2_date_month_picker_list_item, parent, false);
                view.setTag(new ItemViewHolder(view));
            }

            bindView(view, items.get(position), true);
            return view;
        }

        /**
         * Caches the two text views and tracks selection so text appearances are reset only when
         * selection changes.
         */
        private class ItemViewHolder {
            public final TextView nameView;
            public final TextView usageView;
            /**
             * Starts false, so the first bind of a selected row applies the current styles while
             * unselected rows keep their layout styles.
             */
            private boolean selected;

            public ItemViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.v2_date_month_picker_item_name);
                usageView = (TextView) view.findViewById(R.id.v2_date_month_picker_item_usage);
            }

            public void setSelected(boolean value) {
                if (selected != value) {
                    selected = value;
                    nameView.setTextAppearance(inflater.getContext(),
                            value ? R.style.v2_text_appearance_date_month_picker_list_item_name_current : R.style.v2_text_appearance_date_month_picker_list_item_name);
                    usageView.setTextAppearance(inflater.getContext(),
                            value ? R.style.v2_text_appearance_date_month_picker_list_item_usage_current : R.style.v2_text_appearance_date_month_picker_list_item_usage);
                }
            }
        }
    }

    /**
     * One time range with its usage; the range is the window of the current monitor, so getTime,
     * reload, setActive and cancel need load to have run first.
     */
    public static class PickerItem {

        protected final PickerItemHost host;
        private WebMonitors.TotalMonitor request;
        /**
         * Notifies the host only when the formatted usage text changed, so repeated equal totals
         * cause no rebind.
         */
        private WebMonitors.Notifier requestListener = new WebMonitors.Notifier() {
            @Override
            public void onMonitorChanged(WebMonitors.Monitor requestInfo) {
                if (updateUsage())
                    host.onItemUpdate(PickerItem.this);
            }
        };
        private boolean active;
        private String name;
        private String usage;
        /**
         * True until the first totals are read; after that, true exactly when the totals are zero.
         */
        private boolean empty = true;
        private int requestType;

        protected PickerItem(PickerItemHost host, int requestType) {
            this.host = host;
            this.requestType = requestType;
        }

        public String getName() {
            return StringUtils.nullToEmpty(name);
        }

        protected void setName(String name) {
            this.name = name;
        }

        public String getUsage() {
            return StringUtils.nullToEmpty(usage);
        }

        public boolean isEmpty() {
            return empty;
        }

        public TimeRange getTime() {
            return request.window;
        }

        /**
         * Stops any previous monitor before fetching a new one; the filter is built from
         * requestType and the host's current timeline carriers, so a timeline change takes effect
         * on reload.
         */
        protected void load(TimeRange timeRange) {
            if (request != null)
                request.stop();

            WebMonitors.TrafficFilter filter
                    = WebMonitors.TrafficFilter.forProfile(requestType, host.getTimeline().getCarriers());

            request = WebUsageManager.getInstance(host.getContext()).fetchWeeklyStats(timeRange, filter, requestListener);
            // The new monitor takes the current active flag, and usage is read at once so the text
            // is set before any notification.
            request.setEnabled(active);
            updateUsage();
        }

        public void reload() {
            // Reloads the current window, so a prior load is required.
            load(request.window);
        }

        public void setActive(boolean active) {
            if (this.active != active) {
                this.active = active;
                request.setEnabled(active);

                // Turning active re-reads usage without notifying the host; the adapter rebinds
                // when the popup shows.
                if (active)
                    updateUsage();
            }
        }

        public void cancel() {
            request.stop();
        }

        /**
         * Detaches the current totals, formats received bytes including overhead, and returns true
         * only when that text differs from the stored one; empty is updated in every case.
         */
        private boolean updateUsage() {
            WebMonitors.TrafficTotals totals = request.detach();
            empty = totals.isZero();

            String usage = DataSizeFormatter.formatBytesWithUnit(totals.getRxWithOverhead());

            boolean changed;
            // Compares with a helper that accepts null, since usage is null before the first
            // update.
            if (!StringUtils.equalsNullSafe(this.usage, usage)) {
                this.usage = usage;
                changed = true;
            } else {
                changed = false;
            }
            return changed;
        }
    }
}
