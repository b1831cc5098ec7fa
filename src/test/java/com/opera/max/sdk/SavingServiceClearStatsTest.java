package com.opera.max.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavingServiceClearStatsTest {
    /** An allowed app reads the mobile bytes saved (stored and still pending), clears the stats and reads zero; later traffic counts again. */
    @Test
    public void clearStatsZeroesTheSavedBytes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String sdkApp = "com.opera.max.sdk.saving.test";
        SavingServiceTest.installSdkApp(app, sdkApp, 10123);
        WebUsageManager usage = WebUsageManager.getInstance(app);
        // Saved bytes are the third argument minus the second: 3500 - 1000 = 2500.
        usage.recordUsage(sdkApp, 1000, 3500, 10);
        // Stored now. The second record below stays pending and must still count: 2500 + 3000 =
        // 5500.
        usage.flushPending();

        Intent bind = new Intent("com.opera.max.sdk.saving.ISavingService").setPackage(app.getPackageName());
        IBinder binder = Robolectric.buildService(SavingService.class, bind).create().get().onBind(bind);
        // The caller must have the uid installed above, or the call is refused.
        ShadowBinder.setCallingUid(10123);
        // Code 4 reads the saved mobile bytes; code 7 clears the stats.
        assertEquals(2500, SavingServiceTest.call(binder, 4));
        usage.recordUsage(sdkApp, 1000, 4000, 10);
        assertEquals(5500, SavingServiceTest.call(binder, 4));
        SavingServiceTest.call(binder, 7);
        assertEquals(0, SavingServiceTest.call(binder, 4));
        usage.recordUsage(sdkApp, 1000, 1500, 10);
        // Counting starts again from zero: 1500 - 1000 = 500.
        assertEquals(500, SavingServiceTest.call(binder, 4));
    }
}
