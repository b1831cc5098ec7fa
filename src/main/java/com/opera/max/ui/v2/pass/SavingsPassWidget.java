/*
 * Shows a horizontal card with a pass's title, its icon, a status message and the time left split
 * over three lines, with the amount styled by charge level. Callers fill it through setPass, which
 * derives the charge level from the pass, setPassWithState, which uses a balance and level
 * supplied by the caller, or setTimeLeft. All three end in updateViews, which picks the message,
 * text style, icon and time text. Custom messages must be set before those calls, because
 * updateViews reads the message fields at the moment it runs. The toast constructor selects a
 * different background.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.pass.Pass;
import com.opera.max.pass.PassIconSet;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.Duration;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

public class SavingsPassWidget extends LinearLayout {
    private ImageView icon;
    private TextView title;
    private TextView message;
    private TextView timeLinePart1;
    private TextView timeLinePart2;
    private TextView timeLinePart3;
    /**
     * init loads the defaults. The custom setters replace them but only take effect on the next
     * updateViews.
     */
    private CharSequence fullyChargedMessage;
    private CharSequence lowOnSavingsMessage;
    private CharSequence expiredMessage;
    private CharSequence notExpirableMessage;
    private boolean toast;
    /**
     * Once set, it is never cleared, so the icon keeps coming from this pass even after
     * setTimeLeft.
     */
    private Pass pass;

    public enum ChargeLevel {
        OUT_OF_CHARGE,
        LOW,
        MEDIUM,
        HIGH;

        /**
         * Both comparisons are strict. A balance exactly equal to the upper threshold from
         * Settings2 is MEDIUM, and one equal to the lower threshold is LOW. Zero or a negative
         * balance is OUT_OF_CHARGE.
         */
        public static ChargeLevel fromBalance(long balanceTime, long expirableTime) {
            long fourteenPercentExpirableTime = Settings2.fourteenPercentOf(expirableTime);
            long seventyPercentExpirableTime = Settings2.seventyPercentOf(expirableTime);

            return balanceTime > seventyPercentExpirableTime ?
                    ChargeLevel.HIGH :
                    balanceTime > fourteenPercentExpirableTime ?
                            ChargeLevel.MEDIUM :
                            balanceTime > 0 ?
                                    ChargeLevel.LOW :
                                    ChargeLevel.OUT_OF_CHARGE;
        }
    }

    public SavingsPassWidget(Context context) {
        super(context);
        init(context);
    }

    public SavingsPassWidget(Context context, boolean toast) {
        super(context);
        // Must be assigned before init, which reads it to choose the background.
        this.toast = toast;
        init(context);
    }

    public SavingsPassWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SavingsPassWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.v2_savings_pass_widget, this, true);

        //Cache strings
        expiredMessage = v.getResources().getString(R.string.v2_app_passes_app_pass_expired);
        lowOnSavingsMessage = v.getResources().getString(R.string.v2_app_passes_app_pass_low_on_savings);
        fullyChargedMessage = v.getResources().getString(R.string.v2_app_pass_activated);
        notExpirableMessage = v.getResources().getString(R.string.v2_app_pass_not_expirable_time);

        // Set linear layout mode to horizontal
        setOrientation(LinearLayout.HORIZONTAL);
        // Use different background for toast view
        setBackgroundResource(toast ? R.drawable.v2_card_pass_toast : R.drawable.v2_card_pass);

        // Save views we use to update
        icon = (ImageView)findViewById(R.id.v2_app_pass_icon);
        title = (TextView)findViewById(R.id.v2_app_pass_title);
        message = (TextView)findViewById(R.id.v2_app_pass_message);
        timeLinePart1 = (TextView)findViewById(R.id.v2_app_pass_time_left_part_line1);
        timeLinePart2 = (TextView)findViewById(R.id.v2_app_pass_time_left_part_line2);
        timeLinePart3 = (TextView)findViewById(R.id.v2_app_pass_time_left_part_line3);

        // Fill in default texts
        icon.setImageResource(R.drawable.v2_default_pass_44);
        title.setText(R.string.v2_savings_pass_name);
    }

    public void setPass(Pass pass) {
        this.pass = pass;
        title.setText(pass.name);
        long remainingTime = pass.getRemainingTime();
        // The charge level compares the current remaining time against the pass's full duration.
        SavingsPassWidget.ChargeLevel chargeLevel = ChargeLevel.fromBalance(remainingTime, pass.duration);
        updateViews(pass.hasDuration(), remainingTime, chargeLevel, pass.isExpiredByDataCap());
    }

    public void setPassWithState(Pass pass, long balance, SavingsPassWidget.ChargeLevel chargeLevel) {
        this.pass = pass;
        title.setText(pass.name);
        // Uses the caller's balance and level as given, so the displayed state can differ from the
        // pass's real state.
        updateViews(pass.hasDuration(), balance, chargeLevel, pass.isExpiredByDataCap());
    }

    public void setTimeLeft(long timeLeft, long duration) {
        // Always treated as having a duration and no data cap.
        updateViews(true, timeLeft, ChargeLevel.fromBalance(timeLeft, duration), false);
    }

    private void updateIcon(ChargeLevel chargeLevel) {
        Drawable img;

        // A pass icon ignores the charge level. Without a pass, OUT_OF_CHARGE selects the red
        // default icon and every other level the normal one.
        if (pass != null) {
            img = pass.getDrawable(getContext(), PassIconSet.IconSize.SMALL, true);
        } else {
            switch (chargeLevel) {
                case OUT_OF_CHARGE:
                    img = getResources().getDrawable(R.drawable.v2_default_pass_44_red);
                    break;
                default:
                    img = getResources().getDrawable(R.drawable.v2_default_pass_44);
                    break;
            }
        }

        icon.setImageDrawable(img);
    }

    private void updateViews(boolean passHasDuration, long timeLeft, ChargeLevel chargeLevel, boolean dataCapReached) {
        // The "enough time" style stays in effect for MEDIUM and HIGH.
        int color = R.style.v2_text_appearance_app_pass_button_time_left_part_enough_time;

        switch (chargeLevel) {
            case OUT_OF_CHARGE:
                message.setText(expiredMessage);
                color = R.style.v2_text_appearance_app_pass_button_time_left_part_no_time;
                break;
            case LOW:
                message.setText(lowOnSavingsMessage);
                color = R.style.v2_text_appearance_app_pass_button_time_left_part_little_time;
                break;
            case HIGH:
            case MEDIUM:
                message.setText(fullyChargedMessage);
                break;
        }

        updateIcon(chargeLevel);

        // Reaching the data cap overrides the time display, whether or not the pass has a
        // duration.
        if (dataCapReached) {
            setNoTimeText();
        } else if (passHasDuration) {
            setTimeLeftText(Duration.fromMillis(timeLeft), color);
        } else {
            // A pass without a duration shows only the middle line, holding the not-expirable
            // text.
            setTimeLines(null, notExpirableMessage, null);
        }
    }

    /**
     * Splits the plural label around the amount. Text before it goes on line one, the styled
     * amount on line two and text after it on line three. Whitespace inside each part becomes a
     * newline so multi-word labels stack. For a label "5 days left" with amount "5", line three
     * becomes "days\nleft". If the amount is not in the label, the whole label goes unstyled on
     * line one.
     */
    private void setTimeLeftText(Duration timeLeft, int color) {
        String amount = timeLeft.formatAmount(getContext());
        String label = timeLeft.getPluralLabel(getContext());
        int startAmountInLabel = label.indexOf(amount);

        if (startAmountInLabel < 0) {
            setTimeLines(label, null, null);
        } else {
            String labelPart1 = null;
            String labelPart2 = null;
            String labelPart3 = null;

            if (startAmountInLabel == 0) {
                labelPart3 = label.substring(startAmountInLabel + amount.length()).trim().replaceAll("\\s+", "\n");
            } else if ((startAmountInLabel + amount.length()) == label.length()) {
                labelPart1 = label.substring(0, startAmountInLabel).trim().replaceAll("\\s+", "\n");
            } else {
                labelPart1 = label.substring(0, startAmountInLabel).trim().replaceAll("\\s+", "\n");
                labelPart3 = label.substring(startAmountInLabel + amount.length()).trim().replaceAll("\\s+", "\n");
            }

            SpannableString spannableAmount = new SpannableString(amount);
            spannableAmount.setSpan(new TextAppearanceSpan(getContext(), color), 0, amount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setTimeLines(labelPart1, spannableAmount, labelPart3);
        }
    }

    private void setNoTimeText() {
        SpannableString sb = new SpannableString(StringUtils.formatLong(0L));
        // Shows zero in the no-time style, with a 1 MB size label on line three.
        sb.setSpan(new TextAppearanceSpan(getContext(), R.style.v2_text_appearance_app_pass_button_time_left_part_no_time), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 1 << 20 is 1,048,576 bytes.
        long minDataCap = 1 * (1L << 20); // 1MB
        setTimeLines(null, sb, DataSizeFormatter.formatBytesWithUnit(minDataCap));
    }

    private void setTimeLines(CharSequence line1, CharSequence line2, CharSequence line3) {
        // When all three lines are empty, the middle one becomes INVISIBLE rather than GONE, so it
        // still takes up space and the card keeps its height.
        if (StringUtils.isEmptySequence(line1) && StringUtils.isEmptySequence(line2) && StringUtils.isEmptySequence(line3)) {
            timeLinePart1.setVisibility(View.GONE);
            timeLinePart2.setVisibility(View.INVISIBLE);
            timeLinePart3.setVisibility(View.GONE);
        } else {
            setLine(timeLinePart1, line1);
            setLine(timeLinePart2, line2);
            setLine(timeLinePart3, line3);
        }
    }

    private void setLine(TextView line, CharSequence text) {
        if (StringUtils.isEmptySequence(text)) {
            line.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);

            // A Spanned text is passed as a SPANNABLE buffer so its styling spans are kept.
            if (text instanceof Spanned) {
                line.setText(text, TextView.BufferType.SPANNABLE);
            } else {
                line.setText(text);
            }
        }
    }

    /**
     * setPass and setPassWithState overwrite the title with the pass name, so a custom title must
     * be set after them.
     */
    public void setCustomTitle(int resourceId) {
        title.setText(resourceId);
    }

    public void setCustomTitle(CharSequence title) {
        this.title.setText(title);
    }

    public void setCustomFullyChargedMessage(int resourceId) {
        fullyChargedMessage = getResources().getString(resourceId);
    }

    public void setCustomFullyChargedMessage(CharSequence message) {
        this.fullyChargedMessage = message;
    }

    public void setCustomLowOnSavingsMessage(int resourceId) {
        lowOnSavingsMessage = getResources().getString(resourceId);
    }

    public void setCustomLowOnSavingsMessage(CharSequence message) {
        this.lowOnSavingsMessage = message;
    }

    public void setCustomExpiredMessage(int resourceId) {
        expiredMessage = getResources().getString(resourceId);
    }

    public void setCustomExpiredMessage(CharSequence message) {
        this.expiredMessage = message;
    }

    public void setCustomBackground(int resourceId) {
        setBackgroundResource(resourceId);
    }

}
