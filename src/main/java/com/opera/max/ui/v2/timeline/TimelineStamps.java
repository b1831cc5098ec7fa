/*
 * Supplies the colors and stamp bitmaps drawn on timeline entries and formats their traffic
 * labels. A single instance reads every color and decodes every bitmap from resources once, on the
 * first getInstance call, and keeps them afterwards. getColor and getStamp then map each StampType
 * to one of these cached values. formatLabels builds the primary text from received bytes with
 * overhead and the secondary text from savings, and formatPrimary and formatSecondary wrap it for
 * one label each. getRoundedSpan is a stateless helper that measures spans in whole minutes.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.opera.max.util.DataSizeFormatter;
import com.opera.max.web.WebMonitors;
import com.drarino.safedata.R;

public class TimelineStamps {

    public enum StampType {
        COMPRESSED,
        UNCOMPRESSED,
        SAVINGS_OFF_MOBILE,
        SAVINGS_OFF_WIFI,
        INACTIVE,
        ROAMING,
        WARNING,
        SUMMARY_MOBILE,
        SUMMARY_WIFI,
        ENABLED_SAVINGS,
        DISABLED_SAVINGS,
    }

    public enum Granularity {
        DAILY,
        MONTHLY;

        public boolean isDaily() {
            return this == DAILY;
        }

        public boolean isMonthly() {
            return this == MONTHLY;
        }
    }

    private static TimelineStamps _instance;

    /**
     * Built from the first context passed; later contexts are ignored and resources are not
     * reloaded.
     */
    public static TimelineStamps getInstance(Context context) {
        if (_instance == null)
            _instance = new TimelineStamps(context);

        return _instance;
    }

    private final int greenColor;
    private final int greyColor;
    private final int blueColor;
    private final int tealColor;
    private final int segmentGreyColor;

    private final Bitmap greenStamp;
    private final Bitmap grayStamp;
    private final Bitmap blueStamp;
    private final Bitmap turquoiseStamp;
    private final Bitmap lightGrayStamp;

    private final Bitmap summaryMobileStamp;
    private final Bitmap summaryWifiStamp;

    private final Bitmap savingsOnStamp;
    private final Bitmap savingsOffStamp;

    private TimelineStamps(Context context) {
        Resources resources = context.getResources();

        greenColor = resources.getColor(R.color.v2_material_green_primary);
        greyColor = resources.getColor(R.color.v2_grey);
        blueColor = resources.getColor(R.color.v2_material_blue_primary);
        tealColor = resources.getColor(R.color.v2_material_teal_primary);
        segmentGreyColor = resources.getColor(R.color.v2_segment_grey);

        greenStamp = BitmapFactory.decodeResource(resources, R.drawable.v2_timeline_stamp_green);
        grayStamp = BitmapFactory.decodeResource(resources, R.drawable.v2_timeline_stamp_gray);
        blueStamp = BitmapFactory.decodeResource(resources, R.drawable.v2_timeline_stamp_blue);
        turquoiseStamp = BitmapFactory.decodeResource(resources, R.drawable.v2_timeline_stamp_turquoise);
        lightGrayStamp = BitmapFactory.decodeResource(resources, R.drawable.v2_timeline_stamp_light_gray);

        summaryMobileStamp = BitmapFactory.decodeResource(resources, R.drawable.v2_timeline_summarycard_stamp_mobile);
        summaryWifiStamp = BitmapFactory.decodeResource(resources, R.drawable.v2_timeline_summarycard_stamp_wifi);

        savingsOnStamp = BitmapFactory.decodeResource(resources, R.drawable.v2_timeline_stamp_savings_on);
        savingsOffStamp = BitmapFactory.decodeResource(resources, R.drawable.v2_timeline_stamp_savings_off);
    }

    /**
     * ROAMING shares blue with SAVINGS_OFF_MOBILE; every unlisted type, including the summary and
     * savings types, gets the segment grey.
     */
    public int getColor(StampType stampType) {
        int color;
        switch (stampType) {
            case COMPRESSED:
                color = greenColor;
                break;
            case UNCOMPRESSED:
                color = greyColor;
                break;
            case ROAMING:
            case SAVINGS_OFF_MOBILE:
                color = blueColor;
                break;
            case SAVINGS_OFF_WIFI:
                color = tealColor;
                break;
            default:
                color = segmentGreyColor;
                break;
        }
        return color;
    }

    /**
     * Each summary and savings type has its own bitmap, while WARNING, INACTIVE and any unlisted
     * type get the light gray stamp.
     */
    public Bitmap getStamp(StampType stampType) {
        Bitmap stamp;
        switch (stampType) {
            case COMPRESSED:
                stamp = greenStamp;
                break;
            case UNCOMPRESSED:
                stamp = grayStamp;
                break;
            case ROAMING:
            case SAVINGS_OFF_MOBILE:
                stamp = blueStamp;
                break;
            case SAVINGS_OFF_WIFI:
                stamp = turquoiseStamp;
                break;
            case SUMMARY_MOBILE:
                stamp = summaryMobileStamp;
                break;
            case SUMMARY_WIFI:
                stamp = summaryWifiStamp;
                break;
            case ENABLED_SAVINGS:
                stamp = savingsOnStamp;
                break;
            case DISABLED_SAVINGS:
                stamp = savingsOffStamp;
                break;
            case WARNING:
            default:
                assert stampType == StampType.INACTIVE;
                stamp = lightGrayStamp;
                break;
        }
        return stamp;
    }

    /**
     * Spans over one minute are snapped to whole minutes by truncating both ends. Example: 90,500
     * to 200,100 ms is 109,600 ms, so the ends become 60,000 and 180,000, giving 120,000. A span
     * of exactly 60,000 ms or less is returned unchanged.
     */
    public static long getRoundedSpan(long start, long end) {
        // Spans longer than a minute are measured between whole minutes
        if (end - start > 60000L) {
            start -= start % 60000L;
            end -= end % 60000L;
        }
        return end - start;
    }

    /**
     * Fills the given builders with the primary and secondary label texts; either builder may be
     * null, but not both.
     */
    public void formatLabels(WebMonitors.TrafficTotals tos, StringBuilder primary, StringBuilder secondary, long timeStamp) {
        String primaryText;
        String secondaryText = null;

        if (primary == null && secondary == null) {
            assert false;
            return;
        }

        // Both builders are cleared first, so a reused builder does not keep old text.
        if (primary != null)
            primary.setLength(0);
        if (secondary != null)
            secondary.setLength(0);

        primaryText = DataSizeFormatter.formatBytesMax(tos.getRxWithOverhead(), timeStamp);

        long savings = DataSizeFormatter.ignoreSmallTraffic(tos);

        // When the compact form of the received bytes counts as empty, both labels switch to the
        // plain formats, and the savings are formatted relative to the received bytes.
        if (DataSizeFormatter.isEmptyValue(tos.getRxWithOverhead(), primaryText)) {
            primaryText = (primary != null) ? DataSizeFormatter.formatBytesPlain(tos.getRxWithOverhead()) : primaryText;
            secondaryText = (secondary != null) ? DataSizeFormatter.formatBytes(savings, tos.getRxWithOverhead()) : null;
        } else if (secondary != null) {

            // The savings get the same compact format as the primary label, falling back to
            // formatBytes only when that text counts as empty; this step is skipped when no
            // secondary label is requested.
            secondaryText = DataSizeFormatter.formatBytesMax(savings, timeStamp);

            if (DataSizeFormatter.isEmptyValue(savings, secondaryText)) {
                secondaryText = DataSizeFormatter.formatBytes(savings, tos.getRxWithOverhead());
            }
        }

        if (primary != null)
            primary.append(primaryText);

        // secondaryText is assigned on every path where secondary is non-null, so the literal
        // "null" is never appended.
        if (secondary != null)
            secondary.append(secondaryText);
    }

    /**
     * Formats only the primary label by passing null for the secondary builder; formatSecondary
     * does the reverse.
     */
    public String formatPrimary(WebMonitors.TrafficTotals tos, long timeStamp) {
        StringBuilder primary = new StringBuilder();
        formatLabels(tos, primary, null, timeStamp);
        return primary.toString();
    }

    public String formatSecondary(WebMonitors.TrafficTotals tos, long timeStamp) {
        StringBuilder secondary = new StringBuilder();
        formatLabels(tos, null, secondary, timeStamp);
        return secondary.toString();
    }

}
