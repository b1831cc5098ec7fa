/*
 * Runs a confirmation dialog that lists the apps with the most background data use and lets the
 * user choose which ones to block. show creates the fragment with a maximum count and a timeline
 * mode in its arguments. createContent asks BackgroundUsageMonitor for that many top apps and
 * binds them to BadAppsAdapter, where every app starts selected and row taps toggle the selection.
 * On OK, Cancel or invalid arguments, finishWithResult calls the target fragment's
 * onActivityResult directly and then dismisses. A non-empty selection is sent as an int array of
 * uids under EXTRA_BAD_APPS_TO_BLOCK with RESULT_OK; every other outcome sends result code 0 and
 * no data.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.dialogs.ConfirmDialogBase;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.IconCache;
import com.opera.max.web.WebMonitors;
import com.drarino.safedata.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BadAppsToBlockDialog extends ConfirmDialogBase {
    private static final String EXTRA_MAX_BAD_APPS_TO_SHOW = "EXTRA_MAX_BAD_APPS_TO_SHOW";
    private static final String EXTRA_BAD_APPS_TO_BLOCK = "EXTRA_BAD_APPS_TO_BLOCK";
    private static final String TAG_DIALOG_FRAGMENT = "BadAppsToBlockDialog";

    private int maxBadApps;
    private TimelineDataMode timelineType;
    private BadAppsAdapter adapter;
    private IconCache iconCache;
    private Button okButton;

    public static void show(FragmentActivity activity, Fragment targetFragment, int requestCode, int maxBadApps, TimelineDataMode timelineType) {
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_FRAGMENT);
        // A dialog already shown under the same tag blocks a second one, and a non-positive count
        // shows nothing.
        if (prev == null && maxBadApps > 0) {
            Bundle args = new Bundle();
            args.putInt(EXTRA_MAX_BAD_APPS_TO_SHOW, maxBadApps);
            timelineType.putInBundle(args);
            BadAppsToBlockDialog dialog = new BadAppsToBlockDialog();
            dialog.setArguments(args);
            // The target fragment set here is the one finishWithResult reports to; the dialog
            // expects it to be present when it finishes.
            dialog.setTargetFragment(targetFragment, requestCode);
            dialog.show(activity.getSupportFragmentManager(), TAG_DIALOG_FRAGMENT);
        }
    }

    public static void dismissIfShown(FragmentActivity activity) {
        BadAppsToBlockDialog prev = (BadAppsToBlockDialog) activity.getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_FRAGMENT);
        if (prev != null) {
            prev.dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments or a missing count give -1, which the check below treats as invalid.
        maxBadApps = args != null ? args.getInt(EXTRA_MAX_BAD_APPS_TO_SHOW, -1) : -1;
        timelineType = TimelineDataMode.fromBundle(args, TimelineDataMode.Both);
        if (maxBadApps <= 0) {
            // An invalid count reports result 0 to the target and dismisses. Returning null means
            // createContent is never reached, so no adapter or icon cache is built.
            finishWithResult(0, null);
            return null;
        }
        return super.onCreateView(inflater, vg, savedInstanceState);
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup vg) {
        View contentView = inflater.inflate(R.layout.v2_dialog_bad_apps_to_block, vg, false);
        setTitle(getString(R.string.v2_block_selected_apps));
        Context context = contentView.getContext();
        // The cache is sized to the number of apps that can be listed and is released in
        // onDestroyView.
        iconCache = new IconCache(context, maxBadApps);
        BackgroundUsageMonitor monitor = BackgroundUsageMonitor.getInstance(context);
        // The list comes from the monitor's usage for the chosen timeline mode, cut down to at
        // most maxBadApps entries by topN.
        List<WebMonitors.UidTraffic> badApps = BackgroundUsageMonitor.AlertMessages.topN(monitor.getUsage(timelineType), maxBadApps);
        adapter = new BadAppsAdapter(context, badApps, iconCache);
        ListView appList = (ListView) contentView.findViewById(R.id.v2_bad_apps_list);
        appList.setAdapter(adapter);
        okButton = getOkButton();
        okButton.setText(R.string.v2_block);
        return contentView;
    }

    @Override
    protected void onOK() {
        Set<Integer> selectedApps = adapter.getSelectedIds();
        // With nothing selected, OK behaves like Cancel and reports result code 0 with no data.
        if (selectedApps.size() == 0) {
            finishWithResult(0, null);
        } else {
            // The uids are copied in the HashSet's iteration order, so the array order is not tied
            // to the list order.
            int appsToBlock[] = new int[selectedApps.size()];
            int index = 0;
            for(Integer appId : selectedApps) {
                appsToBlock[index++] = appId;
            }
            Intent data = new Intent();
            data.putExtra(EXTRA_BAD_APPS_TO_BLOCK, appsToBlock);
            finishWithResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    protected void onCancel() {
        finishWithResult(0, null);
    }

    @Override
    protected void onDismiss() {
    }

    /**
     * A true argument disables the OK button and gives it the disabled blue color; false enables
     * it and restores the primary blue.
     */
    private void setOkEnabled(boolean enabled) {
        if (enabled) {
            okButton.setEnabled(false);
            okButton.setTextColor(getResources().getColor(R.color.v2_material_blue_primary_disabled));
        } else {
            okButton.setEnabled(true);
            okButton.setTextColor(getResources().getColor(R.color.v2_material_blue_primary));
        }
    }

    private void finishWithResult(int resultCode, Intent data) {
        // The result goes straight to the target fragment's onActivityResult and not through the
        // fragment manager, and only then is the dialog dismissed.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
        super.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the cache that createContent built for this view.
        iconCache.release();
        iconCache = null;
    }

    private class BadAppsAdapter extends BaseAdapter {
        private List<WebMonitors.UidTraffic> items;
        private final LayoutInflater inflater;
        private final ApplicationManager manager;
        private final IconCache iconCache;
        private HashSet<Integer> selectedIds;

        public BadAppsAdapter(Context context, List<WebMonitors.UidTraffic> items, IconCache iconCache) {
            // Every listed uid starts selected, so pressing OK right away blocks all shown apps.
            selectedIds = new HashSet<Integer>();
            this.items = items;
            this.inflater = LayoutInflater.from(context);
            this.manager = ApplicationManager.getInstance(context);
            this.iconCache = iconCache;
            for (WebMonitors.UidTraffic item : items) {
                selectedIds.add(item.getUid());
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public WebMonitors.UidTraffic getItemAt(int position) {
            return items.get(position);
        }

        /**
         * Uids serve as stable item ids, so the same app keeps its id wherever it sits in the
         * list.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).getUid();
        }

        public Set<Integer> getSelectedIds() {
            return selectedIds;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.v2_dialog_bad_apps_to_block_list_row, parent, false);
                // The listener is attached once, when a row is inflated. It finds the row's
                // current app through the holder tag, so it stays correct after the row is
                // recycled for another position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BadAppRowHolder holder = (BadAppRowHolder) v.getTag();
                        if (holder != null) {
                            if (!holder.checkView.isChecked()) {
                                // If the set is empty just before this addition, selecting the
                                // first app turns the OK button back on.
                                if (selectedIds.size() == 0) {
                                    setOkEnabled(false);
                                }
                                selectedIds.add(holder.appId);
                                holder.checkView.setChecked(true);
                            } else {
                                selectedIds.remove(holder.appId);
                                // Removing the last selected app turns the OK button off until
                                // something is chosen again.
                                if (selectedIds.isEmpty()) {
                                    setOkEnabled(true);
                                }
                                holder.checkView.setChecked(false);
                            }
                        }
                    }
                });
            }
            BadAppRowHolder holder = getHolder(convertView);
            WebMonitors.UidTraffic badApp = getItemAt(position);
            holder.nameView.setText(manager.getDisplayName(badApp.getUid()));
            holder.iconView.setImageDrawable(iconCache.getIcon(badApp.getUid()));
            // The uid is updated on every bind because rows are reused; the click listener relies
            // on it.
            holder.appId = badApp.getUid();
            // The checkbox reflects selectedIds, not the recycled view's previous state.
            holder.checkView.setChecked(selectedIds.contains(badApp.getUid()));
            return convertView;
        }

        private BadAppRowHolder getHolder(View convertView) {
            return convertView.getTag() != null
                    ? (BadAppRowHolder) convertView.getTag()
                    : new BadAppRowHolder(convertView);
        }

        private class BadAppRowHolder {
            public ImageView iconView;
            public TextView nameView;
            public CheckBox checkView;
            public int appId;

            public BadAppRowHolder(View view) {
                iconView = (ImageView) view.findViewById(R.id.v2_bad_app_icon);
                nameView = (TextView) view.findViewById(R.id.v2_bad_app_name);
                checkView = (CheckBox) view.findViewById(R.id.v2_bad_app_checkbox);
                view.setTag(this);
            }
        }
    }
}
