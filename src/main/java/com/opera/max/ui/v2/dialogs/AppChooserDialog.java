package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.ui.v6.dialogs.AppDialogFragment;
import com.opera.max.util.IntentUtils;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick which of a pass's apps to open. Only packages with a launcher activity count:
 * one such app is opened at once, and the list is shown only for two or more.
 */
public class AppChooserDialog extends AppDialogFragment {
    private static final String TAG = "AppChooserDialog";
    private static final String ARG_PACKAGES = "packages";

    /**
     * Returns the dialog when a list is shown, or null when one app was opened directly or none
     * can be opened.
     */
    public static AppChooserDialog showChooser(FragmentActivity activity, ArrayList<String> packages) {
        // Packages with no launch intent are dropped before counting, so they never decide between
        // opening directly and showing the list.
        ArrayList<String> launchable = new ArrayList<String>();
        for (String packageName : packages) {
            if (IntentUtils.getLaunchIntent(activity, packageName) != null) {
                launchable.add(packageName);
            }
        }

        // A single app is opened even when a chooser is already showing, because this check comes
        // before the TAG lookup.
        if (launchable.size() == 1) {
            activity.startActivity(IntentUtils.getLaunchIntent(activity, launchable.get(0)));
            return null;
        }
        // With nothing to open, or a chooser already added, no second dialog is stacked and null
        // is returned.
        if (launchable.isEmpty() || activity.getSupportFragmentManager().findFragmentByTag(TAG) != null) {
            return null;
        }

        AppChooserDialog dialog = new AppChooserDialog();
        Bundle args = new Bundle();
        // Only the launchable list goes into the arguments, so a restored dialog shows the same
        // rows.
        args.putStringArrayList(ARG_PACKAGES, launchable);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_dialog_app_chooser, container, false);
        // The adapter and the click listener use this same list, so a row's position indexes the
        // package it shows.
        final List<String> packages = getArguments().getStringArrayList(ARG_PACKAGES);
        ListView list = (ListView) view.findViewById(R.id.v2_app_chooser_list);
        list.setAdapter(new AppAdapter(inflater, packages));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                Context context = getActivity();
                // The app may have gone since the list was built; then nothing opens.
                Intent intent = IntentUtils.getLaunchIntent(context, packages.get(position));
                if (intent != null) {
                    context.startActivity(intent);
                }
                // The dialog closes whether or not the app could be opened.
                dismiss();
            }
        });
        return view;
    }

    /** Rows show each package's icon and label as the package manager gives them. */
    private static class AppAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final PackageManager packageManager;
        private final List<String> packages;

        AppAdapter(LayoutInflater inflater, List<String> packages) {
            this.inflater = inflater;
            this.packageManager = inflater.getContext().getPackageManager();
            this.packages = packages;
        }

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no ids of their own; the position serves as one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; every field is set again below.
            View row = convertView != null ? convertView
                    : inflater.inflate(R.layout.v2_dialog_app_chooser_item, parent, false);
            ImageView icon = (ImageView) row.findViewById(R.id.v2_app_chooser_icon);
            TextView name = (TextView) row.findViewById(R.id.v2_app_chooser_name);
            String packageName = packages.get(position);
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                icon.setImageDrawable(packageManager.getApplicationIcon(info));
                name.setText(packageManager.getApplicationLabel(info));
            } catch (PackageManager.NameNotFoundException e) {
                // Removed since the list was built: the row falls back to the package name.
                icon.setImageDrawable(null);
                name.setText(packageName);
            }
            return row;
        }
    }
}
