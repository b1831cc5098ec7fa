package com.opera.max.core.traffic_package.sms;

import com.opera.max.core.traffic_package.QueryResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SmsReplyParseTest {
    /** Amounts of one kind add up over the packages of a reply; GB, MB and KB all end in KB. */
    @Test
    public void packagesAddUpInKb() {
        // "Plan data 2GB in all, used 512MB; night package 1024MB in all, used 100MB, left 924MB; bonus left 500KB"
        QueryResult.QuotaItem sum = SmsPackageQuery.parseReply("\u5957\u9910\u6d41\u91cf\u51712GB\uff0c\u5df2\u7528512MB\uff1b"
                + "\u95f2\u65f6\u6d41\u91cf\u51711024MB\uff0c\u5df2\u7528100MB\uff0c\u5269\u4f59924MB\uff1b"
                + "\u8d60\u9001\u5269\u4f59500KB").getSumItem();
        // Totals are 2 GB + 1024 MB = 3 GB = 3 * 1024 * 1024 KB. The first package's unstated left
        // is not derived into the sum: only the amounts stated are added.
        assertEquals(3 * 1024 * 1024, sum.total);
        // 512 MB + 100 MB = 612 MB.
        assertEquals(612 * 1024, sum.used);
        assertEquals(924 * 1024 + 500, sum.left);
    }

    /** A missing amount is worked out from the other two. */
    @Test
    public void missingAmountIsDerived() {
        // "Total 1.5G, left 0.5G"
        QueryResult.QuotaItem sum = SmsPackageQuery.parseReply("\u603b\u91cf1.5G\uff0c\u5269\u4f590.5G").getSumItem();
        // Decimals and a bare "G" are read: used = 1.5 G - 0.5 G = 1 G = 1024 * 1024 KB.
        assertEquals(1024 * 1024, sum.used);
        // "Used 300M, left 700M"
        sum = SmsPackageQuery.parseReply("\u5df2\u7528300M\uff0c\u5269\u4f59700M").getSumItem();
        // 300 M + 700 M = 1000 M; total is derived as used + left.
        assertEquals(1000 * 1024, sum.total);
    }

    /** A reply with no labelled amount is not a balance. */
    @Test
    public void replyWithoutAmountsIsUnrecognized() {
        // "Your request has been received, 50 minutes of calls left" (no data amount)
        assertNull(SmsPackageQuery.parseReply("\u60a8\u7684\u8bf7\u6c42\u5df2\u6536\u5230\uff0c\u5269\u4f5950\u5206\u949f"));
    }
}
