/*
 * Static text helpers: null and empty conversions, splitting, span edits, locale-aware percent
 * formatting, hex digests and a case-insensitive comparison. formatPercentPair builds on
 * formatPercentValue through PercentValue, and compareIgnoreCase trims with trimLeadingSpaces and
 * orders characters through compareChars.
 */
package com.opera.max.util;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringUtils {

    public static class PaddedImageSpan extends ImageSpan {
        public PaddedImageSpan(Drawable d, int verticalAlignment) {
            super(d, verticalAlignment);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Passing null instead of fm keeps the drawable's height out of the line's font
            // metrics, so an icon reports only its width and does not change line height.
            int result = super.getSize(paint, text, start, end, null);
            return result;
        }
    }

    /**
     * Only an empty string becomes null; null and non-empty values pass through.
     */
    public static String emptyToNull(String value) {
        if (value == null || !value.isEmpty()) {
            return value;
        }

        return null;
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static boolean equalsNullSafe(String lhs, String rhs) {
        return lhs == null && rhs == null || lhs != null && rhs != null && lhs.equals(rhs);
    }

    /**
     * An empty piece between two delimiters, or before a leading one, is added only when
     * returnEmptyStrings is set; a trailing delimiter never adds one. For "a,,b," with ',' this
     * gives [a, b], or [a, , b] with the flag. Null or empty input gives an empty list.
     */
    public static List<String> split(String value, char delim, boolean returnEmptyStrings) {
        List<String> result = new ArrayList<String>();
        if (!isEmpty(value)) {
            char[] chars = value.toCharArray();
            int lastIndex = 0;
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == delim) {
                    if (i > lastIndex) {
                        result.add(value.substring(lastIndex, i));
                    } else if (returnEmptyStrings) {
                        result.add("");
                    }
                    lastIndex = i + 1;
                }
            }

            if (lastIndex != chars.length) {
                result.add(value.substring(lastIndex));
            }
        }
        return result;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmptySequence(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * Returns the zero-based part between occurrences of splitStr, skipping empty parts, or null
     * when there are fewer parts: getPart("a::b", 1, ":") returns "b", and part 2 returns null.
     */
    public static String getPart(String str, int part, String splitStr) {
        int splitStrLen = splitStr.length();
        int start = 0;
        int partIndex = 0;
        for (;;) {
            int end = str.indexOf(splitStr, start);
            if (end < 0) {
                return partIndex == part ? str.substring(start) : null;
            }
            if (end > start) {
                if (partIndex == part) {
                    return str.substring(start, end);
                }
                partIndex++;
            }
            start = end + splitStrLen;
        }
    }

    public static void prependImage(SpannableStringBuilder ssb, Drawable icon) {
        // One no-break space for an empty builder, two otherwise so the icon stands apart from the
        // text; the image span covers only index 0.
        ssb.insert(0, ssb.length() == 0 ? "\u00A0" : "\u00A0\u00A0");
        ssb.setSpan(new PaddedImageSpan(icon, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Only the first occurrence is replaced, and the style spans exactly the inserted text; if the
     * text is absent the builder is unchanged.
     */
    public static void replaceSpan(SpannableStringBuilder builder, String oldSpannable, CharSequence newSpannable, CharacterStyle newSpannableStyle) {
        String str = builder.toString();
        int start = str.indexOf(oldSpannable);
        if (start >= 0) {
            builder.replace(start, start + oldSpannable.length(), newSpannable);
            if (newSpannableStyle != null)
                builder.setSpan(newSpannableStyle, start, start + newSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Shown text plus its truncated value times scale, for exact integer arithmetic on what was
     * displayed.
     */
    private static class PercentValue {
        public final String text;
        public final long value;
        public final long scale;
        public PercentValue(String text, long value, long scale) {
            this.text = text;
            this.value = value;
            this.scale = scale;
        }
    }

    /**
     * value is already in percent units (50 means 50%). The sign of fractionDigits only chooses
     * whether trailing zeros are kept; its magnitude is the digit count.
     */
    private static PercentValue formatPercentValue(double value, int fractionDigits) {
        int actualFractionDigits = Math.abs(fractionDigits);

        // From 100 upward one digit is dropped, e.g. 100 with 2 digits is shown with at most 1.
        if (Math.abs(value) >= 100 && actualFractionDigits != 0) {
            actualFractionDigits = actualFractionDigits - 1;
            fractionDigits = fractionDigits >= 0 ? actualFractionDigits : -actualFractionDigits;
        }

        // The value is truncated, not rounded: 33.339 with 2 digits gives scale 100, scaledValue
        // 3333 and text for 33.33.
        long scale = (long) Math.pow(10, actualFractionDigits);
        long scaledValue = (long) (value * scale);
        double percent = scaledValue / (double) scale;

        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(actualFractionDigits);
        if (fractionDigits < 0) {
            numberFormat.setMinimumFractionDigits(actualFractionDigits);
        }
        // The percent format multiplies by 100, so the value is divided first.
        String text = numberFormat.format(percent / 100);
        return new PercentValue(text, scaledValue, scale);
    }

    /**
     * Formats a pair of percentage values to string representation.
     * <p>
     * Both numbers in the pair always add up to 100%
     *
     * @param v1 The first number of the pair
     * @param v2 The second number of the pair
     * @param fractionDigits number of fraction digits for fractional percentage.
     *        Set positive {@code fractionDigits} to not use trailing zeros.
     *        Set negative {@code fractionDigits} to use trailing zeros. Example: <br>
     *        {@code fractionDigits := 2} produces <i>0.1%</i> or <i>11%</i> <br>
     *        {@code fractionDigits := -2} produces <i>0.10%</i> or <i>11.00%</i>
     * @return  String representation of the percentage pair
     */
    public static Pair formatPercentPair(long v1, long v2, int fractionDigits) {
        if (v1 < 0) {
            v1 = -v1;
        }
        if (v2 < 0) {
            v2 = -v2;
        }

        String percent1;
        String percent2;
        long total = v1 + v2;
        // Both zero: each side shows 0 at the requested precision.
        if (total == 0) {
            percent1 = formatPercentValue(0, fractionDigits).text;
            percent2 = percent1;
        } else {
            double value1 = (double) v1 * 100 / total;
            PercentValue pv1 = formatPercentValue(value1, fractionDigits);

            // The second share comes from the complement of the first's truncated scaled value,
            // not from v2. With 0 digits, v1 = 1 and v2 = 7 give 12.5, truncated to 12, so the
            // second is 100 - 12 = 88.
            long scaledMaxValue = 100 * pv1.scale;
            double value2 = (double) (scaledMaxValue - pv1.value) / pv1.scale;

            PercentValue pv2 = formatPercentValue(value2, fractionDigits);
            percent1 = pv1.text;
            percent2 = pv2.text;
        }
        return Pair.create(percent1, percent2);
    }

    public static String formatPercent(int percent) {
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(0);
        return numberFormat.format(percent / 100.0);
    }

    public static String formatLong(long value) {
        return String.format("%d", value);
    }

    /**
     * Null or malformed input gives defValue.
     */
    public static long parseLongOrDefault(String str, long defValue) {
        long result = defValue;
        try {
            result = Long.parseLong(str);
        } catch (NumberFormatException e) {
            // Ignore
        }
        return result;
    }

    /**
     * Digests the UTF-8 bytes of input and renders them with toHex; the checked exceptions become
     * AssertionError.
     */
    public static String digestHex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("");
            return toHex(md.digest(input.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static final char[] hexChars = {};

    /**
     * Null gives null and an empty array gives an empty string; otherwise each byte becomes two
     * characters from hexChars, indexed by its high then low four bits. For example, byte -1 uses
     * index 15 twice, because masking removes the sign extension.
     */
    public static String toHex(byte[] array) {
        String result;
        if (array == null) {
            result = null;
        } else if (array.length == 0) {
            result = "";
        } else {
            char[] hex = hexChars;
            char[] buf = new char[2 * array.length];
            int j = 0;
            for (byte b : array) {
                buf[j++] = hex[(b >> 4) & 0x0f];
                buf[j++] = hex[b & 0x0f];
            }
            result = new String(buf);
        }
        return result;
    }

    /**
     * Skips only ASCII spaces and no-break spaces; tabs and other whitespace stay.
     */
    public static String trimLeadingSpaces(String value) {
        int index = 0;
        int length = value.length();
        while (index < length) {
            char c = value.charAt(index);
            if (c != ' ' && c != '\u00A0') {
                break;
            }
            index++;
        }
        return value.substring(index);
    }

    /**
     * Printable ASCII pairs compare by code. A printable digit sorts before a character outside
     * printable ASCII, which sorts before any other printable ASCII character: '5' against 'é' and
     * 'é' against 'a' both give -1. Two characters outside printable ASCII are ordered by a
     * default-locale Collator created on first use.
     */
    private static int compareChars(char c1, char c2) {
        int result = 1;
        if (c1 == c2) {
            result = 0;
        } else {
            boolean isPrintable1 = c1 >= 32 && c1 < 127;
            boolean isPrintable2 = c2 >= 32 && c2 < 127;

            if (isPrintable1 && isPrintable2) {
                if (c1 <= c2) {
                    result = -1;
                }
            } else if (isPrintable1 && !isPrintable2) {
                if (c1 >= '0' && c1 <= '9') {
                    result = -1;
                }
            } else if (!isPrintable1 && isPrintable2) {
                if (c2 < '0' || c2 > '9') {
                    result = -1;
                }
            } else {
                if (collator == null) {
                    collator = Collator.getInstance(Locale.getDefault());
                }
                result = collator.compare(Character.toString(c1), Character.toString(c2));
            }
        }
        return result;
    }

    private static Collator collator = null;

    /**
     * Null counts as empty, leading spaces are ignored and characters are lowercased; if one
     * string is a prefix of the other the shorter sorts first, e.g. "ab" before "abc".
     */
    public static int compareIgnoreCase(String lhs, String rhs) {
        if (rhs == null) {
            rhs = "";
        }

        if (lhs == null) {
            lhs = "";
        }

        lhs = trimLeadingSpaces(lhs);
        rhs = trimLeadingSpaces(rhs);
        int lhsLen = lhs.length();
        int rhsLen = rhs.length();
        int minLen = lhsLen;

        if (minLen > rhsLen) {
            minLen = rhsLen;
        }

        for (int i = 0; i < minLen; i++) {
            int result = compareChars(Character.toLowerCase(lhs.charAt(i)), Character.toLowerCase(rhs.charAt(i)));
            if (result != 0) {
                return result;
            }
        }
        return lhsLen > rhsLen ? 1 : lhsLen < rhsLen ? -1 : 0;
    }
}
