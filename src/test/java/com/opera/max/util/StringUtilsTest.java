package com.opera.max.util;

import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
    /** An icon goes before a text with two spaces between them, and stands alone before no text. */
    @Test
    public void imageIsPrependedToTextAndToNoText() {
        SpannableStringBuilder named = new SpannableStringBuilder("Home");
        StringUtils.prependImage(named, new ColorDrawable());
        assertEquals("\u00A0\u00A0Home", named.toString());
        assertEquals(0, named.getSpanStart(named.getSpans(0, 1, ImageSpan.class)[0]));

        SpannableStringBuilder empty = new SpannableStringBuilder();
        StringUtils.prependImage(empty, new ColorDrawable());
        assertEquals("\u00A0", empty.toString());
        assertEquals(1, empty.getSpans(0, 1, ImageSpan.class).length);
    }
}
