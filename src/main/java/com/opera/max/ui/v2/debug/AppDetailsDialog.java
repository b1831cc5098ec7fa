/*
 * Edits one traffic-generator entry: an app picked from a sorted spinner of installed packages,
 * plus data used, data saved, start delay and duration set on four seek bars. Starting values come
 * from the fragment arguments, and initValues turns them into slider positions once the views
 * exist; each slider change then refreshes its label. On OK, buildDetails turns the positions back
 * into bytes and milliseconds and hands the resulting AppDetails to the listener held by the
 * hosting TrafficGeneratorActivity, and the dialog closes. The two byte sliders are quadratic, so
 * most of their travel covers the small sizes.
 */
package com.opera.max.ui.v2.debug;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppDetailsDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Immutable value for one planned burst of traffic: bytes used and saved, plus the start delay
     * and the running time in milliseconds.
     */
    public static class AppDetails {
        public final int appId;
        public final long usage;
        public final long savings;
        public final long delay;
        public final long duration;

        /**
         * Takes duration before delay, unlike the field order; buildDetails passes its values in
         * this parameter order.
         */
        public AppDetails(int appId, long usage, long savings, long duration, long delay) {
            this.appId = appId;
            this.usage = usage;
            this.savings = savings;
            this.delay = delay;
            this.duration = duration;
        }
    }

    public interface AppDetailsListener {
        void onConfirm(AppDetails details);
    }

    /**
     * Stores every field under its own key so that initValues can restore the entry when the
     * dialog opens, which is how an existing entry is edited.
     */
    public static AppDetailsDialog newInstance(AppDetails details) {
        AppDetailsDialog dialog = new AppDetailsDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("TrafficGeneratorAppDetails.appId", details.appId);
        arguments.putLong("TrafficGeneratorAppDetails.usage", details.usage);
        arguments.putLong("TrafficGeneratorAppDetails.savings", details.savings);
        arguments.putLong("TrafficGeneratorAppDetails.delay", details.delay);
        arguments.putLong("TrafficGeneratorAppDetails.duration", details.duration);
        dialog.setArguments(arguments);

        return dialog;
    }

    /**
     * Only the delay is stored. initValues then falls back to appId -1, which matches no spinner
     * item so the initial selection stays, to 0 bytes used and saved, and to a 60 s duration.
     */
    public static AppDetailsDialog newInstanceWithDelay(long delay) {
        AppDetailsDialog dialog = new AppDetailsDialog();

        Bundle arguments = new Bundle();
        arguments.putLong("TrafficGeneratorAppDetails.delay", delay);
        dialog.setArguments(arguments);

        return dialog;
    }

    private Spinner appSpinner;

    private TextView usedValue;
    private SeekBar usedSeek;
    private TextView savingsValue;
    private SeekBar savingsSeek;
    private TextView delayValue;
    private SeekBar delaySeek;
    private TextView durationValue;
    private SeekBar durationSeek;
    private Button okButton;

    /**
     * Supplies the icons for the spinner rows; created in onCreate and released in onDestroy.
     */
    private IconCache iconLoader;

    public AppDetailsDialog() {
    }

    /**
     * Bytes per megabyte (1,048,576), used by both byte sliders and by the MB label.
     */
    private final int megabyte = 1024 * 1024;
    /**
     * 60 s. This is the default duration and also the shortest duration the duration slider can
     * give, because the slider position is added on top of it.
     */
    private final int defaultDurationMs = 60 * 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 1 is DialogFragment.STYLE_NO_TITLE, so the dialog has no title bar.
        setStyle(1, com.drarino.safedata.R.style.v2_theme_modal_dialog);

        iconLoader = new IconCache(getActivity(), 24);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.drarino.safedata.R.layout.v2_dialog_traffic_generator_app_details, container, false);
        appSpinner = (Spinner)view.findViewById(com.drarino.safedata.R.id.spinner);
        // The adapter must be set before initValues runs, because selectAppById walks its items.
        appSpinner.setAdapter(new AppSpinnerAdapter());

        usedValue = (TextView) view.findViewById(com.drarino.safedata.R.id.used_value);
        usedSeek = (SeekBar) view.findViewById(com.drarino.safedata.R.id.used_seek);
        // The listeners are attached before initValues so that the programmatic setProgress calls
        // also refresh the labels.
        usedSeek.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onSeekChanged() {
                updateUsedText();
            }
        });

        savingsValue = (TextView) view.findViewById(com.drarino.safedata.R.id.savings_value);
        savingsSeek = (SeekBar) view.findViewById(com.drarino.safedata.R.id.savings_seek);
        savingsSeek.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onSeekChanged() {
                updateSavingsText();
            }
        });

        durationValue = (TextView) view.findViewById(com.drarino.safedata.R.id.duration_value);
        durationSeek = (SeekBar) view.findViewById(com.drarino.safedata.R.id.duration_seek);
        durationSeek.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onSeekChanged() {
                updateDurationText();
            }
        });

        delayValue = (TextView) view.findViewById(com.drarino.safedata.R.id.delay_value);
        delaySeek = (SeekBar) view.findViewById(com.drarino.safedata.R.id.delay_seek);
        delaySeek.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onSeekChanged() {
                updateDelayText();
            }
        });

        okButton = (Button)view.findViewById(com.drarino.safedata.R.id.ok);
        okButton.setOnClickListener(this);

        // Runs last, once every view and listener exists. It also calls each update method
        // directly, because setProgress to an unchanged position fires no change event.
        initValues();

        return view;
    }

    private void initValues() {
        Bundle arguments = getArguments();
        // A missing argument bundle is treated as empty, so every value takes its default.
        if (arguments == null) {
            arguments = new Bundle();
        }

        selectAppById(arguments.getInt("TrafficGeneratorAppDetails.appId", -1));
        setUsedBytes(arguments.getLong("TrafficGeneratorAppDetails.usage", 0));
        updateUsedText();
        setSavingsBytes(arguments.getLong("TrafficGeneratorAppDetails.savings", 0));
        updateSavingsText();
        setDelayMs(arguments.getLong("TrafficGeneratorAppDetails.delay", 0));
        updateDelayText();
        setDurationMs(arguments.getLong("TrafficGeneratorAppDetails.duration", defaultDurationMs));
        updateDurationText();
    }

    /**
     * Scans the spinner items in order and compares each item id, which AppSpinnerAdapter sets to
     * the app id, with appId. The first match is selected; if nothing matches, the selection is
     * left as it was.
     */
    private void selectAppById(int appId) {
        int count = appSpinner.getCount();

        for (int position = 0; position < count; position++) {
            if (appSpinner.getItemIdAtPosition(position) == appId) {
                appSpinner.setSelection(position);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.drarino.safedata.R.id.ok) {
            // The host is cast to TrafficGeneratorActivity, so this dialog works only inside that
            // activity. If no listener is registered the values are dropped, but the dialog still
            // closes.
            TrafficGeneratorActivity activity = (TrafficGeneratorActivity)getActivity();
            AppDetailsListener listener = activity.getDetailsListener();

            if (listener != null) {
                listener.onConfirm(buildDetails());
            }

            dismiss();
        }
    }

    private AppDetails buildDetails() {
        // The selected item is an AppEntry because AppSpinnerAdapter.getItem returns one.
        ApplicationManager.AppEntry app = (ApplicationManager.AppEntry)appSpinner.getSelectedItem();
        long usage = getUsedBytes();
        long savings = getSavingsBytes();
        long duration = getDurationMs();
        long delay = getDelayMs();
        // Duration goes before delay to match the constructor's parameter order.
        return new AppDetails(app.getId(), usage, savings, duration, delay);
    }

    private long getUsedBytes() {
        // Fraction f of the bar maximum; bytes are 100·f² MB. Half the bar gives 0.5 × 50 = 25 MB
        // (26,214,400 bytes), and a full bar gives 100 MB.
        float seek = (float)usedSeek.getProgress() / usedSeek.getMax();
        long bytes = (long)((seek * (100 * seek)) * megabyte);
        return bytes;
    }

    private void setUsedBytes(long usedBytes) {
        // Inverse of getUsedBytes: ratio = bytes / MB / 100, then position = √ratio × max,
        // truncated. 25 MB gives ratio 0.25 and √ 0.5, so half the bar. Truncation can make the
        // round trip read slightly lower, and a size above 100 MB asks for a position past the
        // maximum, which SeekBar clamps.
        float ratio = (float)usedBytes / megabyte / 100;
        usedSeek.setProgress((int)((float)Math.sqrt(ratio) * (float)usedSeek.getMax()));
    }

    private void updateUsedText() {
        showMegabytes(usedValue, getUsedBytes());
    }

    private long getSavingsBytes() {
        // Same quadratic mapping as getUsedBytes: 100·f² MB for a fraction f.
        float seek = (float)savingsSeek.getProgress() / savingsSeek.getMax();
        return (long)((seek * (100 * seek)) * megabyte);
    }

    // The position is scaled by the usage bar's maximum
    private void setSavingsBytes(long savingsBytes) {
        float ratio = (float)savingsBytes / megabyte / 100;
        savingsSeek.setProgress((int)((float)Math.sqrt(ratio) * (float)usedSeek.getMax()));
    }

    private void updateSavingsText() {
        showMegabytes(savingsValue, getSavingsBytes());
    }

    private void showMegabytes(TextView view, long bytes) {
        // One decimal place in the default locale; 26,214,400 bytes shows as 25.0 MB.
        view.setText(String.format("%.1f MB", (float)bytes / megabyte));
    }

    private long getDelayMs() {
        // Ten seconds per step: position 3 gives 30,000 ms.
        return 10 * 1000 * delaySeek.getProgress();
    }

    private void setDelayMs(long delayMs) {
        // Integer division keeps only whole 10 s steps: 45,000 ms becomes position 4, which reads
        // back as 40,000 ms.
        delaySeek.setProgress((int)(delayMs / 1000 / 10));
    }

    private void updateDelayText() {
        String duration = formatDuration(getDelayMs());
        delayValue.setText(duration);
    }

    private long getDurationMs() {
        // 60 s plus one second per step: position 30 gives 90,000 ms.
        return defaultDurationMs + 1000 * durationSeek.getProgress();
    }

    private void setDurationMs(long durationMs) {
        // Any duration of 60 s or less maps to position 0; 75,000 ms gives position 15.
        durationSeek.setProgress((int)(Math.max(0, durationMs - defaultDurationMs) / 1000));
    }

    private void updateDurationText() {
        String duration = formatDuration(getDurationMs());
        durationValue.setText(duration);
    }

    private static String formatDuration(long time) {
        // Produces h:mm:ss with unbounded hours. 3,725,000 ms is 3,725 s: seconds 3,725 % 60 = 5,
        // minutes 3,725 % 3,600 / 60 = 2, hours 1, giving "1:02:05".
        int seconds = (int)(time / 1000);
        seconds %= 60;
        int minutes = (int)(time / 1000) % 3600 / 60;
        int hours = (int)(time / 1000) / 3600;
        return String.format(Locale.getDefault(), "%1$d:%2$02d:%3$02d", hours, minutes, seconds);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the icon cache created in onCreate.
        iconLoader.release();
    }

    /**
     * Forwards every progress change, whether from the user or from setProgress, to onSeekChanged;
     * touch start and stop are not used.
     */
    private abstract static class SeekBarChangeAdapter implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onSeekChanged();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Ignored
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Ignored
        }

        public abstract void onSeekChanged();
    }

    /**
     * Lists the packages ApplicationManager returns for flags 0, sorted by label, and gives each
     * row an item id equal to its app id.
     */
    private class AppSpinnerAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List apps;

        public AppSpinnerAdapter() {
            ApplicationManager manager = ApplicationManager.getInstance(getActivity());
            inflater = getActivity().getLayoutInflater();
            // The packages are copied into a new list that the adapter owns and sorts.
            apps = new ArrayList<>(manager.getPackagesByFlags(0));
            sortApps();
        }

        private void sortApps() {
            Collections.sort(apps, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByName((ApplicationManager.AppEntry) lhs, (ApplicationManager.AppEntry) rhs);
                }

                public int compareByName(ApplicationManager.AppEntry lhs, ApplicationManager.AppEntry rhs) {
                    return lhs.getLabel().compareTo(rhs.getLabel());
                }
            });
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return getAppAt(position);
        }

        public ApplicationManager.AppEntry getAppAt(int position) {
            return (ApplicationManager.AppEntry) apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the app id rather than the position; selectAppById relies on this to find
            // the entry to preselect.
            return getAppAt(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A row is inflated and its views are cached in a holder tag only when no recycled
            // view is passed in; every call then rebinds the label and the icon.
            if (view == null) {
                view = inflater.inflate(com.drarino.safedata.R.layout.v2_dialog_traffic_generator_app_details_item, parent, false);

                AppItemHolder holder = new AppItemHolder();
                holder.name = (TextView)view.findViewById(com.drarino.safedata.R.id.name);
                holder.icon = (ImageView)view.findViewById(com.drarino.safedata.R.id.icon);

                view.setTag(holder);
            }

            AppItemHolder holder = (AppItemHolder)view.getTag();

            ApplicationManager.AppEntry app = getAppAt(position);
            holder.name.setText(app.getLabel());
            holder.icon.setImageDrawable(iconLoader.getIcon(app.getId()));

            return view;
        }

        private class AppItemHolder {
            public TextView name;
            public ImageView icon;
        }
    }
}
