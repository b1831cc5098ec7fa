package com.opera.max.ui.v2;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.drarino.safedata.R;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The forced update's screen. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateActivityTest {

    /**
     * No update is required at the start, so the main screen's check opens nothing. Opened (as the
     * debug screen does), the prompt's button sends the user to the store's page of this app, and
     * back leaves the prompt in place and only hides the app.
     */
    @Test
    public void promptSendsToTheStoreAndBackOnlyHides() throws Exception {
        Application app = (Application) TestDevice.app();
        assertFalse(ForceUpdateActivity.startIfRequired(app));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        ForceUpdateActivity.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ForceUpdateActivity prompt = Robolectric.buildActivity(ForceUpdateActivity.class, intent).setup().get();
        prompt.findViewById(R.id.v2_force_update_button).performClick();
        Intent store = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.drarino.safedata"), store.getData());

        prompt.onBackPressed();
        assertFalse(prompt.isFinishing());
    }
}
