/*
 * Renders a co-branding change row: a stamp at the change time, a centre dot, and a title, summary
 * and logo for the operator brand being left or entered. update compares the segment and the
 * enabled and highlight flags with the previous call, and rebuilds the dot, texts and logo only
 * when something differs. The stamp is checked separately, by its text. Leaving a brand uses the
 * source brand with a grey logo, and entering one uses the target brand with its normal logo.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.opera.max.OperatorBranding;
import com.opera.max.ui.v2.timeline.TimelineBuilder.BrandingSegment;
import com.opera.max.ui.v2.timeline.TimelineSegment.SegmentProps;
import com.opera.max.ui.v2.timeline.TimelineStamps.StampType;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;
import com.drarino.safedata.R;

public class TimelineItemCoBrandingStateChange extends LinearLayout {
    private TextView stampView;
    private TimelineSegment segment;
    private TextView titleView;
    private TextView summaryView;
    private ImageView logoView;
    /**
     * Read once at inflation and used for the dot and its default line color.
     */
    private int inactiveColor;
    /**
     * Arguments of the previous update; a null lastState forces the first update to draw
     * everything.
     */
    private BrandingSegment lastState;
    private boolean lastEnabled;
    private boolean lastHighlighted;

    public TimelineItemCoBrandingStateChange(Context context) {
        super(context);
    }

    public TimelineItemCoBrandingStateChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemCoBrandingStateChange(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        inactiveColor = TimelineStamps.getInstance(getContext()).getColor(StampType.INACTIVE);

        stampView = (TextView) findViewById(R.id.v2_timeline_item_cobranding_stamp);
        segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
        titleView = (TextView) findViewById(R.id.v2_timeline_item_cobranding_title);
        summaryView = (TextView) findViewById(R.id.v2_timeline_item_cobranding_summary);
        logoView = (ImageView) findViewById(R.id.v2_timeline_item_cobranding_logo);
    }

    public void update(BrandingSegment stateChange, boolean enabled, boolean highlight) {

        SpannableString stampText =
                LocaleUtils.formatStampTime(getContext(), stateChange.getStart(), R.style.v2_text_appearance_timeline_stamp_time_designator);
        if (!StringUtils.equalsNullSafe(stampText.toString(), stampView.getText().toString())) {
            stampView.setText(stampText, BufferType.SPANNABLE);
        }

        // Redraws only when the flags change or matches reports a different change, so a new
        // object describing the same change skips the rebuild.
        if (lastState == null || lastEnabled != enabled
                || lastHighlighted != highlight
                || !stateChange.matches(lastState)) {
            // Highlighted items pass 0 as the second line color; all others pass the inactive
            // color.
            int topColor = highlight ? 0 : inactiveColor;

            OperatorBranding fromBranding = stateChange.getFromBrand();
            OperatorBranding toBranding = stateChange.getToBrand();

            if (stateChange.isLeavingBrand()) {
                segment.setProps(SegmentProps.ofDotCenter(getContext(), StampType.INACTIVE, inactiveColor, topColor));
                String title = String.format(getResources().getString(R.string.v2_timeline_cobranding_item_off_title), fromBranding.getOperatorName(""));
                titleView.setText(title);
                summaryView.setText(R.string.v2_timeline_cobranding_item_off_summary);
                logoView.setImageDrawable(fromBranding.getTimelineItemLogoGrey((Drawable) null));
            } else {
                segment.setProps(SegmentProps.ofDotCenter(getContext(), StampType.INACTIVE, inactiveColor, topColor));
                String title = String.format(getResources().getString(R.string.v2_timeline_cobranding_item_on_title), toBranding.getOperatorName(""));
                titleView.setText(title);
                summaryView.setText(R.string.v2_timeline_cobranding_item_on_summary);
                logoView.setImageDrawable(toBranding.getTimelineItemLogo((Drawable) null));
            }
        }

        // Stored after every call, including calls that redraw nothing.
        lastState = stateChange;
        lastEnabled = enabled;
        lastHighlighted = highlight;
    }

}
