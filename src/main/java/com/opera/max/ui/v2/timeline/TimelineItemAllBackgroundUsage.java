/*
 * Shows one row that sums up a day's background traffic. It formats usage and, based on the value
 * unit, savings as bytes or a percent, then fills a localized template with these and a plural
 * count of background apps. The text is reset only when its plain content changes, and the bottom
 * padding depends on whether the row sits on an installation segment.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.TimelineBuilder.Segment;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.DataSizeFormatter.ValueUnit;
import com.opera.max.util.StringUtils;
import com.opera.max.web.WebMonitors.TrafficTotals;
import com.drarino.safedata.R;

public class TimelineItemAllBackgroundUsage extends LinearLayout {
	private TextView dataLine1;
	private View extraPaddingView;

	private String lastUsageText;

	public TimelineItemAllBackgroundUsage(final Context context) {
		super(context);
	}

	public TimelineItemAllBackgroundUsage(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemAllBackgroundUsage(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.dataLine1 = (TextView)this.findViewById(R.id.v2_timeline_item_all_background_data_line1);
		this.extraPaddingView = this.findViewById(R.id.v2_timeline_item_all_background_data_extra_padding);
	}

	/**
	 * In BYTES mode, savings are 0 when ignoreSmallTraffic yields 0 for today's totals, and
	 * otherwise tx excess plus bgAdjustBytes. A zero result picks the no-savings template, which
	 * is chosen separately for today and for other days.
	 */
	public void update(final ValueUnit valueUnit, final boolean isToday, final TrafficTotals todayTotals, final TrafficTotals backgroundUsage, final long bgAdjustBytes, final SparseArray backgroundApps, final Segment curSegment, final Segment nextSegment) {
		CharSequence dataUsage;
		CharSequence dataSavings;
		dataUsage = styleUsage(this.getContext(), DataSizeFormatter.formatBytesWithUnit(backgroundUsage.getRxWithOverhead()), R.style.v2_text_appearance_allbackground_data_usage);
		switch (valueUnit) {
		case BYTES:
			long savingsBytes = (DataSizeFormatter.ignoreSmallTraffic(todayTotals) == 0L)? 0L : backgroundUsage.getTxExcess() + bgAdjustBytes;
			if (savingsBytes != 0L) {
				dataSavings = styleUsage(this.getContext(), DataSizeFormatter.formatBytesWithUnit(savingsBytes), R.style.v2_text_appearance_allbackground_data_savings);
				break;
			}
			dataSavings = null;
			break;
		default:
			assert valueUnit == ValueUnit.PERCENTS;
			int savingsPercent = backgroundUsage.getTxPercent();
			if (savingsPercent != 0) {
				dataSavings = styleUsage(this.getContext(), StringUtils.formatPercent(savingsPercent), R.style.v2_text_appearance_allbackground_data_savings);
				break;
			}
			dataSavings = null;
			break;
		}
		CharSequence formatSequence = ((dataSavings != null) ? this.getResources().getText((isToday ? R.string.v2_timeline_allbackground_data_today : R.string.v2_timeline_allbackground_data_this_day)) : this.getResources().getText((isToday ? R.string.v2_timeline_allbackground_data_no_savings_today : R.string.v2_timeline_allbackground_data_no_savings_this_day)));
		SpannableStringBuilder summarySequence = new SpannableStringBuilder(formatSequence);
		replacePlaceholder(summarySequence, "%1$s", dataUsage, null);
		if (dataSavings != null) {
			// %2$s is filled only when the template with savings was chosen.
			replacePlaceholder(summarySequence, "%2$s", dataSavings, null);
		}
		// The app count is the number of entries left in backgroundApps.
		replacePlaceholder(summarySequence, "%3$s", this.getResources().getQuantityString(R.plurals.v2_timeline_allbackground_data_apps, backgroundApps.size(), backgroundApps.size()), null);
		String usageText = summarySequence.toString();
		// Compares plain text, so span-only differences do not reset the view.
		if (!StringUtils.equalsNullSafe(this.lastUsageText, usageText)) {
			this.dataLine1.setText(summarySequence, TextView.BufferType.SPANNABLE);
			this.lastUsageText = usageText;
		}
		this.extraPaddingView.setVisibility((curSegment != null && curSegment.isInstallation())? View.VISIBLE : View.GONE);

	}

	/**
	 * Removes the last space and styles the whole string, then shrinks the part after it to 70%.
	 * For example, "12.3 MB" becomes "12.3MB", with "MB" from index 4 drawn smaller; text without
	 * a space is returned unchanged.
	 */
	public static CharSequence styleUsage(final Context context, final String usageText, final int smallTextStyle) {
		CharSequence usageSequence = usageText;
		final int spaceIndex = usageText.lastIndexOf(' ');
		if (spaceIndex != -1) {
			SpannableStringBuilder spannedText = new SpannableStringBuilder((CharSequence)usageText);
			spannedText.delete(spaceIndex, spaceIndex + 1);
			// Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
			spannedText.setSpan(new TextAppearanceSpan(context, smallTextStyle), 0, spannedText.length(), 33);
			spannedText.setSpan(new RelativeSizeSpan(0.7f), spaceIndex, spannedText.length(), 33);
			usageSequence = spannedText;
		}
		return usageSequence;
	}

	/**
	 * Replaces only the first occurrence of the placeholder; when it is missing, the text is left
	 * as it was. Any style covers just the replacement.
	 */
	private SpannableStringBuilder replacePlaceholder(final SpannableStringBuilder spannableText, final String placeholder, final CharSequence replacement, final CharacterStyle replacementStyle) {
		String text = spannableText.toString();
		int placeholderIndex = text.indexOf(placeholder);
		if (placeholderIndex >= 0) {
			spannableText.replace(placeholderIndex, placeholderIndex + placeholder.length(), replacement);
			if (replacementStyle != null) {
				spannableText.setSpan(replacementStyle, placeholderIndex, placeholderIndex + replacement.length(), 33);
			}
		}
		return spannableText;
	}
}
