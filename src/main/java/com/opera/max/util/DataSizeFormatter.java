/*
 * Turns byte counts into localized text such as a number and a unit, and wraps that text in spans
 * that shrink the unit part. The formatBytes methods all lead to formatBytesCore, which picks a
 * binary unit from maxSize and rounds to the requested digits. formatSizeWithUnits, with
 * selectUnit and getUnitSuffix, builds shorter strings with fixed letter suffixes. The style
 * methods and colorText pass the formatted string through appendText, which finds the last space,
 * removes or replaces it and puts a span on the unit. In right-to-left locales the size spans also
 * offset the baseline.
 */
package com.opera.max.util;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;

import com.opera.max.BoostApplication;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.UsageAccess;
import com.drarino.safedata.R;

import java.util.regex.Pattern;

public class DataSizeFormatter {
    /**
     * Both tables run largest unit first, so selectUnit and getUnitSuffix read indexes 0, 1 and 2
     * as giga, mega and kilo.
     */
    public static final long[] BINARY_UNITS = new long[]{1073741824, 1048576, 1024};
    public static final long[] DECIMAL_UNITS = new long[]{1000000000, 1000000, 1000};
    private static Pattern UNIT_PATTERN = compileUnitPattern();

    /**
     * absoluteSizeSpan chooses this only for right-to-left locales. It offsets the baseline by
     * 0.55 of the paint's descent before applying the size, both when drawing and when measuring.
     */
    private static class ShiftedAbsoluteSizeSpan extends AbsoluteSizeSpan {
        public ShiftedAbsoluteSizeSpan(int size) {
            super(size);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            DataSizeFormatter.shiftBaseline(ds);
            super.updateDrawState(ds);
        }

        @Override
        public void updateMeasureState(TextPaint ds) {
            DataSizeFormatter.shiftBaseline(ds);
            super.updateDrawState(ds);
        }
    }

    /**
     * The right-to-left counterpart of RelativeSizeSpan, chosen by relativeSizeSpan(). It applies
     * the same baseline offset before scaling.
     */
    private static class ShiftedRelativeSizeSpan extends RelativeSizeSpan {
        public ShiftedRelativeSizeSpan(float proportion) {
            super(proportion);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            DataSizeFormatter.shiftBaseline(ds);
            super.updateDrawState(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            DataSizeFormatter.shiftBaseline(paint);
            super.updateMeasureState(paint);
        }
    }

    public enum DisplayMode {
        USAGE_AND_SAVINGS,
        FG_AND_BG;

        public boolean isUsageAndSavings() {
            return this == USAGE_AND_SAVINGS;
        }

        public boolean isFgAndBg() {
            return this == FG_AND_BG;
        }

        public boolean isFgAndBgEnabled() {
            return isFgAndBg() && UsageAccess.getInstance().isPermissionRequired();
        }

        public static DisplayMode getDefault() {
            return USAGE_AND_SAVINGS;
        }

        public boolean isDefault() {
            return this == getDefault();
        }

        public DisplayMode getAlternate() {
            // From the default, switches to FG_AND_BG only when UsageAccess does not require the
            // permission. Every other case, including FG_AND_BG itself, returns USAGE_AND_SAVINGS.
            return isUsageAndSavings() && !UsageAccess.getInstance().isPermissionRequired() ? FG_AND_BG : USAGE_AND_SAVINGS;
        }
    }

    public enum ValueUnit {
        BYTES,
        PERCENTS;

        public boolean isBytes() {
            return this == BYTES;
        }

        public boolean isPercents() {
            return this == PERCENTS;
        }

        public ValueUnit toggle() {
            return isBytes() ? PERCENTS : BYTES;
        }
    }

    public static CharacterStyle absoluteSizeSpan(int size) {
        return LocaleUtils.isRtl() ? new ShiftedAbsoluteSizeSpan(size) : new AbsoluteSizeSpan(size);
    }

    public static CharacterStyle relativeSizeSpan() {
        // Right-to-left locales shrink the unit to 0.6 and offset its baseline; other locales
        // shrink it to 0.7.
        return LocaleUtils.isRtl() ? new ShiftedRelativeSizeSpan(0.6f) : new RelativeSizeSpan(0.7f);
    }

    public static final long ignoreSmall(long size) {
        // Anything under 1 KiB counts as zero; for example, 1023 gives 0 and 1024 stays 1024.
        return size < 1024 ? 0 : size;
    }

    public static final long ignoreSmallTraffic(WebMonitors.TrafficTotals trafficTotals) {
        return ignoreSmall(trafficTotals.getTxExcess());
    }

    private static void shiftBaseline(TextPaint paint) {
        paint.baselineShift = (int) (((float) paint.baselineShift) - (paint.descent() * 0.55f));
    }

    public static CharSequence styleSmallSize(boolean styled, String value, int subSize) {
        // Returns null when styled is false, not the plain text, so callers need their own
        // fallback.
        return styled ? appendText(null, value, false, absoluteSizeSpan(subSize)) : null;
    }

    public static CharSequence styleText(boolean styled, String inputText) {
        return styleTextWithBreak(styled, inputText, false);
    }

    public static CharSequence styleTextWithBreak(boolean styled, String inputText, boolean addLineBreak) {
        // Null text and styling turned off both give null.
        if (inputText == null || !styled) {
            return null;
        }
        return appendText(null, inputText, addLineBreak, relativeSizeSpan());
    }

    public static CharSequence colorText(boolean styled, String textColor, int color) {
        SpannableStringBuilder spannableStringBuilder;
        if (styled) {
            spannableStringBuilder = appendText(null, textColor, false, relativeSizeSpan());
        } else {
            spannableStringBuilder = new SpannableStringBuilder(textColor);
        }
        // The color span covers the whole text and lies over any size span that appendText placed
        // on the unit.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), 0, spannableStringBuilder.length(), 33);
        return spannableStringBuilder;
    }

    public static void appendSpan(SpannableStringBuilder builder, String text, Object span) {
        appendText(builder, text, false, span);
    }

    // The last space separates value and unit; it is replaced or removed and the span covers the unit part
    private static SpannableStringBuilder appendText(SpannableStringBuilder builder, String value, boolean typicalSpace, Object span) {
        // position tracks where value starts inside the builder, so a space index found within
        // value is shifted by the text already there.
        int position = 0;
        if (builder == null) {
            builder = new SpannableStringBuilder(value);
        } else {
            position = builder.length();
            builder.append(value);
        }
        // Only the last space counts. For example, "1.5 MB" in a left-to-right locale with
        // typicalSpace false becomes "1.5MB", with the span on indexes 3 to 5.
        int spacePos = value.lastIndexOf(' ');
        // Text without a space is appended as it is and gets no span.
        if (spacePos != -1) {
            position += spacePos;
            if (typicalSpace) {
                builder.replace(position, position + 1, "\n");
                // Steps past the inserted character so the span starts at the unit rather than on
                // the break.
                position++;
            } else if (LocaleUtils.isRtl()) {
                // In right-to-left locales a right-to-left mark takes the space's place.
                builder.replace(position, position + 1, "\u200f");
                position++;
            } else {
                builder.delete(position, position + 1);
            }
            if (span != null) {
                builder.setSpan(span, position, builder.length(), 33);
            }
        }
        return builder;
    }

    private static Pattern compileUnitPattern() {
        try {
            return Pattern.compile(".*\\d+ (B|KB|MB|GB).*");
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static boolean isEmptyValue(long size, String desc) {
        // A positive size whose text starts with "0 " also counts as empty. This happens when a
        // small size is shown in the unit chosen for a much larger maxSize.
        return StringUtils.isEmpty(desc) || (size > 0 && desc.startsWith("0 "));
    }

    public static String formatBytes(long size, long maxSize) {
        return formatBytesWithDigits(size, maxSize, -1);
    }

    public static String formatBytesWithDigits(long size, long maxSize, int digits) {
        String result = formatBytesMaxDigits(size, maxSize, digits);
        // Falls back to the size's own unit when scaling to maxSize would hide a positive size.
        if (isEmptyValue(size, result)) {
            return formatBytesDigits(size, digits);
        }
        return result;
    }

    public static String formatBytesWithUnit(long size) {
        return formatBytesInternal(size, size, true, -1);
    }

    public static String formatBytesPlain(long size) {
        // showFraction false only drops the space before the unit; the digit logic is the same as
        // in formatBytesWithUnit.
        return formatBytesCore(size, size, true, -1, false);
    }

    public static String formatBytesDigits(long size, int digits) {
        return formatBytesInternal(size, size, true, digits);
    }

    public static String formatBytesMax(long size, long maxSize) {
        return formatBytesInternal(size, maxSize > size ? maxSize : size, true, -1);
    }

    public static String formatBytesMaxDigits(long size, long maxSize, int digits) {
        return formatBytesInternal(size, maxSize > size ? maxSize : size, true, digits);
    }

    static String formatBytesInternal(long size, long maxSize, boolean spaceBeforeUnit, int digits) {
        return formatBytesCore(size, maxSize, spaceBeforeUnit, digits, true);
    }

    static String formatBytesCore(long size, long maxSize, boolean spaceBeforeUnit, int digits, boolean showFraction) {
        if (size < 0) {
            return "?";
        }
        // Zero digits is handled as -1, the value passed by the variants that take no digits
        // parameter.
        if (digits == 0) {
            digits = -1;
        }
        // The unit follows maxSize; from 512 bytes on, values are shown in kilobytes
        long unitSize = 1;
        if (maxSize >= 1073741824) {
            unitSize = 1073741824;
        } else if (maxSize >= 1048576) {
            unitSize = 1048576;
        } else if (maxSize >= 512) {
            unitSize = 1024;
        }
        long wholeUnits = size / unitSize;
        long fractionalPart = size - (wholeUnits * unitSize);
        String sizeString;
        // Bytes and kilobytes round half up to whole numbers unless digits is positive and the
        // value is under 100 units. For example, 1536 bytes in KB gives 1, plus 1 for the
        // remainder of 512, so 2.
        if ((unitSize == 1024 || unitSize == 1) && (digits < 0 || wholeUnits >= 100)) {
            sizeString = StringUtils.formatLong(((fractionalPart * 2 >= unitSize ? 1 : 0) + wholeUnits));
        } else {
            // Other units scale the remainder to |digits| decimals. For example, 1572864 bytes in
            // MB with digits 2 gives digitUnits round(524288*100/1048576) = 50, n 1 and fraction
            // 50, printed as 1, the locale separator, then 50.
            double factor = Math.pow(10.0d, (double) Math.abs(digits));
            long digitUnits = Math.round(((((double) fractionalPart) * factor) / ((double) unitSize)));
            // digitUnits / factor is a double, so a remainder that rounds up to a whole unit
            // carries into n. For example, digits 2 and digitUnits 100 add 1 to n and leave
            // fraction 0.
            long n = (long) (wholeUnits + digitUnits / factor);
            fractionalPart = (long) (digitUnits % factor);
            // At 100 units or more, no decimals are shown.
            if (n >= 100) {
                sizeString = StringUtils.formatLong(n);
            } else if (digits > 0) {
                // From 10 up, one decimal is dropped. With digits 2, 12.96 rounds 96 to 10, which
                // carries to 13 with fraction 0 and prints 13 and 0 around the separator. With
                // digits 1, 12.5 becomes 13.
                if (n >= 10) {
                    digits--;
                    fractionalPart = Math.round(((double) fractionalPart) / 10.0d);
                    if (fractionalPart >= (long) Math.pow(10.0d, (double) digits)) {
                        n++;
                        fractionalPart = 0;
                    }
                }
                if (digits == 0) {
                    sizeString = StringUtils.formatLong(n);
                } else {
                    sizeString = StringUtils.formatLong(n) + LocaleUtils.getDecimalSeparator() + String.format("%0" + Math.abs(digits) + "d", new Object[]{Long.valueOf(fractionalPart)});
                }
            } else if (fractionalPart > 0) {
                sizeString = StringUtils.formatLong(n) + LocaleUtils.getDecimalSeparator() + String.format("%0" + Math.abs(digits) + "d", new Object[]{Long.valueOf(fractionalPart)});
            } else {
                sizeString = StringUtils.formatLong(n);
            }
        }
        // Without spaceBeforeUnit, the unit name is left out along with the space.
        if (!spaceBeforeUnit) {
            return sizeString;
        }
        String unitName = getUnitName(unitSize);
        // showFraction only controls the space between the number and the unit.
        return sizeString + (showFraction ? " " : "") + unitName;
    }

    public static String getUnitName(long unitSize) {
        // Expects a unit size; any value under 1024 is named bytes.
        Resources resources = BoostApplication.getAppContext().getResources();
        if (unitSize >= 1073741824) {
            return resources.getString(R.string.v2_unit_gigabytes);
        }
        if (unitSize >= 1048576) {
            return resources.getString(R.string.v2_unit_megabytes);
        }
        if (unitSize >= 1024) {
            return resources.getString(R.string.v2_unit_kilobytes);
        }
        return resources.getString(R.string.v2_unit_bytes);
    }

    public static boolean containsObject(Object[] array, Object object) {
        boolean contains = false;
        for (Object objectElement : array) {
            // Null elements match only a null object; all others compare with equals().
            if ((objectElement != null && objectElement.equals(object)) || (objectElement == null && object == null)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public static Pair getTrafficPair(WebMonitors.TrafficTotals bytesOne, WebMonitors.TrafficTotals bytesTwo) {
        // Passes the received bytes including overhead from both totals, with 1 as the last
        // argument.
        return StringUtils.formatPercentPair(bytesOne.getRxWithOverhead(), bytesTwo.getRxWithOverhead(), 1);
    }

    public static Pair getValuePair(long bytesOne, long bytesTowo) {
        return StringUtils.formatPercentPair(bytesOne, bytesTowo, 1);
    }

    public static String formatTraffic(WebMonitors.TrafficTotals trafficTotals) {
        return StringUtils.formatPercent(trafficTotals.getTxPercent());
    }

    public static String formatSizeDecimal(long size) {
        return formatSizeWithUnits(size, size, true, true, BINARY_UNITS);
    }

    static String formatSizeWithUnits(long size, long maxSize, boolean showUnits, boolean useShortNames, long[] units) {
        if (size < 0) {
            return "?";
        }
        String valueString;
        // maxSize picks the unit; a set flag means the value is shown in whole bytes.
        long[] rounding = selectUnit(maxSize, units);
        long unitSize = rounding[0];
        boolean roundToInt = rounding[1] > 0;
        long wholeUnits = size / unitSize;
        long fractionalPart = size - (wholeUnits * unitSize);
        if (roundToInt) {
            valueString = Long.toString((fractionalPart * 2 >= unitSize ? 1 : 0) + wholeUnits);
        } else {
            // Rounds to tenths. For example, 1536 bytes in KiB gives tenths 5 and "1.5". A zero
            // tenth, or 100 units or more, drops the decimal, and a result of 0 prints "0".
            long tenths = Math.round(((((double) fractionalPart) * 10.0d) / ((double) unitSize)));
            long digitUnits = wholeUnits + (tenths / 10);
            long n = tenths % 10;
            if (digitUnits < 100 && n >= 1) {
                valueString = Long.toString(digitUnits) + "." + n;
            } else if (digitUnits > 0) {
                valueString = Long.toString(digitUnits);
            } else {
                valueString = "0";
            }
        }
        if (!showUnits) {
            return valueString;
        }
        return valueString + " " + getUnitSuffix(unitSize, useShortNames, units);
    }

    // Returns the unit size and a flag that is 1 when the value is shown in whole bytes
    static long[] selectUnit(long size, long[] units) {
        long unitSize = 1;
        long wholeBytes = 0;
        if (size >= units[0]) {
            unitSize = units[0];
        } else if (size >= units[1]) {
            unitSize = units[1];
        } else if (size >= units[2] / 2) {
            unitSize = units[2];
        } else {
            wholeBytes = 1;
        }
        return new long[]{unitSize, wholeBytes};
    }

    private static String getUnitSuffix(long size, boolean useShortSuffix, long[] units) {
        // Selecting again from a unit size returns that same unit, so the suffix matches the unit
        // used for the number.
        size = selectUnit(size, units)[0];
        if (size >= units[0]) {
            return useShortSuffix ? "G" : "GB";
        }
        if (size >= units[1]) {
            return useShortSuffix ? "M" : "MB";
        }
        if (size >= units[2]) {
            return useShortSuffix ? "K" : "KB";
        }
        return "B";
    }
}
