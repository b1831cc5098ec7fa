/*
 * Shows and edits an image-savings level for either mobile or Wi-Fi data: a preference key of
 * "mobile_savings" picks the mobile setting, and any other key picks Wi-Fi. The level is read from
 * Settings2 into savingsLevel each time the summary is rebuilt or the dialog is built. The
 * dialog's seek bar holds a position one lower than the level, and the new value is written back
 * only when the dialog is dismissed. The summary shows the level label only while the row's on/off
 * switch is checked, and the dialog opens only then. A saved change may show a note toast and
 * always records a statistics event.
 */
package com.opera.max.ui.v2;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsSeekBar;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.SettingChangeEvent;
import com.opera.max.ui.v2.custom.DialogPreference;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.VpnUtils;
import com.drarino.safedata.R;

import java.lang.reflect.Field;

public class SavingsPreference extends DialogPreference implements OnSeekBarChangeListener, VisibilityContract {
    /**
     * Level as stored in Settings2, labelled for values 0 to 3. commitLevel compares it with the
     * slider on dismiss to decide whether anything changed.
     */
    private int savingsLevel;
    private SeekBar levelBar;
    private TextView levelText;
    /**
     * Label built by refreshSummary; updateSummaryVisibility shows it only while the switch is
     * checked.
     */
    private CharSequence summaryText;
    /**
     * Null until onBindView runs, and updateSummaryVisibility and onClick dereference it, so both
     * depend on the view having been bound first.
     */
    private SavingsOnOffButton switchButton;
    /**
     * Kept here so that onBindView can hand it to the switch; a callback set after binding reaches
     * the switch only on the next bind.
     */
    private VpnUtils.PermissionCallback vpnPreparation;

    public void setVpnPreparation(VpnUtils.PermissionCallback callback) {
        vpnPreparation = callback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SavingsPreference(final Context context) {
        super(context);
        initialize();
    }

    public SavingsPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SavingsPreference(
            final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SavingsPreference(
            final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize();
    }

    /**
     * Builds the summary from the stored level at construction, so the text exists before the
     * first bind.
     */
    private void initialize() {
        refreshSummary();
    }

    /**
     * Reloads the level before building the label, so the summary follows values written by
     * commitLevel or changed through the switch.
     */
    private void refreshSummary() {
        loadSavingsLevel();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getLevelLabel(savingsLevel));
        summaryText = sb;
    }

    @Override
    protected void onBindView(final View view) {
        switchButton = (SavingsOnOffButton) view.findViewById(R.id.switchWidget);
        // Uses the same key test as loadSavingsLevel, so the switch and the stored level always
        // refer to the same network type.
        switchButton.setDataMode("mobile_savings".equals(getKey()) ? TimelineDataMode.Mobile : TimelineDataMode.Wifi);
        // Toggling the switch rebuilds the summary and then shows or hides it to match the new
        // state.
        switchButton.setOnSavingsButtonChangedListener(new SavingsOnOffButton.OnSavingsButtonChangedListener() {
            @Override
            public void onSavingsChanged(boolean oppositeStatus) {
                refreshSummary();
                updateSummaryVisibility();
            }
        });
        switchButton.setVpnPreparation(vpnPreparation);
        updateSummaryVisibility();
        super.onBindView(view);
    }

    private void updateSummaryVisibility() {
        if (switchButton.isChecked()) {
            setSummary(summaryText);
        } else {
            setSummary(null);
        }
    }

    @Override
    protected void onClick() {
        // The level dialog opens only while savings are switched on; a tap on a switched-off row
        // does nothing.
        if (switchButton.isChecked()) {
            super.onClick();
        }
    }

    @Override
    protected Dialog createDialog() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.v2_theme_preference_dialog);

        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        // Inflated from the builder's context so that the preference dialog theme applies to the
        // inflated views.
        View view = inflater.inflate(R.layout.v2_pref_savings, null);
        setupDialogViews(view);
        builder.setView(view);

        return builder.create();
    }

    /**
     * Slider positions start at 0 for level 1: level 2 maps to progress 1, and progressToSavings
     * reverses the shift.
     */
    private int savingsToProgress(int level) {
        return level - 1;
    }

    private int progressToSavings(int progress) {
        return progress + 1;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupDialogViews(View parent) {
        // Reloads the level so that the slider and label start from the stored value rather than
        // an earlier one.
        loadSavingsLevel();

        TextView titleView = (TextView) parent.findViewById(R.id.title);
        titleView.setText(getTitle());

        Button positiveButton = (Button) parent.findViewById(R.id.ok);
        // OK only dismisses the dialog; saving happens in onDismiss, so any other way of closing
        // the dialog saves as well.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        // The defaults button only moves the slider; nothing is stored until the dialog is
        // dismissed.
        Button negativeButton = (Button) parent.findViewById(R.id.defaults);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDefaults();
            }
        });

        levelText = (TextView) parent.findViewById(R.id.v2_image_savings_level);
        levelText.setText(getLevelLabel(savingsLevel));
        levelBar = (SeekBar) parent.findViewById(R.id.v2_image_savings_bar);
        // The listener is attached before setProgress, so any position change made here also
        // updates the label through onProgressChanged.
        levelBar.setOnSeekBarChangeListener(this);
        levelBar.setProgress(savingsToProgress(savingsLevel));

        // hack code to change seek bar's drawable color
        Context context = getContext();
        Resources res = context.getResources();
        int color = res.getColor(R.color.v2_material_green_primary);
        // getThumb is available only from API 16. Older versions read AbsSeekBar's private mThumb
        // field by reflection, and any exception leaves the default colours in place.
        if (Build.VERSION.SDK_INT >= 16) {
            levelBar.getProgressDrawable().setColorFilter(color, Mode.SRC_IN);
            levelBar.getThumb().setColorFilter(color, Mode.SRC_IN);
        } else {
            try {
                Field f;
                f = AbsSeekBar.class.getDeclaredField("mThumb");
                f.setAccessible(true);
                ((Drawable) f.get(levelBar)).setColorFilter(color, Mode.SRC_IN);
                levelBar.getProgressDrawable().setColorFilter(color, Mode.SRC_IN);
            } catch (Exception e) {
                // keep the default colors
            }
        }
    }

    private void loadSavingsLevel() {
        Settings2 settings = Settings2.getInstance(getContext());
        // equals is called on the literal, so a null key gives false and falls back to the Wi-Fi
        // setting.
        if ("mobile_savings".equals(getKey())) {
            savingsLevel = settings.getIntSetting(Settings2.IntSetting.IMAGE_QUALITY_ON_MOBILE);
        } else {
            savingsLevel = settings.getIntSetting(Settings2.IntSetting.IMAGE_QUALITY_ON_WIFI);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final int seekBarId = seekBar.getId();
        switch (seekBarId) {
            case R.id.v2_image_savings_bar:
                // The label follows the slider live; for example, progress 2 maps to level 3 and
                // shows the high label.
                levelText.setText(getLevelLabel(progressToSavings(progress)));
                break;
        }
    }

    /**
     * Levels outside 0 to 3 get an empty label.
     */
    public String getLevelLabel(int level) {
        String levelText;
        Context context = getContext();
        switch (level) {
            case 0:
                levelText = context.getString(R.string.v2_savings_off);
                break;
            case 1:
                levelText = context.getString(R.string.v2_savings_low);
                break;
            case 2:
                levelText = context.getString(R.string.v2_savings_medium);
                break;
            case 3:
                levelText = context.getString(R.string.v2_savings_high);
                break;
            default:
                levelText = "";
                break;
        }
        return levelText;

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Runs on dismiss and compares the slider's level with savingsLevel as loaded when the dialog
     * was built. If they are equal, nothing is written or recorded. For example, with an old level
     * of 1 and a slider at progress 2, it stores 3, refreshes the summary, shows the note and
     * records HIGH.
     */
    private void commitLevel() {
        int newLevel = progressToSavings(levelBar.getProgress());
        int oldLevel = savingsLevel;
        if (newLevel != oldLevel) {
            Settings2 settings = Settings2.getInstance(getContext());
            if ("mobile_savings".equals(getKey())) {
                settings.setIntSetting(Settings2.IntSetting.IMAGE_QUALITY_ON_MOBILE, newLevel);
            } else {
                settings.setIntSetting(Settings2.IntSetting.IMAGE_QUALITY_ON_WIFI, newLevel);
            }
            refreshSummary();
            updateSummaryVisibility();
            // Inside this branch the levels differ, so resolveChange returns newLevel and the
            // toast appears for level 2 or 3.
            showBasicQualityNote(resolveChange(oldLevel, newLevel));
            // Statistics levels map 1, 2 and 3 to LOW, NORMAL and HIGH, and any other level to
            // CLOSE.
            SettingChangeEvent.SavingRatioLevel l = SettingChangeEvent.SavingRatioLevel.CLOSE;
            switch (newLevel) {
                case 1:
                    l = SettingChangeEvent.SavingRatioLevel.LOW;
                    break;
                case 2:
                    l = SettingChangeEvent.SavingRatioLevel.NORMAL;
                    break;
                case 3:
                    l = SettingChangeEvent.SavingRatioLevel.HIGH;
                    break;
                default:
                    l = SettingChangeEvent.SavingRatioLevel.CLOSE;
            }
            DrarinoStatsReporter.getInstance().recordEvent(new SettingChangeEvent(l));
        }
    }

    // -1 when the level is unchanged, otherwise the new level
    private static int resolveChange(final int oldLevel, final int newLevel) {
        return oldLevel == newLevel ? -1 : newLevel;
    }

    /**
     * Defaults are 3 for mobile and 0 for Wi-Fi unless OEM branding supplies its own values. Only
     * the slider moves here; the value is stored when the dialog is dismissed.
     */
    private void restoreDefaults() {
        final PreinstallHandler handler = PreinstallHandler.getInstance(getContext());
        final PreinstallHandler.OemFlags oemFlags;
        if ("mobile_savings".equals(getKey())) {
            if (handler.isOemBrandingEnabled()) {
                oemFlags = handler.getOemFlags();
                // This and the other branches convert the default level to slider progress.
                levelBar.setProgress(savingsToProgress(oemFlags.defaultImageQualityOnMobile));
            } else {
                levelBar.setProgress(savingsToProgress(3));
            }
        } else {
            if (handler.isOemBrandingEnabled()) {
                oemFlags = handler.getOemFlags();
                levelBar.setProgress(savingsToProgress(oemFlags.defaultImageQualityOnWifi));
            } else {
                levelBar.setProgress(savingsToProgress(0));
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // commitLevel reads levelBar, which setupDialogViews assigns when the dialog is built.
        commitLevel();
    }

    private void showBasicQualityNote(final int savingLevel) {
        // Only levels 2 and 3 produce the toast; the -1 that resolveChange returns for an
        // unchanged level shows nothing.
        switch (savingLevel) {
            case 2:
            case 3:
                Toast.makeText(getContext(), R.string.v2_pref_basic_quality_savings_note,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onVisibilityEvent(VisibilityAction action) {
        // Visibility events that arrive before the first bind are dropped, because no switch
        // exists yet.
        if (switchButton != null)
            switchButton.onVisibilityEvent(action);
    }

}
