package com.opera.max.ui.v6.packagequery;

import com.drarino.safedata.R;
import com.opera.max.core.traffic_package.sms.SmsTestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PackageQueryNoReplyTest {
    /** The query button asks the operator; with no reply in four minutes the screen says so. */
    @Test
    public void noReplyIsShown() {
        // SmsTestDevice is set up before the activity is built, as in the other package query
        // test.
        SmsTestDevice.setUp();
        DrarinoPackageQueryActivity activity =
                Robolectric.buildActivity(DrarinoPackageQueryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Data plan not checked yet", PackageQueryTest.text(activity, R.id.package_query_status));
        activity.findViewById(R.id.package_query_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Checking your data plan…", PackageQueryTest.text(activity, R.id.package_query_status));

        // 240 seconds is the four-minute wait. The no-reply status must appear once the clock
        // reaches it, and the total must stay empty.
        ShadowLooper.idleMainLooper(240, TimeUnit.SECONDS);
        assertEquals("Your carrier did not reply", PackageQueryTest.text(activity, R.id.package_query_status));
        assertEquals("", PackageQueryTest.text(activity, R.id.package_query_total));
        // The button is enabled again, so the user can ask once more.
        assertTrue(activity.findViewById(R.id.package_query_button).isEnabled());
    }
}
