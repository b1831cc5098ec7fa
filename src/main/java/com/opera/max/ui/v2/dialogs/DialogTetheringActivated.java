/*
 * Tells the user that tethering is active and offers to turn it off or go to settings, at most
 * once per 900000 ms (15 minutes) per process, tracked in a static timestamp. showIfNeeded asks
 * shouldShow, which checks that tethering is enabled, that the user has not disconnected and that
 * the interval has passed. It then launches the dialog, or shows only a toast when muted, and
 * stamps the time in both cases. launch decides whether stopping can happen in the app or needs
 * Settings, and notes whether Settings is already in front. onCreate turns those extras into the
 * button layout, and onCancel turns them into the action. createContentView builds the message
 * with an inline icon and a bold part, and adds the mute checkbox.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.TetheringManager;
import com.drarino.safedata.R;

public class DialogTetheringActivated extends DialogActivityBase {
    /**
     * Static, so every instance shares it and it starts at 0 in each new process. A value of 0
     * means the dialog has not been shown.
     */
    private static long lastShownTime;
    private boolean showGoToSettings;
    private boolean settingsVisible;

    public static void showIfNeeded(Context context) {
        if (shouldShow(context)) {
            if (!Settings2.getInstance(context).muteTetheringDialog.get()) {
                launch(context);
            } else {
                showToast(context);
            }

            // The time is stamped whether the dialog or the toast was shown, so both count toward
            // the interval.
            lastShownTime = SystemClock.elapsedRealtime();
        }
    }

    public static void launch(Context context) {
        Intent dialogIntent = new Intent(context, DialogTetheringActivated.class);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TetheringManager tetheringManager = TetheringManager.getInstance(context);
        // For example, active tethering whose types can be enabled adds no extras, so cancel reads
        // disable and stops tethering. Otherwise the go-to-settings extra is set, and the
        // Settings-visible extra can be set only alongside it.
        if (!tetheringManager.isTetheringActive() || !tetheringManager.canEnableCurrentTypes()) {
            dialogIntent.putExtra("show.go.to.settings", true);
            if (ForegroundAppMonitor.isForegroundPackage(context, "com.android.settings")) {
                dialogIntent.putExtra("android.settings.visible", true);
            }
        }

        try {
            context.startActivity(dialogIntent);
        } catch (Throwable t) {
        }
    }

    public static void showToast(Context context) {
        UiUtils.showToast(context, context.getString(R.string.v2_tethering_toast_message),
                3000);
    }

    private static boolean shouldShow(Context context) {
        TetheringManager tetheringManager = TetheringManager.getInstance(context);

        // Example: last shown at 1000000 and now 1600000 gives 600000, which is below 900000, so
        // nothing is shown. At 1900000 the difference reaches 900000 and it shows.
        return tetheringManager.isTetheringEnabled() && !AppSettings.isDisconnectedByUser(context) &&
                (lastShownTime == 0 || SystemClock.elapsedRealtime() - lastShownTime >= 900000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showGoToSettings = getIntent() != null &&
                getIntent().getBooleanExtra("show.go.to.settings", false);
        settingsVisible = getIntent() != null &&
                getIntent().getBooleanExtra("android.settings.visible", false);

        // Settings is needed but already on screen, so there is nothing for the second button to
        // do and OK is shown alone.
        boolean display_no_settings = showGoToSettings && settingsVisible;

        if (display_no_settings) {
            showOkButtonOnly();
        } else {
            setCancelText(showGoToSettings ?
                    getString(R.string.v2_go_to_settings) :
                    getString(R.string.v2_disable));
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup contentContainer) {
        View contentView = inflater.inflate(R.layout.v6_dialog_tethering_activated, contentContainer,
                false);

        setDialogTitle(getString(R.string.v2_tethering));

        TextView messageView = (TextView) contentView.findViewById(R.id.v2_dialog_message);
        String messageText = getString(R.string.v2_tethering_message);
        // This fallback is the message with its zero-width space markers removed. It is used at
        // low density or when the markers are not usable.
        CharSequence realText = messageText.replace("\u200B", "");
        BufferType bufferType = BufferType.NORMAL;
        // The inline icon and bold part are built only at medium density or higher.
        if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_MEDIUM) {
            int start = messageText.indexOf((char)0x200B);
            int end = messageText.lastIndexOf((char)0x200B);
            // The message needs two markers with at least one character between them. For example,
            // "A", marker, "B", marker, "C" gives start 1 and end 3, so msg is "A", pause is "B"
            // and msg2 is "C".
            if (start >= 0 && end > 0 && end > start + 1) {
                String msg = messageText.substring(0, start);
                String pause = messageText.substring(start + 1, end);
                String msg2 = messageText.substring(end + 1);

                // Two non-breaking spaces follow msg. The first is covered by the icon span and
                // the second keeps a gap before the bold text. In the example, s is "A", two
                // spaces, then "BC".
                String s = msg + "\u00A0\u00A0" + pause + msg2;

                SpannableStringBuilder ssb = new SpannableStringBuilder(s);

                Drawable drawable = getResources().getDrawable(R.drawable.v2_icon_tethering_16x16);
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                // Some drawables report no intrinsic size, shown here by a value of 0 or less. In
                // that case a square bound of the inline icon dimension is used.
                if (w > 0 && h > 0) {
                    drawable.setBounds(0, 0, w, h);
                } else {
                    int size = getResources()
                            .getDimensionPixelSize(R.dimen.v6_dialog_content_inline_icon_size);
                    drawable.setBounds(0, 0, size, size);
                }

                // The icon covers the single character at index msg.length(), the first
                // non-breaking space, which is 1 to 2 in the example.
                ssb.setSpan(new StringUtils.PaddedImageSpan(drawable, 0), msg.length(), msg.length() + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Bold runs from just after both spaces to the end of pause, which is 3 to 4 in
                // the example, so msg2 stays plain.
                ssb.setSpan(new StyleSpan(Typeface.BOLD), msg.length() + "\u00A0\u00A0".length(),
                        msg.length() + "\u00A0\u00A0".length() + pause.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                realText = ssb;
                // SPANNABLE is used so the spans built above are kept when the text is set.
                bufferType = BufferType.SPANNABLE;
            }
        }

        messageView.setText(realText, bufferType);

        CheckBox restrictCheckBox = (CheckBox) contentView.findViewById(R.id.v2_dialog_checkbox);
        // The checkbox starts from the stored mute flag, and each toggle is saved immediately.
        restrictCheckBox.setChecked(Settings2.getInstance(this).muteTetheringDialog.get());
        restrictCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings2.getInstance(buttonView.getContext()).muteTetheringDialog.set(isChecked);
            }
        });

        return contentView;
    }

    @Override
    protected void onCancel() {
        // Moving lastShownTime back by 900000 makes the interval check in shouldShow pass straight
        // away, so the next tethering event can show the dialog again. Unmuting also means it
        // appears as a dialog rather than a toast.
        lastShownTime = SystemClock.elapsedRealtime() - 900000;
        Settings2.getInstance(this).muteTetheringDialog.set(false);

        // Without the go-to-settings extra, tethering is stopped directly. With it and Settings
        // not in front, the tethering settings are opened. When Settings is already in front,
        // onCreate hid the cancel button.
        if (!showGoToSettings) {
            TetheringManager.getInstance(this).stopAll();
        } else if (!settingsVisible) {
            TetheringManager.openTetheringSettings(this);
        }
        super.onCancel();
    }

    @Override
    public void finish() {
        super.finish();
        // This runs on every finish, including those caused by either button.
        UiUtils.disableTransition(this);
    }
}
