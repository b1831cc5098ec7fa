package com.opera.max.ui.v6.packagequery;

import android.app.Application;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.core.traffic_package.sms.SmsTestDevice;
import com.opera.max.web.AppIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackageQueryTest {
    /**
     * Shared with the no-reply test. It throws ClassCastException if the id is not a TextView.
     */
    static String text(DrarinoPackageQueryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opened to query at once, the screen asks the operator by SMS and shows the plan's total, used
     * and left data from the reply.
     */
    @Test
    public void autoQueryShowsBalance() {
        Application app = SmsTestDevice.setUp();
        DrarinoPackageQueryActivity activity = Robolectric.buildActivity(DrarinoPackageQueryActivity.class,
                AppIntents.buildPackageQueryIntent(app)).setup().get();
        // Running the main looper lets the query that the intent starts send its SMS before the
        // last sent message is read.
        shadowOf(getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10086", sent.getDestinationAddress());
        assertEquals("CXLL", sent.getText());
        assertEquals("Checking your data plan…", text(activity, R.id.package_query_status));
        // The button stays disabled while a query is pending, so a second SMS cannot be sent.
        assertFalse(activity.findViewById(R.id.package_query_button).isEnabled());
        assertEquals("", text(activity, R.id.package_query_left));

        // "Your plan has 1.00GB in all, 300.50MB used, 723.50MB left."
        app.sendBroadcast(SmsTestDevice.smsReceived("10086",
                "\u60a8\u672c\u6708\u5957\u9910\u5185\u6d41\u91cf\u51711.00GB\uff0c\u5df2\u7528300.50MB\uff0c"
                        + "\u5269\u4f59723.50MB\u3002"));
        // Idling again makes the receiver of the broadcast run before the views are read.
        shadowOf(getMainLooper()).idle();

        assertEquals("Query done", text(activity, R.id.package_query_status));
        // Shown values drop the fraction: 1.00GB shows as "1 G", 300.50MB as "300 M" and 723.50MB
        // as "723 M".
        assertEquals("1 G", text(activity, R.id.package_query_total));
        assertEquals("300 M", text(activity, R.id.package_query_used));
        assertEquals("723 M", text(activity, R.id.package_query_left));
        assertTrue(activity.findViewById(R.id.package_query_button).isEnabled());
    }
}
