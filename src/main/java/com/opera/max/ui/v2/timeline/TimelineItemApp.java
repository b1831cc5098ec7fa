/*
 * Renders one app row of the timeline: a segment graphic with time stamps, the app's icon and
 * name, a duration, a strip chart and two value texts. After inflation, a host calls initDataMode
 * once to pick mobile or Wi-Fi colors and build the strip color arrays, then calls update for each
 * bound segment. update derives the segment shape from the neighbouring segments, shows the stamps
 * that match that shape, and fills the chart and texts in either usage-and-savings mode or split
 * foreground/background mode. The last written texts and the current info icon are kept in fields,
 * so repeated binds skip redundant setText and drawable calls.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.opera.max.ui.v2.HintManager;
import com.opera.max.ui.v2.HintManager.HintType;
import com.opera.max.ui.v2.NoSavingsInfoHelper;
import com.opera.max.ui.v2.StripChart;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.UiUtils.TextGravity;
import com.opera.max.ui.v2.custom.FeatureHintLayout;
import com.opera.max.ui.v2.timeline.TimelineBuilder.AppSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.PlaceholderSegment;
import com.opera.max.ui.v2.timeline.TimelineBuilder.Segment;
import com.opera.max.ui.v2.timeline.TimelineSegment.LineStyle;
import com.opera.max.ui.v2.timeline.TimelineSegment.SegmentProps;
import com.opera.max.ui.v2.timeline.TimelineSegment.SegmentType;
import com.opera.max.ui.v2.timeline.TimelineStamps.StampType;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.DataSizeFormatter.DisplayMode;
import com.opera.max.util.DataSizeFormatter.ValueUnit;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRangeUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ApplicationManager.AppEntry;
import com.opera.max.web.IconCache;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.WebMonitors.TrafficTotals;
import com.drarino.safedata.R;

public class TimelineItemApp extends LinearLayout {
    private TextView stampTimeTop;
    private TextView stampTimeCenter;
    private TextView stampTimeBottom;
    private TextView durationView;
    private TimelineSegment segment;
    private ImageView iconView;
    private TextView nameView;
    private TextView leftText;
    private TextView rightText;
    private TextView infoIcon;
    private StripChart stripChart;
    /**
     * Set only by initDataMode; update asserts it is non-null and reuses it to pick icons when the
     * display mode switches.
     */
    private TimelineDataMode networkType;
    private ProgressBar pendingProgress;
    private String othersLabel;
    private String backgroundLabel;
    private FeatureHintLayout featureHintLayout;
    private HintManager.HintObserver featureSet;
    private int[] stripColors;
    private int[] fgBgStripColors;
    /**
     * Mode used by the last update. Every constructor starts it at USAGE_AND_SAVINGS, so a first
     * update in fg/bg mode counts as a mode change and swaps icons and strip colors.
     */
    private DisplayMode displayMode;
    /**
     * Drawable resource currently assumed on the info icon; the icon's drawable is set only when
     * the wanted one differs from this value.
     */
    private int infoIconRes;
    private int primaryColor;
    private int secondaryColor;
    private int darkColor;
    /**
     * Raw strings last written to leftText and rightText, held before styleSmallSize decoration;
     * they are compared first so unchanged values are not re-spanned.
     */
    private String leftCachedText;
    private String rightCachedText;
    private int bytesSuffixSize;
    /**
     * The formatted 0% string; split mode hides a side whose formatted percent equals it.
     */
    private String zeroText;

    private TimelineStamps colorProvider;

    /**
     * Segments spanning a full day or more get date stamps instead of clock times, and no duration
     * label.
     */
    private static boolean isAtLeastOneDay(long durationMs) {
        return durationMs >= DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Standalone segments that are short or last at least a day are drawn in the inactive color as
     * a lone centre dot rather than being joined to their neighbours.
     */
    private static boolean isInactiveUsage(Segment segment) {
        return segment.isStandalone() && (segment.isShort() || isAtLeastOneDay(segment.getDuration()));
    }

    public TimelineItemApp(Context context) {
        super(context);
        displayMode = DisplayMode.USAGE_AND_SAVINGS;
        infoIconRes = R.drawable.v2_icon_info;
        loadResources(context);
    }

    public TimelineItemApp(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayMode = DisplayMode.USAGE_AND_SAVINGS;
        infoIconRes = R.drawable.v2_icon_info;
        loadResources(context);
    }

    public TimelineItemApp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        displayMode = DisplayMode.USAGE_AND_SAVINGS;
        infoIconRes = R.drawable.v2_icon_info;
        loadResources(context);
    }

    /**
     * Called from every constructor, so the labels, the zero-percent text, the suffix size and the
     * shared TimelineStamps instance are ready before inflation finishes.
     */
    private void loadResources(Context context) {
        Resources res = context.getResources();

        othersLabel = res.getString(R.string.v2_timeline_others);
        backgroundLabel = res.getString(R.string.v2_label_background_data);
        zeroText = StringUtils.formatPercent(0);
        bytesSuffixSize = res.getDimensionPixelSize(R.dimen.v2_size_timeline_item_app_bytes_suffix);

        colorProvider = TimelineStamps.getInstance(context);
    }

    @Override
    protected void onFinishInflate() {
        // Looks up the child views; initDataMode and update dereference them, so both must run
        // after inflation.
        super.onFinishInflate();

        stampTimeTop = (TextView) findViewById(R.id.v2_timeline_item_stamp_time_top);
        stampTimeCenter = (TextView) findViewById(R.id.v2_timeline_item_stamp_time_center);
        stampTimeBottom = (TextView) findViewById(R.id.v2_timeline_item_stamp_time_bottom);
        durationView = (TextView) findViewById(R.id.v2_timeline_item_app_duration);
        segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
        iconView = (ImageView) findViewById(R.id.v2_timeline_item_app_icon);
        nameView = (TextView) findViewById(R.id.v2_timeline_item_app_name);
        stripChart = (StripChart) findViewById(R.id.v2_timeline_item_app_strips);
        leftText = (TextView) findViewById(R.id.v2_timeline_item_app_left_text);
        rightText = (TextView) findViewById(R.id.v2_timeline_item_app_right_text);
        infoIcon = (TextView) findViewById(R.id.v2_timeline_item_app_info_icon);
        pendingProgress = (ProgressBar) findViewById(R.id.v2_timeline_item_app_pending_progress);
        featureHintLayout = (FeatureHintLayout) findViewById(R.id.v2_timeline_item_app_details_feature_hint_layout);

        // The info icon gets its click handler once here; later updates only toggle its
        // clickability and drawable.
        NoSavingsInfoHelper.attachClickListener(infoIcon);

        // Stamp texts align by layout direction, so right-to-left locales mirror them.
        TextGravity.setGravityByLayoutDirection(stampTimeTop);
        TextGravity.setGravityByLayoutDirection(stampTimeCenter);
        TextGravity.setGravityByLayoutDirection(stampTimeBottom);
    }

    /**
     * Must be called before update: it stores the network type that update asserts on and builds
     * stripColors and fgBgStripColors, which update hands to the chart.
     */
    public void initDataMode(TimelineDataMode mode) {
        networkType = mode;

        boolean useMobile = (networkType == TimelineDataMode.Mobile);

        Resources res = getResources();
        primaryColor = useMobile ?
                res.getColor(R.color.v2_material_blue_primary) :
                res.getColor(R.color.v2_material_teal_primary);

        secondaryColor = useMobile ?
                res.getColor(R.color.v2_material_blue_primary) :
                res.getColor(R.color.v2_material_teal_primary);

        darkColor = useMobile ?
                res.getColor(R.color.v2_material_blue_primary_extra_dark) :
                res.getColor(R.color.v2_material_teal_primary_extra_dark);

        leftText.setTextColor(primaryColor);

        // Icons follow the mode of the last update; before any update, that mode is
        // USAGE_AND_SAVINGS.
        if (displayMode.isFgAndBg()) {
            setFgBgStateIconsAndColors(mode);
        } else {
            setUsageAndSavingsIconsAndColors(mode);
        }

        // Usage strips in order: non-roaming received, roaming received, transmitted excess, and
        // padding up to the farthest value. These indices match the setStripValue calls in
        // updateUsageTexts.
        stripColors = new int[]{
                primaryColor,
                res.getColor(R.color.v2_material_blue_primary),
                res.getColor(R.color.v2_material_green_primary),
                res.getColor(R.color.v2_timeline_item_app_strips_padding)
        };

        // Split strips in order: mobile, Wi-Fi, padding. These indices match updateSplitTexts.
        fgBgStripColors = new int[]{
                secondaryColor,
                darkColor,
                res.getColor(R.color.v2_timeline_item_app_strips_padding)
        };

        // The chart's gap color reuses the padding color at index 3 of stripColors.
        stripChart.setGapColor(stripColors[3]);
        stripChart.setGapWidth(res.getDimensionPixelSize(R.dimen.v2_width_timeline_item_app_strips_gap));
    }

    /**
     * Binds one app segment. prevSeg and nextSeg may be null at the ends of the list, and they
     * choose the segment shape. farthestMobileUsage scales usage mode and the savings label, while
     * farthestWifiUsage scales split mode. The stored displayMode is replaced only after the
     * branch, so the mode comparison sees the previous bind.
     */
    public void update(
            DisplayMode displayMode,
            ValueUnit valueUnit,
            AppSegment seg,
            long farthestMobileUsage,
            long farthestWifiUsage,
            Segment prevSeg,
            Segment nextSeg,
            IconCache iconCache,
            boolean showFeatureHint) {

        SegmentProps props = buildSegmentProps(seg, prevSeg, nextSeg);
        segment.setProps(props);

        updateStampVisibility(props.getType(), seg.getStartExtent(), seg.getEndExtent());

        // Placeholder rows and rows lasting a day or more show no duration; all others show the
        // span rounded by TimelineStamps.
        if (PlaceholderSegment.isPlaceholderId(seg.getAppId())) {
            durationView.setVisibility(View.GONE);
        } else if (isAtLeastOneDay(seg.getDuration())) {
            durationView.setVisibility(View.GONE);
        } else {
            durationView.setVisibility(View.VISIBLE);
            long start = seg.getStart();
            long end = seg.getEnd();
            long rounded = TimelineStamps.getRoundedSpan(start, end);
            setDuration(rounded);
        }

        updateAppHeader(seg.getAppId(), iconCache);

        // Computed in both modes but read only by usage mode; null means there is no savings value
        // to show.
        String secondaryLabel = formatUsageValue(valueUnit, seg.getAllUsage(), farthestMobileUsage);

        boolean modeChanged = (this.displayMode != displayMode);

        if (displayMode.isFgAndBg()) {
            assert (networkType != null);

            if (modeChanged) {
                setFgBgStateIconsAndColors(networkType);
            }
            // Strips are initialized only on first use or on a mode switch, so the chart keeps its
            // strips across binds in the same mode.
            if (stripChart.isEmpty() || modeChanged) {
                stripChart.initStrips(fgBgStripColors);
            }
            updateSplitTexts(seg.getAppId(), seg.getMobileUsage(), seg.getWifiUsage(), farthestWifiUsage, valueUnit);

        } else {
            assert (networkType != null);

            if (modeChanged) {
                setUsageAndSavingsIconsAndColors(networkType);
            }
            if (stripChart.isEmpty() || modeChanged) {
                stripChart.initStrips(stripColors);
            }
            updateUsageTexts(valueUnit, seg.getAppId(), seg.getAllUsage(), farthestMobileUsage,
                    seg.isRoaming(), !seg.isCompressed(), seg.isSelected(), secondaryLabel);
        }

        this.displayMode = displayMode;

        // The hint feature set is created once and kept while hints stay on; turning hints off
        // clears it from the layout.
        if (showFeatureHint) {
            if (featureSet == null) {
                featureSet = HintType.AppDetails.withLevel(0);
                featureHintLayout.setFeatureSet(featureSet);
            }
        } else if (featureSet != null) {
            featureSet = null;
            featureHintLayout.setFeatureSet(null);
        }
    }

    /**
     * Picks the segment shape from the item and its neighbours. A standalone item that is inactive
     * usage becomes a centre dot in the inactive color. An active standalone item gets a top dot
     * when the next item is an active app, and dots at both ends otherwise. A missing previous
     * neighbour makes the top color inactive, and a missing next neighbour yields color 0 via
     * getUsageColor.
     */
    private SegmentProps buildSegmentProps(AppSegment appSeg, Segment prevSeg, Segment nextSeg) {

        boolean hasPrevSeg = prevSeg != null;
        boolean hasNextSeg = nextSeg != null;

        switch (appSeg.getType()) {
            case APP_STACKED:
                // A stacked item continues the line unless it starts or ends a stack.
                if (!hasPrevSeg || !prevSeg.isStacked()) {
                    int topColor = hasPrevSeg ? getUsageColor(prevSeg) :
                            colorProvider.getColor(StampType.INACTIVE);
                    return SegmentProps.ofDotTop(getContext(), appSeg.getStyle(), topColor);
                } else if (!hasNextSeg || nextSeg.isGap() || nextSeg.isCoBranding() || nextSeg.isStateChange() || nextSeg.isInstallation() || nextSeg.isMilestone()
                        || nextSeg.isAvgSavings() || nextSeg.isTopState() || nextSeg.isShortStandalone()) {
                    return SegmentProps.ofDotBottom(getContext(), appSeg.getStyle(), getUsageColor(nextSeg));
                } else {
                    return SegmentProps.ofLine(LineStyle.SOLID, colorProvider.getColor(appSeg.getStyle()));
                }

            default:
                assert (appSeg.isStandalone());

                if (isInactiveUsage(appSeg)) {
                    return SegmentProps.ofDotCenter(getContext(), appSeg.getStyle(),
                            colorProvider.getColor(StampType.INACTIVE),
                            hasNextSeg ? colorProvider.getColor(StampType.INACTIVE) : 0);
                } else {
                    if (hasNextSeg && nextSeg.isApp() && !isInactiveUsage(nextSeg)) {
                        int topColor = hasPrevSeg ? getUsageColor(prevSeg) :
                                colorProvider.getColor(StampType.INACTIVE);
                        return SegmentProps.ofDotTop(getContext(), appSeg.getStyle(), topColor);
                    } else {
                        int topColor = hasPrevSeg ? getUsageColor(prevSeg) :
                                colorProvider.getColor(StampType.INACTIVE);
                        int bottomColor = getUsageColor(nextSeg);
                        return SegmentProps.ofDotsTopBottom(getContext(), appSeg.getStyle(), topColor, bottomColor);
                    }
                }
        }
    }

    /**
     * Color for a neighbour's connecting part: 0 when there is no neighbour, the inactive color
     * for inactive usage, and otherwise the neighbour's own style color.
     */
    private int getUsageColor(Segment seg) {
        if (seg == null) {
            return 0;
        } else {
            StampType type = isInactiveUsage(seg) ? StampType.INACTIVE : seg.getStyle();
            return colorProvider.getColor(type);
        }
    }

    /**
     * Shows the stamps that match the dot positions: the top stamp shows the later end time and
     * the bottom stamp the start. The centre stamp uses the midpoint; for example, start 1000 ms
     * and end 3000 ms give 2000 ms. Centre mode hides the other stamps with GONE so they take no
     * space, while the other modes use INVISIBLE, which keeps their space.
     */
    private void updateStampVisibility(SegmentType type, long start, long end) {
        long duration = end - start;
        switch (type) {
            case LINE:
                stampTimeTop.setVisibility(View.INVISIBLE);
                stampTimeCenter.setVisibility(View.INVISIBLE);
                stampTimeBottom.setVisibility(View.INVISIBLE);
                break;
            case DOT_TOP:
                stampTimeTop.setVisibility(View.VISIBLE);
                stampTimeCenter.setVisibility(View.INVISIBLE);
                stampTimeBottom.setVisibility(View.INVISIBLE);
                setStampText(stampTimeTop, end, duration);
                break;
            case DOT_BOTTOM:
                stampTimeTop.setVisibility(View.INVISIBLE);
                stampTimeCenter.setVisibility(View.INVISIBLE);
                stampTimeBottom.setVisibility(View.VISIBLE);
                setStampText(stampTimeBottom, start, duration);
                break;
            case DOT_CENTER:
                stampTimeTop.setVisibility(View.GONE);
                stampTimeCenter.setVisibility(View.VISIBLE);
                stampTimeBottom.setVisibility(View.GONE);
                setStampText(stampTimeCenter, (start + end) / 2, duration);
                break;
            default:
                assert (type == SegmentType.DOTS_TOP_BOTTOM);
                stampTimeTop.setVisibility(View.VISIBLE);
                stampTimeCenter.setVisibility(View.INVISIBLE);
                stampTimeBottom.setVisibility(View.VISIBLE);
                setStampText(stampTimeTop, end, duration);
                setStampText(stampTimeBottom, start, duration);
                break;
        }
    }

    /**
     * The duration, not the time itself, chooses the format: a day or more shows an abbreviated
     * date without the year, and shorter spans show a locale-styled clock time. The text is
     * compared first, so an unchanged stamp is not set again.
     */
    private void setStampText(TextView view, long time, long duration) {
        if (isAtLeastOneDay(duration)) {
            String text = DateUtils.formatDateTime(getContext(), time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                            | DateUtils.FORMAT_NO_YEAR);
            if (!StringUtils.equalsNullSafe(text, view.getText().toString())) {
                view.setText(text);
            }
        } else {
            SpannableString text =
                    LocaleUtils.formatStampTime(getContext(), time, R.style.v2_text_appearance_timeline_stamp_time_designator);
            if (!StringUtils.equalsNullSafe(text.toString(), view.getText().toString())) {
                view.setText(text, BufferType.SPANNABLE);
            }
        }
    }

    private void setDuration(long value) {
        String text = TimeRangeUtils.formatShortDuration(getContext(), value, true);
        if (!StringUtils.equalsNullSafe(text, durationView.getText().toString())) {
            durationView.setText(text);
        }
    }

    /**
     * Placeholder uids skip the app lookup. With no entry, a placeholder segment id gets the
     * background label and any other unknown id gets the others label, both with the default icon.
     */
    private void updateAppHeader(int appId, IconCache iconCache) {
        AppEntry entry =
                ApplicationManager.isPlaceholderUid(appId) ? null : ApplicationManager.getInstance(getContext()).getEntry(appId);
        if (entry == null) {
            setName(PlaceholderSegment.isPlaceholderId(appId) ? backgroundLabel : othersLabel);
            setIcon(iconCache.getDefaultIcon());
        } else {
            setName(entry.getLabel());
            setIcon(iconCache.getIcon(appId));
        }
    }

    private void setIcon(Drawable value) {
        // Compared by identity, so only a different drawable instance resets the image.
        if (iconView.getDrawable() != value) {
            iconView.setImageDrawable(value);
        }
    }

    private void setName(String value) {
        nameView.setText(value);
    }

    /**
     * Usage mode: the network icon goes on the left, and the savings icon with green text on the
     * right.
     */
    private void setUsageAndSavingsIconsAndColors(TimelineDataMode networkType) {
        boolean useMobile = (networkType == TimelineDataMode.Mobile);
        int iconResId = useMobile ? R.drawable.v2_mobile_data_small : R.drawable.v2_wifi_data_small;
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(leftText, iconResId, 0, 0, 0);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(rightText, R.drawable.v2_savings_small, 0, 0, 0);

        rightText.setTextColor(getResources().getColor(R.color.v2_material_green_primary));
    }

    /**
     * Split mode: foreground and background icons for the current network, with the right text in
     * the dark color.
     */
    private void setFgBgStateIconsAndColors(TimelineDataMode networkType) {

        boolean useMobile = (networkType == TimelineDataMode.Mobile);

        int leftIconResId = useMobile ? R.drawable.v2_foreground_usage_mobile_16 : R.drawable.v2_foreground_usage_wifi_16;
        int rightIconResId = useMobile ? R.drawable.v2_background_usage_mobile_16 : R.drawable.v2_background_usage_wifi_16;
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(leftText, leftIconResId, 0, 0, 0);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(rightText, rightIconResId, 0, 0, 0);

        rightText.setTextColor(darkColor);
    }

    /**
     * Fills usage mode. Received bytes go to strip 0, or to strip 1 when roaming; strip 2 holds
     * the transmitted excess and strip 3 pads up to farthest. For example, not roaming with
     * received 300, excess 50, total 400 and farthest 1000 gives 300, 0, 50 and 600. available is
     * the savings label, isPending shows the spinner, and adaptive helps choose the info icon.
     */
    private void updateUsageTexts(
            ValueUnit valueUnit,
            int appId,
            TrafficTotals dataToShow,
            long farthest,
            boolean isRoaming,
            boolean adaptive,
            boolean isPending,
            String available) {

        stripChart.setStripValue(0, isRoaming ? 0.0f : dataToShow.getRxWithOverhead());
        stripChart.setStripValue(1, isRoaming ? dataToShow.getRxWithOverhead() : 0.0f);
        stripChart.setStripValue(2, dataToShow.getTxExcess());
        stripChart.setStripValue(3, farthest - dataToShow.getTotal());

        // Without a savings label, the excess strip is cleared as well.
        if (available == null) {
            stripChart.setStripValue(2, 0.0f);
        }

        leftText.setVisibility(View.VISIBLE);

        String primary = colorProvider.formatPrimary(dataToShow, farthest);

        if (!StringUtils.equalsNullSafe(leftCachedText, primary)) {
            CharSequence decoratedText =
                    DataSizeFormatter.styleSmallSize(true, primary, bytesSuffixSize);
            if (decoratedText != null) {
                leftText.setText(decoratedText, BufferType.SPANNABLE);
            } else {
                leftText.setText(primary);
            }

            leftCachedText = primary;
        }

        available = UiUtils.withApproxPrefix(appId, available);

        pendingProgress.setVisibility(isPending ? View.VISIBLE : View.GONE);

        // Pending with no label hides both the value and the info icon, leaving only the spinner.
        if (available == null && isPending) {
            rightText.setVisibility(View.GONE);
            infoIcon.setVisibility(View.GONE);
        } else if (available == null) {
            rightText.setVisibility(View.GONE);

            infoIcon.setVisibility(View.VISIBLE);
            int infoResId = (adaptive || ApplicationManager.getInstance(getContext()).isFlagged(appId))
                    ? R.drawable.v2_savings_off_16 : R.drawable.v2_icon_info;

            // The drawable and clickability are set only when the wanted icon differs from the
            // cached one.
            if (infoResId != infoIconRes) {
                infoIcon.setClickable(true);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(infoIcon, 0, 0, infoResId, 0);
                infoIconRes = infoResId;
            }
        } else {
            infoIcon.setVisibility(View.GONE);
            rightText.setVisibility(View.VISIBLE);

            if (!StringUtils.equalsNullSafe(rightCachedText, available)) {
                CharSequence decoratedText =
                        DataSizeFormatter.styleSmallSize(valueUnit.isBytes(), available, bytesSuffixSize);
                if (decoratedText != null) {
                    rightText.setText(decoratedText, BufferType.SPANNABLE);
                } else {
                    rightText.setText(available);
                }
                rightCachedText = available;
            }
        }
    }

    /**
     * Returns the savings label, or null when there is nothing to show. Bytes use the secondary
     * format when ignoreSmallTraffic leaves a positive amount. Percents use the transmitted
     * percentage, give null at 0, and for 12 give the formatted 12%.
     */
    private String formatUsageValue(ValueUnit valueUnit, TrafficTotals value, long farthest) {
        String available = null;
        switch (valueUnit) {
            case BYTES:
                if (DataSizeFormatter.ignoreSmallTraffic(value) > 0) {
                    available = colorProvider.formatSecondary(value, farthest);
                }
                break;
            default:
                assert (valueUnit == ValueUnit.PERCENTS);
                int percent = value.getTxPercent();
                if (percent > 0) {
                    available = StringUtils.formatPercent(percent);
                }
                break;
        }
        return available;
    }

    /**
     * Fills split mode: strip 0 holds mobile received bytes, strip 1 Wi-Fi received bytes, and
     * strip 2 the rest up to farthest; for example, mobile 200, Wi-Fi 300 and farthest 1000 give
     * padding 500. In percent mode, the pair from getTrafficPair supplies both texts; in bytes
     * mode, each side is formatted against farthest.
     */
    private void updateSplitTexts(
            int appId,
            TrafficTotals mobile,
            TrafficTotals wifi,
            long farthest,
            ValueUnit valueUnit) {

        stripChart.setStripValue(0, mobile.getRxWithOverhead());
        stripChart.setStripValue(1, wifi.getRxWithOverhead());
        stripChart.setStripValue(2, farthest - wifi.getRxWithOverhead() - mobile.getRxWithOverhead());

        Pair<String, String> percents = valueUnit.isPercents() ? DataSizeFormatter.getTrafficPair(mobile, wifi) : null;

        // A side whose percentage rounds to zero is hidden.
        if (mobile.getRxWithOverhead() > 0 &&
                (percents == null || !StringUtils.equalsNullSafe(zeroText, percents.first))) {
            leftText.setVisibility(View.VISIBLE);
            String text = valueUnit.isPercents() ?
                    percents.first :
                    colorProvider.formatPrimary(mobile, farthest);

            boolean textChanged = !StringUtils.equalsNullSafe(leftCachedText, text);
            if (textChanged) {
                CharSequence decoratedText =
                        DataSizeFormatter.styleSmallSize(valueUnit.isBytes(), text, bytesSuffixSize);
                if (decoratedText != null) {
                    leftText.setText(decoratedText, BufferType.SPANNABLE);
                } else {
                    leftText.setText(text);
                }
                leftCachedText = text;
            }
        } else {
            // INVISIBLE keeps the left text's space in the layout, unlike the right side below,
            // which uses GONE.
            leftText.setVisibility(View.INVISIBLE);
        }

        if (wifi.getRxWithOverhead() > 0 &&
                (percents == null || !StringUtils.equalsNullSafe(zeroText, percents.second))) {
            rightText.setVisibility(View.VISIBLE);
            infoIcon.setVisibility(View.GONE);
            String text = valueUnit.isPercents() ?
                    percents.second :
                    colorProvider.formatPrimary(wifi, farthest);

            boolean textChanged = !StringUtils.equalsNullSafe(rightCachedText, text);
            if (textChanged) {
                CharSequence decoratedText =
                        DataSizeFormatter.styleSmallSize(valueUnit.isBytes(), text, bytesSuffixSize);
                if (decoratedText != null) {
                    rightText.setText(decoratedText, BufferType.SPANNABLE);
                } else {
                    rightText.setText(text);
                }
                rightCachedText = text;
            }
        } else {
            // With no Wi-Fi value, the info icon shows a non-clickable background-off drawable if
            // the app is blocked for the current network, and is hidden otherwise.
            rightText.setVisibility(View.GONE);

            boolean background = ApplicationManager.getInstance(getContext()).isBlockedFor(appId,
                    (networkType == TimelineDataMode.Mobile));

            if (background) {
                infoIcon.setVisibility(VISIBLE);
                int infoResId = R.drawable.v2_background_off_16;
                if (infoResId != infoIconRes) {
                    infoIcon.setClickable(false);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(infoIcon, 0, 0, infoResId, 0);
                    infoIconRes = infoResId;
                }
            } else {
                infoIcon.setVisibility(View.GONE);
            }
        }

        // Split mode has no pending state, so the spinner is hidden on every split bind.
        pendingProgress.setVisibility(View.GONE);
    }
}
