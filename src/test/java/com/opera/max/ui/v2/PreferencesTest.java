package com.opera.max.ui.v2;

import android.content.Intent;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.ListView;

import com.drarino.safedata.R;
import com.opera.max.core.UserSettings;
import com.opera.max.ui.v6.FeedbackActivity;
import com.opera.max.ui.v6.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preferences screen, the feedback page and the help pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PreferencesTest {
    /**
     * Opened to switch the notification on, the screen turns it on half a second later and says
     * so; the lock-screen switch stores its choice; the help rows open the feedback page, the
     * help page and the licenses page.
     */
    @Test
    public void switchesStoreAndHelpRowsOpenTheirPages() throws Exception {
        ScreensDevice device = new ScreensDevice();
        AppSettings.setMasterNotificationState(Settings2.NotificationState.Disabled);
        PreferencesActivity.start(device.app, "v2_pref_persistent_notification");
        PreferencesActivity screen = device.open(device.nextStarted());
        PreferenceFragment prefs = (PreferenceFragment) screen.getFragmentManager().findFragmentByTag("MainPreferencesFragment");
        SwitchPreference notification = (SwitchPreference) prefs.findPreference("v2_pref_persistent_notification");
        assertFalse(notification.isChecked());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(notification.isChecked());
        assertTrue(AppSettings.getMasterNotificationState().isPinnedToTop());
        assertEquals(screen.getString(R.string.v2_persistent_notification_enabled), ShadowToast.getTextOfLatestToast());

        boolean lockScreen = UserSettings.getInstance().isLockscreenNotificationShown();
        click(prefs, "v6_pref_show_locksreen_notification");
        assertEquals(!lockScreen, UserSettings.getInstance().isLockscreenNotificationShown());

        click(prefs, "v2_pref_help_report_problem");
        assertEquals(FeedbackActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(prefs, "v2_pref_help_faq");
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        click(prefs, "v2_pref_about_third_party_licenses");
        ThirdPartyActivity licenses = device.open(shadowOf(screen).getNextStartedActivity());
        String url = shadowOf(ScreensDevice.find(licenses.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl();
        assertEquals("file:///android_asset/licenses/licenses.html", url);
        String html = new Scanner(licenses.getAssets().open(url.substring("file:///android_asset/".length())), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("EventBus, by greenrobot: Apache License 2.0"));
        WebActivity page = device.open(help);
        assertEquals("Frequently asked questions", page.getSupportActionBar().getTitle());
        assertEquals("http://help.example/faq2.html",
                shadowOf(ScreensDevice.find(page.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
        // Leaving the page ends the page, not the app.
        Robolectric.buildActivity(WebActivity.class, help).setup().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The feedback page sends nothing empty; a written message goes to the app the user picks. */
    @Test
    public void feedbackGoesToTheChosenApp() throws Exception {
        ScreensDevice device = new ScreensDevice();
        FeedbackActivity.start(device.app);
        FeedbackActivity feedback = device.open(device.nextStarted());
        EditText message = (EditText) feedback.findViewById(R.id.v6_feedback_message);
        feedback.findViewById(R.id.v6_feedback_send).performClick();
        assertNotNull(message.getError());
        assertEquals(null, shadowOf(feedback).getNextStartedActivity());

        message.setText("  the savings stopped  ");
        feedback.findViewById(R.id.v6_feedback_send).performClick();
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("the savings stopped", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }

    /** Clicks the row of the preference in the screen's list, as a tap does. */
    static void click(PreferenceFragment prefs, String key) {
        Preference preference = prefs.findPreference(key);
        ListView list = (ListView) prefs.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }
}
