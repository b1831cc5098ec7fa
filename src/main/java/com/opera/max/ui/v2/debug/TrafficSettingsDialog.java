/*
 * Debug dialog for five notification and show-off window settings. initValues reads the current
 * UsageNotifier thresholds and the ShowOffWindow timeout onto seek bars, each slider change
 * refreshes its label, and OK writes all five values back at once and closes the dialog. Times
 * move in whole seconds per step, saved bytes in 1,024-byte steps, and the blocked count by one
 * per step.
 */
package com.opera.max.ui.v2.debug;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v6.ShowOffWindow;
import com.opera.max.usagenotify.UsageNotifier;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.TimeRangeUtils;

public class TrafficSettingsDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 1 is DialogFragment.STYLE_NO_TITLE, so the dialog has no title bar.
        setStyle(1, com.drarino.safedata.R.style.v2_theme_modal_dialog);
    }

    private TextView intervalValue;
    private SeekBar intervalSeek;
    private TextView savingsValue;
    private SeekBar savingsSeek;
    private TextView lifetimeValue;
    private SeekBar lifetimeSeek;
    private TextView adIntervalValue;
    private SeekBar adIntervalSeek;
    private TextView adValue;
    private SeekBar adSeek;
    private Button okButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.drarino.safedata.R.layout.v6_showoff_debug_setting, container, false);
        intervalValue = (TextView) view.findViewById(com.drarino.safedata.R.id.interval_value);
        intervalSeek = (SeekBar) view.findViewById(com.drarino.safedata.R.id.interval_seek);
        intervalSeek.setOnSeekBarChangeListener(new OnSeekBarChangeAdapter() {
            @Override
            public void onSeekChanged() {
                updateIntervalText();
            }
        });
        savingsValue = (TextView) view.findViewById(com.drarino.safedata.R.id.savings_value);
        savingsSeek = (SeekBar) view.findViewById(com.drarino.safedata.R.id.savings_seek);
        savingsSeek.setOnSeekBarChangeListener(new OnSeekBarChangeAdapter() {
            @Override
            public void onSeekChanged() {
                updateSavingsText();
            }
        });

        lifetimeValue = (TextView) view.findViewById(com.drarino.safedata.R.id.lifetime_value);
        lifetimeSeek = (SeekBar) view.findViewById(com.drarino.safedata.R.id.lifetime_seek);
        lifetimeSeek.setOnSeekBarChangeListener(new OnSeekBarChangeAdapter() {
            @Override
            public void onSeekChanged() {
                updateLifetimeText();
            }
        });

        adIntervalValue = (TextView) view.findViewById(com.drarino.safedata.R.id.ad_interval_value);
        adIntervalSeek = (SeekBar) view.findViewById(com.drarino.safedata.R.id.ad_interval_seek);
        adIntervalSeek.setOnSeekBarChangeListener(new OnSeekBarChangeAdapter() {
            @Override
            public void onSeekChanged() {
                updateAdIntervalText();
            }
        });

        adValue = (TextView) view.findViewById(com.drarino.safedata.R.id.ad_value);
        adSeek = (SeekBar) view.findViewById(com.drarino.safedata.R.id.ad_seek);
        adSeek.setOnSeekBarChangeListener(new OnSeekBarChangeAdapter() {
            @Override
            public void onSeekChanged() {
                updateAdText();
            }
        });

        okButton = (Button)view.findViewById(com.drarino.safedata.R.id.ok);
        okButton.setOnClickListener(this);

        // Runs after every listener is attached, so the sliders and labels start out showing the
        // stored settings.
        initValues();

        return view;
    }

    private void initValues() {
        // Each value is followed by its own label update, because setProgress to an unchanged
        // position fires no change event. A value beyond a slider's maximum is clamped by SeekBar,
        // so OK then writes back the clamped value.
        setAdIntervalMs(UsageNotifier.getInstance().getBlockedTimeThreshold());
        updateAdIntervalText();
        setAdBytes(UsageNotifier.getInstance().getBlockedCountThreshold());
        updateAdText();
        setSavingsBytes(UsageNotifier.getInstance().getSavedBytesThreshold());
        updateSavingsText();
        setIntervalMs(UsageNotifier.getInstance().getSavedTimeThreshold());
        updateIntervalText();
        setLifetimeMs(ShowOffWindow.getInstance().getTimeoutMillis());
        updateLifetimeText();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.drarino.safedata.R.id.ok) {
            // All five values are written on OK, including untouched ones; closing the dialog any
            // other way writes nothing.
            UsageNotifier.getInstance().setSavedBytesThreshold(getSavingsBytes());
            UsageNotifier.getInstance().setSavedTimeThreshold(getIntervalMs());
            ShowOffWindow.getInstance().setTimeoutMillis(getLifetimeMs());
            UsageNotifier.getInstance().setBlockedTimeThreshold(getAdIntervalMs());
            UsageNotifier.getInstance().setBlockedCountThreshold(getAdBytes());

            dismiss();
        }
    }

    private long getAdBytes() {
        long bytes = 0;
        // The position is used as it is, and onClick passes it as the blocked count threshold.
        bytes = adSeek.getProgress();
        return bytes;
    }

    private void setAdBytes(long adBytes) {
        adSeek.setProgress((int) adBytes);
    }

    private void updateAdText() {
        adValue.setText(String.format("%d", getAdBytes()));
    }

    private long getSavingsBytes() {
        long bytes = 0;
        bytes = savingsSeek.getProgress();
        // 1,024 bytes per step: position 100 gives 102,400 bytes.
        bytes *= 1024;
        return bytes;
    }

    private void setSavingsBytes(long savingsBytes) {
        // Truncates to whole kilobytes: 1,500,000 bytes gives position 1,464, which reads back as
        // 1,499,136 bytes.
        savingsSeek.setProgress((int) (savingsBytes / 1024));
    }

    private void updateSavingsText() {
        savingsValue.setText(DataSizeFormatter.formatBytesWithUnit(getSavingsBytes()));
    }

    private long getLifetimeMs() {
        long time = 0;
        time = lifetimeSeek.getProgress();
        // One second per step.
        time *= 1000;
        return time;
    }

    private void setLifetimeMs(long lifetimeMs) {
        // Truncates to whole seconds: 2,500 ms becomes position 2, which reads back as 2,000 ms.
        lifetimeSeek.setProgress((int) (lifetimeMs / 1000));
    }

    private void updateLifetimeText() {
        long time = getLifetimeMs();
        // The label is rendered by TimeRangeUtils.formatDuration using the application context.
        String duration = TimeRangeUtils.formatDuration(BoostApplication.getAppContext(), time, false, false);
        lifetimeValue.setText(duration);
    }

    private long getIntervalMs() {
        long time = 0;
        time = intervalSeek.getProgress();
        time *= 1000;
        return time;
    }

    private void setIntervalMs(long intervalMs) {
        // Same whole-second truncation as setLifetimeMs.
        intervalSeek.setProgress((int) (intervalMs/1000));
    }

    private void updateIntervalText() {
        long time = getIntervalMs();
        String duration = TimeRangeUtils.formatDuration(BoostApplication.getAppContext(), time, false, false);
        intervalValue.setText(duration);
    }

    private long getAdIntervalMs() {
        long time = 0;
        time = adIntervalSeek.getProgress();
        time *= 1000;
        return time;
    }

    private void setAdIntervalMs(long adIntervalMs) {
        // Same whole-second truncation as setLifetimeMs.
        adIntervalSeek.setProgress((int) (adIntervalMs/1000));
    }

    private void updateAdIntervalText() {
        long time = getAdIntervalMs();
        String duration = TimeRangeUtils.formatDuration(BoostApplication.getAppContext(), time, false, false);
        adIntervalValue.setText(duration);
    }

    /**
     * Forwards each progress change, including programmatic ones, to onSeekChanged.
     */
    private static abstract class OnSeekBarChangeAdapter implements SeekBar.OnSeekBarChangeListener {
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

}
