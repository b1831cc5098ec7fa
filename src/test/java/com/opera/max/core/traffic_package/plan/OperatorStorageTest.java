package com.opera.max.core.traffic_package.plan;

import android.telephony.TelephonyManager;

import com.opera.max.core.traffic_package.QueryStorage;
import com.opera.max.core.traffic_package.sms.SmsTestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OperatorStorageTest {
    /**
     * The user's choice of operator sets the number the inquiry goes to and drops the inquiry
     * code, which depends on it; an empty value changes nothing.
     */
    @Test
    public void userOperatorChoiceResetsInquiry() {
        SmsTestDevice.setUp();
        OperatorInfo info = new OperatorInfo(0);
        // This code is stored without the user flag, so the user's operator choice below drops it.
        info.setInquiryCode("CXLL", false);
        info.setOperatorName("\u4e2d\u56fd\u7535\u4fe1", true);
        // The inquiry number follows from the chosen operator.
        assertEquals("10001", info.getPhoneNumber());
        assertEquals("", info.getInquiryCode());
        // An empty name is ignored and the earlier choice stays.
        info.setOperatorName("", true);
        assertEquals("\u4e2d\u56fd\u7535\u4fe1", info.getOperatorName());

        // A new instance loading from storage shows that the values were persisted.
        OperatorInfo reloaded = new OperatorInfo(0);
        reloaded.load();
        assertEquals("10001", reloaded.getPhoneNumber());
        assertEquals("\u4e2d\u56fd\u7535\u4fe1", reloaded.getOperatorName());
    }

    /**
     * Values are kept per SIM (by IMSI): another SIM in the slot starts empty, and while no IMSI can
     * be read the slot's last SIM is used.
     */
    @Test
    public void valuesFollowTheSim() {
        TelephonyManager tm = SmsTestDevice.setUp().getSystemService(TelephonyManager.class);
        // Stored under the IMSI from setUp.
        QueryStorage.saveString(0, "PROVINCE", "A");
        shadowOf(tm).setSubscriberId("460011111111111");
        // A different SIM sees none of the first SIM's values.
        assertEquals("none", QueryStorage.loadString(0, "PROVINCE", "none"));
        QueryStorage.saveString(0, "PROVINCE", "B");
        // With no readable IMSI, the slot's last SIM (the one that saved "B") is used.
        shadowOf(tm).setSubscriberId(null);
        assertEquals("B", QueryStorage.loadString(0, "PROVINCE", "none"));
        shadowOf(tm).setSubscriberId(SmsTestDevice.IMSI);
        // Going back to the first IMSI finds its value again.
        assertEquals("A", QueryStorage.loadString(0, "PROVINCE", "none"));
    }
}
