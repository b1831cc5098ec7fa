/*
 * Drives the two-part summary header: a start figure and an end figure with icons and legends, a
 * date label, operator branding and a timeline stamp. What is shown depends on displayVariant
 * (foreground/background split, or usage with savings), on displayFormat (bytes or percents) and
 * on dataMode (mobile or Wi-Fi). Every change sets pendingUpdate, and applyDisplayChange() redraws
 * only while that flag is set. With no listener attached, changes are applied at once through
 * requestRefresh(). When a listener is set, the toggle methods only mark the change pending and
 * post propsNotifier, and the change is drawn on the next applyDisplayChange() or updateUsage()
 * call. lastStartText and lastEndText skip writing a figure when the formatted string has not
 * changed.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.opera.max.OperatorBranding;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.HintManager;
import com.opera.max.ui.v2.HintManager.HintObserver;
import com.opera.max.ui.v2.HintManager.HintType;
import com.opera.max.ui.v2.custom.FeatureHintLayout;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineSegment;
import com.opera.max.ui.v2.timeline.TimelineSegment.SegmentProps;
import com.opera.max.ui.v2.timeline.TimelineStamps.StampType;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.DataSizeFormatter.DisplayMode;
import com.opera.max.util.DataSizeFormatter.ValueUnit;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.WebMonitors.TrafficTotals;
import com.drarino.safedata.R;

public final class SummaryCard extends FrameLayout implements OnClickListener {

    /**
     * Holds the last branding object applied; updateCobranding() compares by reference, so passing
     * the same object again changes nothing.
     */
    private OperatorBranding cobrand;

    private View startUsageView;
    private ImageView startIconView;
    private SummaryCardTextView startUsageText;
    private TextView startLegendText;
    private View endUsageView;
    private ImageView endIconView;
    private SummaryCardTextView endUsageText;
    private TextView endLegendText;
    private TextView dateView;
    private TextView cobrandLabel;
    private ImageView cobrandIcon;
    private TimelineSegment timelineSegment;
    private FeatureHintLayout featureHintLayout;
    /**
     * The hint set captured at inflation, kept so setFeatureHintHidden(false) can restore it after
     * it was swapped for the empty set.
     */
    private HintObserver featureSet;

    public interface DisplayPropsListener {
        void onDisplayPropsChanged(DataSizeFormatter.DisplayMode displayVariant, ValueUnit displayFormat);
    }

    /**
     * Defaults match what checkUsageAccess() falls back to: usage with savings, shown in bytes.
     */
    private DisplayMode displayVariant = DisplayMode.USAGE_AND_SAVINGS;
    private ValueUnit displayFormat = ValueUnit.BYTES;
    private TrafficTotals usageStart;
    private TrafficTotals usageEnd;

    /**
     * True while display props or data mode have changed but the views have not been redrawn yet;
     * applyDisplayChange() does nothing while it is false.
     */
    private boolean pendingUpdate;
    private TimelineDataMode dataMode;
    private DisplayPropsListener listener;
    /**
     * The strings last written to the two figures, so an identical result skips setText and any
     * animation it would start.
     */
    private String lastStartText;
    private String lastEndText;
    /**
     * When set, updateTimeSpan() shows month and year instead of day-level dates.
     */
    private boolean allTimeSpan;

    /**
     * Tells the listener the current variant and format after the delay posted by a toggle;
     * applyDisplayChange() cancels it.
     */
    private final RepeatableTask propsNotifier = new RepeatableTask() {
        @Override
        protected void execute2() {
            if (listener != null)
                listener.onDisplayPropsChanged(displayVariant, displayFormat);
        }
    };

    public SummaryCard(Context context) {
        super(context);
    }

    public SummaryCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public SummaryCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Child views are resolved here, so every method that touches them needs inflation to have
     * finished first.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(R.id.v2_overlay).setOnClickListener(this);

        startUsageView = findViewById(R.id.v2_card_summary_start_usage);
        startIconView = (ImageView) findViewById(R.id.v2_card_summary_start_part_icon);
        startUsageText = (SummaryCardTextView) findViewById(R.id.v2_card_summary_start_usage_text_view);
        startLegendText = (TextView) findViewById(R.id.v2_card_summary_start_usage_legend_text_view);
        endUsageView = findViewById(R.id.v2_card_summary_end_usage);
        endIconView = (ImageView) findViewById(R.id.v2_card_summary_end_part_icon);
        endUsageText = (SummaryCardTextView) findViewById(R.id.v2_card_summary_end_usage_text_view);
        endLegendText = (TextView) findViewById(R.id.v2_card_summary_end_usage_legend_text_view);
        dateView = (TextView) findViewById(R.id.v2_card_summary_date);
        cobrandLabel = (TextView) findViewById(R.id.v2_card_summary_cobrand_label);
        cobrandIcon = (ImageView) findViewById(R.id.v2_card_summary_cobrand_icon);
        timelineSegment = (TimelineSegment) findViewById(R.id.v2_card_summary_timeline_segment);

        // The layout must make the end usage view a FeatureHintLayout, or this cast throws.
        featureHintLayout = (FeatureHintLayout)endUsageView;
        featureSet = featureHintLayout.getFeatureSet();

        DrarinoStatsReporter.getInstance().recordEvent(
                new CardEvent(CardEvent.CardType.SUMMARY, CardEvent.CardAction.DISPLAY));

    }

    public void setAllTimeSpanFormat(boolean isAllTime) {
        this.allTimeSpan = isAllTime;
    }

    /**
     * In the foreground/background variant, only the icons and legends are fixed and the
     * backgrounds follow dataMode. Otherwise the end half is always the green savings half and the
     * start half follows dataMode. A dataMode that is neither Mobile nor Wi-Fi, such as null
     * before updateDataMode(), leaves the backgrounds that depend on the mode as they were.
     */
    private void applyDataMode() {

        if (displayVariant.isFgAndBg()) {
            startIconView.setImageResource(R.drawable.v2_foreground_usage_56);
            startLegendText.setText(R.string.v2_label_foreground_data_lower);
            endIconView.setImageResource(R.drawable.v2_background_usage_56);
            endLegendText.setText(R.string.v2_label_background_data_lower);
            if (dataMode == TimelineDataMode.Mobile) {
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_blue);
                endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_blue_dark);
            } else if (dataMode == TimelineDataMode.Wifi) {
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_turquoise);
                endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_turquoise_dark);
            }
        } else {
            endIconView.setImageResource(R.drawable.v2_summary_card_zipper);
            endLegendText.setText(R.string.v2_savings_lower_case);
            endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_green);
            if (dataMode == TimelineDataMode.Mobile) {
                startIconView.setImageResource(R.drawable.v2_mobile_data);
                startLegendText.setText(R.string.v2_mobile_data_lower_case);
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_blue);
            } else if (dataMode == TimelineDataMode.Wifi) {
                startIconView.setImageResource(R.drawable.v2_wifi_data);
                startLegendText.setText(R.string.v2_pref_wifi_data_header);
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_turquoise);
            }
        }

        // Anything other than Mobile, null included, uses the Wi-Fi summary stamp.
        StampType stampType = dataMode == TimelineDataMode.Mobile ?
                StampType.SUMMARY_MOBILE : StampType.SUMMARY_WIFI;
        timelineSegment.setProps(SegmentProps.ofDotTop(getContext(), stampType, 0));
    }

    /**
     * Stores the new totals, then either flushes pending prop changes (which also rewrites the
     * texts) or just rewrites the texts; this path never animates.
     */
    public void updateUsage(TrafficTotals start, TrafficTotals end) {
        this.usageStart = start;
        this.usageEnd = end;
        if (pendingUpdate) {
            applyDisplayChange(false);
        } else {
            updateUsageTexts(false);
        }
    }

    /**
     * Clears the flag before redrawing and cancels any queued listener notification, so the change
     * is drawn once and the listener is not told about it afterwards.
     */
    public void applyDisplayChange(boolean animate) {
        if (pendingUpdate) {
            pendingUpdate = false;
            propsNotifier.cancel2();

            applyDataMode();
            updateUsageTexts(animate);
        }
    }

    private void updateUsageTexts(boolean animate) {
        // With either total missing, the figures keep their previous text.
        if (usageStart == null || usageEnd == null)
            return;

        // Foreground/background variant: the start figure comes from usageStart and the end figure
        // from usageEnd, each shown on its own.
        if (displayVariant.isFgAndBg()) {
            Pair<String, String> formattedTotals = null;

            // formattedTotals is filled only in percents mode, and it is read below only under the
            // same test, so it is never dereferenced while null.
            if (displayFormat.isPercents()) {
                formattedTotals = DataSizeFormatter.getTrafficPair(usageStart, usageEnd);
            }

            String startText;
            if (displayFormat.isPercents()) {
                startText = formattedTotals.first;
            } else {
                long startBytes = usageStart.getRxWithOverhead();
                // Zero or negative usage is still formatted, as a zero measured against a 1 MiB
                // (1048576-byte) scale with one digit, so the figure never goes blank.
                startText = (startBytes > 0L)
                        ? DataSizeFormatter.formatBytesWithUnit(startBytes)
                        : DataSizeFormatter.formatBytesMaxDigits(0L, 1048576L, 1);
            }

            if (!StringUtils.equalsNullSafe(lastStartText, startText)) {
                // styleText may return null, in which case the plain string is set with a NORMAL
                // buffer.
                CharSequence s = DataSizeFormatter.styleText(displayFormat.isBytes(), startText);
                if (s != null) {
                    startUsageText.setText(s, BufferType.SPANNABLE, animate);
                } else {
                    startUsageText.setText(startText, BufferType.NORMAL, animate);
                }
                lastStartText = startText;
            }

            String endText;
            if (displayFormat.isPercents()) {
                endText = formattedTotals.second;
            } else {
                long endBytes = usageEnd.getRxWithOverhead();
                endText = (endBytes > 0L)
                        ? DataSizeFormatter.formatBytesWithUnit(endBytes)
                        : DataSizeFormatter.formatBytesMaxDigits(0L, 1048576L, 1);
            }

            if (!StringUtils.equalsNullSafe(lastEndText, endText)) {
                CharSequence s = DataSizeFormatter.styleText(displayFormat.isBytes(), endText);
                if (s != null) {
                    endUsageText.setText(s, BufferType.SPANNABLE, animate);
                } else {
                    endUsageText.setText(endText, BufferType.NORMAL, animate);
                }
                lastEndText = endText;
            }
        } else {
            // Usage-and-savings variant: the start figure is the combined rx of both totals, and
            // the end figure is the savings derived from those same combined totals.
            TrafficTotals totals = TrafficTotals.copyOf(usageStart);
            totals.addTotals(usageEnd);

            long startBytes = totals.getRxWithOverhead();
            String startText = (startBytes > 0L)
                    ? DataSizeFormatter.formatBytesWithUnit(startBytes)
                    : DataSizeFormatter.formatBytesMaxDigits(0L, 1048576L, 1);

            if (!StringUtils.equalsNullSafe(lastStartText, startText)) {
                // The start figure here is always in bytes, so byte styling is forced no matter
                // what the format is.
                CharSequence s = DataSizeFormatter.styleText(true, startText);
                if (s != null) {
                    startUsageText.setText(s, BufferType.SPANNABLE, animate);
                } else {
                    startUsageText.setText(startText, BufferType.NORMAL, animate);
                }
                lastStartText = startText;
            }

            String endText;
            long savings = DataSizeFormatter.ignoreSmallTraffic(totals);
            if (displayFormat.isPercents()) {
                endText = DataSizeFormatter.formatTraffic(totals);
            } else {
                if (savings > 0L) {
                    // The scale is max(min(startBytes, 1 MiB), savings). For example, startBytes
                    // 5,000,000 and savings 300,000 give 1,048,576; startBytes 200,000 and savings
                    // 50,000 give 200,000; savings of 2,000,000 against usage of 1,500,000 give
                    // 2,000,000.
                    endText = DataSizeFormatter.formatBytesMax(savings,
                            Math.max(Math.min(startBytes, 1048576L), savings));
                } else if (startBytes > 0L) {
                    // No savings but some usage: zero is shown against the same capped scale, for
                    // example 0 against 200,000 when 200,000 bytes were used.
                    endText = DataSizeFormatter.formatBytesMaxDigits(0L, Math.min(startBytes, 1048576L),
                            1);
                } else {
                    endText = DataSizeFormatter.formatBytesMaxDigits(0L, 1048576L,
                            1);
                }
            }

            if (!StringUtils.equalsNullSafe(lastEndText, endText)) {
                CharSequence s = DataSizeFormatter.styleText(displayFormat.isBytes(), endText);
                if (s != null) {
                    endUsageText.setText(s, BufferType.SPANNABLE, animate);
                } else {
                    endUsageText.setText(endText, BufferType.NORMAL, animate);
                }
                lastEndText = endText;
            }
        }
    }

    /**
     * A null span leaves the date unchanged. A span of exactly one day, 86,400,000 ms, is not
     * longer than DAY_IN_MILLIS, so it falls through to the today or yesterday check and then to a
     * single date.
     */
    public void updateTimeSpan(TimeRange timeSpan) {
        if (timeSpan == null)
            return;
        if (allTimeSpan) {
            // FORMAT_NO_MONTH_DAY together with FORMAT_SHOW_YEAR gives month and year only, for
            // all-time spans.
            dateView.setText(DateUtils.formatDateRange(getContext(), timeSpan.getStart(),
                    timeSpan.getEnd(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));
        } else if (timeSpan.getLength() > DateUtils.DAY_IN_MILLIS)
            dateView.setText(DateUtils.formatDateRange(getContext(), timeSpan.getStart(),
                    timeSpan.getEnd(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
        else if (TimeRange.isToday(timeSpan.getStart()))
            dateView.setText(R.string.v2_label_today);
        else if (TimeRange.isYesterday(timeSpan.getStart()))
            dateView.setText(R.string.v2_label_yesterday);
        else
            dateView.setText(DateUtils.formatDateTime(getContext(),
                    timeSpan.getStart(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
    }

    /**
     * Visibility is recomputed only when a different branding object arrives, so it reflects the
     * dataMode in effect at that moment. With Wi-Fi mode or no branding, both label and icon are
     * hidden.
     */
    public void updateCobranding(OperatorBranding cobrandingIcons) {
        if (cobrand != cobrandingIcons) {
            cobrand = cobrandingIcons;

            if (cobrandingIcons == null || dataMode == TimelineDataMode.Wifi) {
                cobrandLabel.setVisibility(GONE);
                cobrandIcon.setVisibility(GONE);
            } else {
                // Prefers a single logo-with-name drawable. Failing that, it shows the name as
                // text next to the bare logo, or the name alone when there is no logo either.
                Drawable branding = cobrandingIcons.getOperatorLogoWithName(null);
                if (branding != null) {
                    cobrandLabel.setVisibility(GONE);
                    cobrandIcon.setImageDrawable(branding);
                    cobrandIcon.setVisibility(VISIBLE);
                } else {
                    Drawable logoDrawable = cobrandingIcons.getOperatorLogo(null);

                    cobrandLabel.setText(cobrandingIcons.getOperatorName(""));
                    cobrandLabel.setVisibility(VISIBLE);

                    if (logoDrawable != null) {
                        cobrandIcon.setImageDrawable(logoDrawable);
                        cobrandIcon.setVisibility(VISIBLE);
                    } else {
                        cobrandIcon.setVisibility(GONE);
                    }
                }
            }
        }
    }

    public void setFeatureHintHidden(boolean hidden) {
        // HintManager.EMPTY removes the hints; un-hiding puts back the set saved in
        // onFinishInflate().
        featureHintLayout.setFeatureSet(hidden ? HintManager.EMPTY : featureSet);
    }

    /**
     * A real change redraws right away through requestRefresh(); the listener is not notified.
     */
    public void updateDataMode(TimelineDataMode dataMode) {
        if (this.dataMode != dataMode) {
            this.dataMode = dataMode;

            requestRefresh();
        }
    }

    public void connectTimeline(boolean connect) {
        // INVISIBLE rather than GONE, so the segment keeps its space in the layout when
        // disconnected.
        timelineSegment.setVisibility(connect ? VISIBLE : INVISIBLE);
    }

    public DataSizeFormatter.DisplayMode getDisplayVariant() {
        return displayVariant;
    }

    public ValueUnit getDisplayFormat() {
        return displayFormat;
    }

    /**
     * Applies the new props immediately. Because applyDisplayChange() cancels propsNotifier,
     * callers of this method do not get a listener callback.
     */
    public void setDisplayProps(DisplayMode variant, ValueUnit format) {
        if (displayVariant != variant || displayFormat != format) {
            displayVariant = variant;
            displayFormat = format;

            requestRefresh();
        }
    }


    public void checkUsageAccess() {
        // Resets to usage with savings in bytes whenever the current variant reports
        // isFgAndBgEnabled().
        if (displayVariant.isFgAndBgEnabled()) {
            // fall back to the default display props
            setDisplayProps(DataSizeFormatter.DisplayMode.USAGE_AND_SAVINGS, ValueUnit.BYTES);
        }
    }

    /**
     * Sets the flag first, since applyDisplayChange() ignores calls while it is clear.
     */
    private void requestRefresh() {
        pendingUpdate = true;
        applyDisplayChange(false);
    }

    public void setListener(DisplayPropsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Overlay taps cycle the variant and format with a 250 ms delay, then hide the toggle hint
        // and record the click.
        changeVariantAndFormat(250L);

        HintType.SummaryCardToggle.hide(getContext());
        DrarinoStatsReporter.getInstance().recordEvent(
                new CardEvent(CardEvent.CardType.SUMMARY, CardEvent.CardAction.POSITIVE_CLICK));
    }

    /**
     * With a listener attached, the new variant is only marked pending and the listener is told
     * after touchUpPeriod ms; the views change on the next applyDisplayChange() or updateUsage()
     * call. With no listener, the change is drawn now. If getAlternate() returns the same variant,
     * nothing happens.
     */
    public void changeVariant(long touchUpPeriod) {
        DisplayMode nextVariant = displayVariant.getAlternate();
        if (nextVariant != displayVariant) {
            displayVariant = nextVariant;

            trackToggleStyle();

            if (listener != null) {
                pendingUpdate = true;
                propsNotifier.postDelayed2(touchUpPeriod);
            } else {
                requestRefresh();
            }
        }
    }

    /**
     * Same deferral rules as changeVariant(), but for the bytes/percents format, and it does not
     * touch the toggle hints.
     */
    public void changeFormat(long touchUpPeriod) {
        ValueUnit nextFormat = displayFormat.toggle();
        if (nextFormat != displayFormat) {
            displayFormat = nextFormat;

            if (listener != null) {
                pendingUpdate = true;
                propsNotifier.postDelayed2(touchUpPeriod);
            } else {
                requestRefresh();
            }
        }
    }

    public void changeVariantAndFormat(long touchUpPeriod) {
        DisplayMode nextVariant = displayVariant.getAlternate();
        // The format toggles when the next variant is the default one or the variant does not
        // change; moving to a non-default variant keeps the current format. So if the alternate is
        // the same variant, each tap only flips bytes and percents.
        ValueUnit nextFormat =
                (nextVariant.isDefault() || nextVariant == displayVariant)
                        ? displayFormat.toggle() : displayFormat;

        if (nextVariant != displayVariant || nextFormat != displayFormat) {
            displayVariant = nextVariant;
            displayFormat = nextFormat;

            trackToggleStyle();

            if (listener != null) {
                pendingUpdate = true;
                propsNotifier.postDelayed2(touchUpPeriod);
            } else {
                requestRefresh();
            }
        }
    }

    /**
     * Once the user reaches the foreground/background variant, the hint that points to it is
     * hidden.
     */
    private void trackToggleStyle() {
        if (displayVariant.isFgAndBg()) {
            HintType.SummaryCardToggleBgFg.hide(getContext());
        }
    }
}
